package cl.MVZ.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cl.MVZ.Config;

public class InitServiceOnBoot extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Mostrar errores no controlados de la applicación
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(ctx));
		if (Utils.leerBoolean("monitoreos_activos", true, ctx)) {
			fijarRepeticion(ctx, true);
		}
	}

	/**
	 * Fija la alarma que cada Config.intervalo_repeticion inicia ServicioRepeticion
	 * a través de BroadcastReceiverPantallaApagada. Fijarla de nuevo reemplaza la anterior.
	 * @param inmediato true para que la primera alarma sea ahora, false para después de un intervalo
	 */
	public static void fijarRepeticion(Context ctx, boolean inmediato) {
		Intent intent = new Intent(ctx, BroadcastReceiverPantallaApagada.class);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		long inicio = System.currentTimeMillis() + (inmediato ? 0 : Config.intervalo_repeticion);
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, inicio, Config.intervalo_repeticion, pi);
		Utils.log("Repetición fijada cada " + Config.intervalo_repeticion + " ms");
	}
}
