/*
 * Checks the monitoring flow end to end against a local ServidorPrueba. The flow fetches the XML
 * definitions, runs each step's HTTP request, uploads one result per step plus the keep-alive log,
 * stores the popup message, and starts the update download when srvVersion is newer. MonitorDef
 * parsing is also checked on its own, and DownloadService is driven against Robolectric's
 * DownloadManager, notification and connectivity shadows. Each test gets a fresh server with the
 * canned replies from iniciar plus its own, and cerrar stops the server.
 */
package cl.MVZ;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import cl.MVZ.defs.MonitorDef;
import cl.MVZ.defs.PasoDef;
import cl.MVZ.service.DownloadService;
import cl.MVZ.service.ServicioMonitor;
import cl.MVZ.utils.SQLiteHelper;
import cl.MVZ.utils.TMonitoreo;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MonitoreoTest {
	private ServidorPrueba servidor;
	private Application app;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorPrueba();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Every assertion expects this fixed device id back as the imei parameter.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("359881030314356");
		// Only registered paths get a 200 reply; any other path, such as /falla used by step 13,
		// gets a 500 with body "error".
		servidor.responder("/gwservice/RegistrarMonitoreo.php", "OK");
		servidor.responder("/a", "hola");
		servidor.responder("/b", "respuesta-b");
	}

	@After
	public void cerrar() {
		servidor.cerrar();
	}

	private String definiciones(String srvVersion) {
		// The steps are listed as 12, 11, 13 but have Orden 2, 1, 3, so the expected upload order
		// 11, 12, 13 shows the flow sorts steps by Orden. The srvVersion argument picks the case:
		// 1.0 starts no service, while 2.0 starts DownloadService.
		return "<Monitoreo grupo=\"g1\" id_campaign=\"7\" timeout=\"5000\" srvVersion=\"" + srvVersion + "\" msg_emergente=\"Hola premio\">"
				+ "<Test name=\"web\">"
				+ "<Paso id_paso=\"12\"><Orden>2</Orden><Metodo>POST</Metodo><Url>" + servidor.url("/b") + "</Url>"
				+ "<Parametro><nombre>x</nombre><valor>2</valor></Parametro></Paso>"
				+ "<Paso id_paso=\"11\"><Orden>1</Orden><Metodo>GET</Metodo><Url>" + servidor.url("/a") + "</Url>"
				+ "<Parametro><nombre>q</nombre><valor>1</valor></Parametro></Paso>"
				+ "<Paso id_paso=\"13\"><Orden>3</Orden><Metodo>GET</Metodo><Url>" + servidor.url("/falla") + "</Url></Paso>"
				+ "</Test></Monitoreo>";
	}

	private static List<String> campos(String pedido) {
		// Splits one recorded request on spaces and ampersands, so query and body parameters
		// become separate name=value items. For example, "GET /a?q=1 " gives "GET" and "/a?q=1".
		return Arrays.asList(pedido.split("[ &]"));
	}

	/** Un monitoreo completo, como lo lanza ServicioMonitor. */
	private MonitoreoActivity monitorear() throws Exception {
		TMonitoreo.setMonitoreo(true);
		ServicioMonitor.ejecutando_servicio = true;
		final MonitoreoActivity actividad = Robolectric.buildActivity(MonitoreoActivity.class).setup().get();
		// esperar gives up after about 10 s without failing, so the assertTrue that follows turns
		// a timeout into a failure.
		ServidorPrueba.esperar(() -> actividad.isFinishing());
		assertTrue(actividad.isFinishing());
		assertFalse(MonitoreoActivity.ejecutando || ServicioMonitor.ejecutando_servicio || TMonitoreo.getMonitoreo());
		return actividad;
	}

	@Test
	public void monitoreoEjecutaLosPasosYSubeLosResultados() throws Exception {
		servidor.responder("/gwservice/XMLMonitoreo.php", definiciones("1.0"));
		// The keep-alive log is pre-filled so the test can check that it is uploaded URL-encoded
		// and then emptied.
		File keepAlive = new File(new ContextWrapper(app).getDir("archivos", Context.MODE_PRIVATE), "registroKeepAlive.csv");
		FileWriter f = new FileWriter(keepAlive);
		f.write("Pantalla encendida;movil\n");
		f.close();
		monitorear();

		// The definitions are requested first with the imei in the query. The trailing space is
		// the empty GET body in the recorded "METODO ruta cuerpo" format.
		assertEquals("GET /gwservice/XMLMonitoreo.php?imei=359881030314356 ", servidor.pedidos.get(0));
		assertTrue(servidor.pedidos.contains("GET /a?q=1 "));
		assertTrue(servidor.pedidos.contains("POST /b x=2"));
		List<String> registros = servidor.pedidos("/gwservice/RegistrarMonitoreo.php");
		// There are four uploads: one per step, including the step that failed with 500, then one
		// for the keep-alive log.
		assertEquals(4, registros.size());
		// The download values match the reply lengths ("hola" is 4 bytes, "respuesta-b" is 11),
		// and upload=3 matches the three-character parameter strings q=1 and x=2.
		assertTrue(campos(registros.get(0)).containsAll(Arrays.asList("imei=359881030314356", "id_paso=11", "download=4", "upload=3",
				"alarma=", "grupo=g1", "id_campaign=7", "test=web", "version=1.0")));
		assertTrue(campos(registros.get(1)).containsAll(Arrays.asList("id_paso=12", "download=11", "upload=3", "alarma=")));
		// The failed step is still reported, but the test expects it without an empty alarma=
		// field.
		assertTrue(campos(registros.get(2)).contains("id_paso=13") && !campos(registros.get(2)).contains("alarma="));
		// The expected value is "Pantalla encendida;movil\n" form-encoded: the space becomes +,
		// the semicolon %3B and the newline %0A.
		assertTrue(campos(registros.get(3)).contains("keepalive=Pantalla+encendida%3Bmovil%0A"));
		// After the upload, the log file must be truncated to zero length rather than deleted.
		assertEquals(0, keepAlive.length());

		// The msg_emergente attribute from the definitions must end up as the newest stored
		// message.
		assertEquals("Hola premio", new SQLiteHelper(app).readLastMensaje().getTexto());
		// With version 1.0 no service is started, in contrast to
		// versionNuevaDescargaLaActualizacion.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void definicionesIlegiblesTerminanSinPasos() throws Exception {
		servidor.responder("/gwservice/XMLMonitoreo.php", "no es xml");
		monitorear();
		// A reply that is not XML must end the run after the definitions request, with no step or
		// result request following.
		assertEquals(1, servidor.pedidos.size());
	}

	@Test
	public void versionNuevaDescargaLaActualizacion() throws Exception {
		servidor.responder("/gwservice/XMLMonitoreo.php", definiciones("2.0"));
		monitorear();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void monitorDefLeeAtributosYOrdenaLasAcciones() {
		// An empty id_campaign is expected to read as 0 and autoUpdate "0" as false. Actions given
		// in the order 3, 1, 2 must come back sorted by orden.
		MonitorDef def = MonitorDef.getMonitoreoDef("<Monitoreo grupo=\"g2\" id_campaign=\"\" autoUpdate=\"0\"><Test name=\"t\"><Paso id_paso=\"5\">"
				+ "<Action orden=\"3\"/><Action orden=\"1\"><Campo name=\"c\">v</Campo></Action><Action orden=\"2\"/></Paso></Test></Monitoreo>");
		assertTrue(def.isDefLoaded());
		assertEquals("g2", def.getGrupo());
		assertEquals(0, def.getIdCampaign());
		assertFalse(def.getAutoUpdate());
		PasoDef paso = def.getArrTests().get(0).getDefArray().get(0);
		assertEquals(5, paso.getIdPaso());
		for (int i = 0; i < 3; i++) {
			assertEquals(i + 1, paso.getArrAction().get(i).getOrden());
		}
		def.clearDefs();
	}

	@Test
	public void descargaDeLaActualizacion() {
		// External storage is set to mounted first, and the expected download request is for
		// MVZ.apk under the server base URL.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request pedido = shadowOf(dm).getRequest(0);
		assertEquals(Config.url_servidor + "MVZ.apk", shadowOf(pedido).getUri().toString());

		// The request is marked successful and DOWNLOAD_COMPLETE is broadcast. Idling the main
		// looper then delivers the broadcast so the success notification gets posted.
		shadowOf(pedido).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Actualización descargada", shadowOf(nm).getAllNotifications().get(0).tickerText);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With mobile data disconnected, a second start must post a "Descarga fallida"
		// notification and enqueue nothing, so the request count stays at 1.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		Robolectric.buildService(DownloadService.class).create().startCommand(0, 1);
		Notification fallida = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Descarga fallida", fallida.tickerText);
		assertEquals(1, shadowOf(dm).getRequestCount());
	}
}
