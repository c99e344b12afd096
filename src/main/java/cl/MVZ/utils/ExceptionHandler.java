/*
 * Handles uncaught exceptions. It logs the stack trace at ASSERT level, resets the shared running
 * flags, clears application data, turns off the repetition through InitServiceOnBoot, and kills
 * the process. Each stage is wrapped so a failure there does not stop the exit, and
 * System.exit(10) runs last in case killProcess returns or throws.
 */
package cl.MVZ.utils;

import android.content.Context;
import android.util.Log;

import cl.MVZ.MonitoreoActivity;
import cl.MVZ.service.ServicioMonitor;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler  {
    
    private Context context;
    public ExceptionHandler(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        
      // Imprime el error en el log.
        try {
          StringWriter stackTrace = new StringWriter();
          exception.printStackTrace(new PrintWriter(stackTrace));
          StringBuilder errorReport = new StringBuilder();
          errorReport.append(">>>>>>>>>>>>>>>>> Se produjo un error! <<<<<<<<<<<<<<<<<<:\n");
          errorReport.append(stackTrace.toString());
          Log.println(Log.ASSERT,"Error",errorReport.toString());
        } catch (Exception ex) {
          // Don't do more
        }

        try {
            ServicioMonitor.ejecutando_servicio = false;
            MonitoreoActivity.ejecutando = false;
            try {
                // A failure here only logs "clear data", and the rest of the shutdown still runs.
                MyApplication.getInstance().clearApplicationData();
            } catch (Exception e) {
                Log.println(Log.ASSERT,"Error","clear data");
            }

            // With a null context the repetition setting is left as it is.
            if (context != null) {
                InitServiceOnBoot.fijarRepeticion(context, false);
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ex) {
          // Ignore
        }

          // Salir siempre de la aplicación
          System.exit(10);
            
    }
}
