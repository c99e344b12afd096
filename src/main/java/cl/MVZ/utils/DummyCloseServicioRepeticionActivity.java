/*
 * Shuts down the repetition path. The activity runs close and finishes at once, and close can also
 * be called from elsewhere. close clears pending work on ServicioRepeticion's shared handler,
 * stops the service, clears the ServicioMonitor running flag, and exits the process if
 * MonitoreoActivity is marked as running. Each step has its own try, so a failure is logged and
 * the later steps still run.
 */
package cl.MVZ.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cl.MVZ.MonitoreoActivity;
import cl.MVZ.service.ServicioMonitor;
import cl.MVZ.service.ServicioRepeticion;

public class DummyCloseServicioRepeticionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mostrar errores no controlados de la applicación
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        close(this);
        finish();
    }

    public static void close(Context ctx) {
    // Cerrar el servicio
        try {
            if(ServicioRepeticion.handler!=null) {
                // A null token removes every pending callback and message, so queued repetitions
                // do not fire after the service stops.
                ServicioRepeticion.handler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ex ) {
            Utils.error("DummyCloseServicioRepeticionActivity.onCreate>removeCallbacksAndMessages",ex);
        }
        try {
            Intent service_repeticion = new Intent(ctx, ServicioRepeticion.class);
            ctx.stopService(service_repeticion);
        } catch (Exception ex ) {
            Utils.error("DummyCloseServicioRepeticionActivity.onCreate>stopService",ex);
        }

        try {
            ServicioMonitor.ejecutando_servicio = false;
            // The flag is cleared before the exit, so nothing that reads it before the process
            // ends sees it as running.
            if(MonitoreoActivity.ejecutando) {
                MonitoreoActivity.ejecutando = false;
                // Pedir fin de la actividad por si acaso;
                System.exit(0);
            }
        } catch (Exception ex ) {
            Utils.error("DummyCloseServicioRepeticionActivity.onCreate>exit",ex);
        }
        // Reached only when System.exit was not called.
        Utils.log("ServicioRepeticion finalizado");
    }
}
