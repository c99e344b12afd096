/*
 * Installs the app's crash handler for the receiving process and, when the "monitoreos_activos"
 * setting reads true, starts ServicioRepeticion.
 */
package cl.MVZ.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cl.MVZ.service.ServicioRepeticion;

public class BroadcastReceiverPantallaApagada extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Mostrar errores no controlados de la applicación
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(ctx));
        if (Utils.leerBoolean("monitoreos_activos", true, ctx)) {
            Utils.log("Iniciando ServicioRepeticion....");
            Intent service_repeticion = new Intent(ctx, ServicioRepeticion.class);
            // Only runs when the setting is on, so turning monitoring off stops this broadcast
            // from restarting the service.
            ctx.startService(service_repeticion);
        }
    }
}
