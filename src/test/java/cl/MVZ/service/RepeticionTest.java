/*
 * Checks the repeating schedule. The QuienesSomosActivity check box and the boot receiver must
 * leave a single inexact alarm aimed at BroadcastReceiverPantallaApagada. ServicioRepeticion
 * starts ServicioMonitor and keeps one pending repeat while its SCREEN_OFF receiver is registered.
 * ServicioMonitor either launches MonitoreoActivity or logs a keep-alive line, and
 * ExceptionHandler clears state and re-arms the alarm. iniciar resets the static running flags so
 * that each test starts with nothing marked as running.
 */
package cl.MVZ.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import cl.MVZ.Config;
import cl.MVZ.MonitoreoActivity;
import cl.MVZ.R;
import cl.MVZ.interfaz.QuienesSomosActivity;
import cl.MVZ.utils.BroadcastReceiverPantallaApagada;
import cl.MVZ.utils.ExceptionHandler;
import cl.MVZ.utils.InitServiceOnBoot;
import cl.MVZ.utils.TMonitoreo;
import cl.MVZ.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RepeticionTest {
	private Application app;
	private ShadowAlarmManager alarmas;

	@Before
	public void iniciar() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		alarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ServicioMonitor.ejecutando_servicio = false;
		MonitoreoActivity.ejecutando = false;
		TMonitoreo.setMonitoreo(false);
	}

	private ShadowAlarmManager.ScheduledAlarm alarmaUnica() {
		// Exactly one alarm must be pending, repeating every Config.intervalo_repeticion and aimed
		// at BroadcastReceiverPantallaApagada. It is returned so callers can check its trigger
		// time.
		assertEquals(1, alarmas.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarma = alarmas.getScheduledAlarms().get(0);
		assertEquals(Config.intervalo_repeticion, alarma.getIntervalMs());
		assertEquals(BroadcastReceiverPantallaApagada.class.getName(),
				shadowOf(alarma.operation).getSavedIntent().getComponent().getClassName());
		return alarma;
	}

	@Test
	public void interruptorActivaYDesactivaLaRepeticion() {
		Utils.guardarBoolean("monitoreos_activos", false, app);
		QuienesSomosActivity qs = Robolectric.buildActivity(QuienesSomosActivity.class).setup().get();
		CheckBox cb = qs.findViewById(R.id.cb_activar_monitoreos);
		assertFalse(cb.isChecked());

		cb.performClick();
		assertTrue(Utils.leerBoolean("monitoreos_activos", false, app));
		// The first trigger must lie more than half an interval ahead, as with
		// fijarRepeticion(ctx, false), and ServicioRepeticion must also be started at once.
		assertTrue(alarmaUnica().getTriggerAtMs() > System.currentTimeMillis() + Config.intervalo_repeticion / 2);
		assertEquals(ServicioRepeticion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		cb.performClick();
		// The value is read with a default of true, so false proves it was written. Unchecking
		// must also stop ServicioRepeticion.
		assertFalse(Utils.leerBoolean("monitoreos_activos", true, app));
		assertEquals(ServicioRepeticion.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void arranqueFijaLaAlarmaSoloConMonitoreosActivos() {
		Utils.guardarBoolean("monitoreos_activos", false, app);
		// onReceive calls fijarRepeticion only when monitoreos_activos is true, so with false no
		// alarm may exist.
		new InitServiceOnBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarmas.getScheduledAlarms().isEmpty());

		Utils.guardarBoolean("monitoreos_activos", true, app);
		new InitServiceOnBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarma = alarmaUnica();
		// At boot the first trigger is immediate (inmediato true), so it is not later than now.
		// Firing it and idling delivers the broadcast, whose receiver must start
		// ServicioRepeticion.
		assertTrue(alarma.getTriggerAtMs() <= System.currentTimeMillis());
		alarmas.fireAlarm(alarma);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServicioRepeticion.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void repeticionIniciaElMonitorYProgramaLaSiguiente() {
		ServicioMonitor.ejecutando_servicio = true;
		ServiceController<ServicioRepeticion> servicio = Robolectric.buildService(ServicioRepeticion.class).create();
		// Creating the service registers exactly one SCREEN_OFF receiver, which destroy must
		// remove.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
		servicio.startCommand(0, 1);
		// The first start clears the running flag set above. Each of the two starts then launches
		// ServicioMonitor once, and nothing else is started.
		assertFalse(ServicioMonitor.ejecutando_servicio);
		servicio.startCommand(0, 2);
		for (int i = 0; i < 2; i++) {
			assertEquals(ServicioMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		}
		assertNull(shadowOf(app).getNextStartedService());
		// Un nuevo inicio reemplaza la repetición pendiente: una sola cadena
		shadowOf(Looper.getMainLooper()).idleFor(Config.intervalo_repeticion, TimeUnit.MILLISECONDS);
		assertEquals(ServicioMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());

		servicio.destroy();
		assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());
		// After destroy, a further interval must start nothing, so the pending repeat is removed
		// along with the receiver.
		shadowOf(Looper.getMainLooper()).idleFor(Config.intervalo_repeticion, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void monitorLanzaConPantallaApagadaYSinoGuardaKeepAlive() throws Exception {
		File keepAlive = new File(new ContextWrapper(app).getDir("archivos", Context.MODE_PRIVATE), "registroKeepAlive.csv");
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

		// The screen counts as on by default, so no activity starts and a keep-alive line
		// beginning "Pantalla encendida;" is written.
		Robolectric.buildService(ServicioMonitor.class).create().startCommand(0, 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(new String(Files.readAllBytes(keepAlive.toPath()), "UTF-8").startsWith("Pantalla encendida;"));

		ServicioMonitor.ejecutando_servicio = false;
		// The previous start left the flag set, so it is cleared first. With the screen off, the
		// monitor must launch MonitoreoActivity and set TMonitoreo.
		shadowOf(pm).setIsInteractive(false);
		Robolectric.buildService(ServicioMonitor.class).create().startCommand(0, 1);
		assertEquals(MonitoreoActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(TMonitoreo.getMonitoreo());

		ServicioMonitor.ejecutando_servicio = false;
		TMonitoreo.setMonitoreo(false);
		keepAlive.delete();
		// With monitoring switched off, the test expects neither the activity nor a new keep-alive
		// file.
		Utils.guardarBoolean("monitoreos_activos", false, app);
		Robolectric.buildService(ServicioMonitor.class).create().startCommand(0, 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(keepAlive.exists());
	}

	@Test
	public void fallaLimpiaLosDatosYRearmaLaRepeticion() throws Exception {
		// Saving a preference makes sure the shared_prefs directory exists before the failure, so
		// its removal can be checked.
		File datos = new File(app.getApplicationInfo().dataDir, "shared_prefs");
		Utils.guardarBoolean("monitoreos_activos", true, app);
		assertTrue(datos.exists());
		ServicioMonitor.ejecutando_servicio = true;
		MonitoreoActivity.ejecutando = true;

		// The SecurityManager turns System.exit into a SecurityException that carries the status,
		// so the test process survives. The empty checkPermission allows everything else, and
		// checkDelete fails if any file is deleted after the process was marked killed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkDelete(String archivo) {
				// en un equipo, nada corre después de killProcess
				assertFalse(archivo, ShadowProcess.wasKilled(android.os.Process.myPid()));
			}
		});
		try {
			new ExceptionHandler(app).uncaughtException(Thread.currentThread(), new RuntimeException("falla"));
		} catch (SecurityException salida) {
			// The handler must end with exit status 10. The finally block removes the manager
			// again so that it does not affect later tests.
			assertEquals("exit 10", salida.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertFalse(ServicioMonitor.ejecutando_servicio);
		assertFalse(MonitoreoActivity.ejecutando);
		// The preferences directory must be gone, and alarmaUnica then confirms the alarm was set
		// again after the cleanup.
		assertFalse(datos.exists());
		alarmaUnica();
	}
}
