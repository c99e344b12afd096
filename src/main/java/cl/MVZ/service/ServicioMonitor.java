/*
 * Started service that decides on each start whether to launch MonitoreoActivity for a monitoring
 * run. A start does nothing when the activity or an earlier start is already running. It also
 * stops, logging the reason, when monitoring is disabled in stored settings, when TMonitoreo
 * reports a run in progress, when the screen is on, during a call, or with no internet. Three of
 * those stops also append a line to a private CSV keep-alive log: run in progress, screen on and
 * call. The static ejecutando_servicio flag is set on the first start that gets past the early
 * checks, and this class never resets it. onCreate installs a global uncaught-exception handler
 * and reads the version name that is written into each CSV line.
 */
package cl.MVZ.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import cl.MVZ.MonitoreoActivity;
import cl.MVZ.utils.ExceptionHandler;
import cl.MVZ.utils.TMonitoreo;
import cl.MVZ.utils.Utils;

import static cl.MVZ.utils.Utils.error;
import static cl.MVZ.utils.Utils.getIMEI;
import static cl.MVZ.utils.Utils.hasInternet;
import static cl.MVZ.utils.Utils.leerBoolean;
import static cl.MVZ.utils.Utils.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint({ "ShowToast", "SimpleDateFormat" })
public class ServicioMonitor extends Service {
	// Static, so its value outlives instances of the service within the process. Once true, every
	// later start only logs.
	public static boolean ejecutando_servicio = false;
	// Stays empty if the versionName lookup fails, and the CSV line then ends with an empty
	// version field.
	String szVersion = "";

	@Override
	public IBinder onBind(Intent intent) { return null; }

	// ·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*
	// ·*·*·*·* I. Código ·*·*·*·*·*·*·*·*

	@Override
	public void onCreate() {
		// Inicializar excepciones
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			szVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log("No se encuentra el atributo versionName en el Manifest...");
		}

		log("Se crea ServicioMonitor v." + szVersion);
	}

	// Returns true only for CALL_STATE_IDLE; ringing or off-hook gives false, which blocks the
	// launch.
	private boolean isNotOnCall() {

		boolean bRet = false;

		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		
		int callState = tm.getCallState();
		
		if ( callState == TelephonyManager.CALL_STATE_RINGING ) { log("Call State [CALL_STATE_RINGING]"); }
		if ( callState == TelephonyManager.CALL_STATE_OFFHOOK ) { log("Call State [CALL_STATE_OFFHOOK]"); }
		if ( callState == TelephonyManager.CALL_STATE_IDLE) { 
		    log("Call State [CALL_STATE_IDLE]");
		    bRet = true;
		}
		
		return bRet;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {

        // The flag is set before any other check runs. For example, a first start with the screen
        // on sets it and writes "Pantalla encendida" to the CSV, and a second start only logs
        // "Servicio en ejecución".
        if (MonitoreoActivity.ejecutando)
		{
			log("ServicioMonitor.onStartCommand[Monitoreo en curso]");
		}
		else if (ejecutando_servicio)
		{
			log("ServicioMonitor.onStartCommand[Servicio en ejecución]");
		}
		else
		{
			ejecutando_servicio = true;
			log("ServicioMonitor.onStartCommand[Iniciando Servicio...]");

            // A missing setting counts as true, so monitoring is on by default.
            if (leerBoolean("monitoreos_activos", true, this)) {

				if (!TMonitoreo.getMonitoreo()) {
					if ( !Utils.isScreenOn(this) )
					{
						if ( isNotOnCall() ) {

							if ( hasInternet(this) ) {
                                TMonitoreo.setMonitoreo(true);

								log("Lanzamos Activity...");

								Intent i = new Intent(getBaseContext(), MonitoreoActivity.class);
								// NEW_TASK is needed to start an activity from a Service context;
								// CLEAR_TOP reuses an existing instance of the activity in the
								// task.
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							} else {
								log("Sin conexión...");
								// Also logs at ASSERT level under the tag "conexión", so the
								// message survives log filtering. No CSV line is written for this
								// case.
								Log.println(Log.ASSERT, "conexión", "Sin conexión...");
							}
						} else {
							log("Llamada en curso, NO lanzamos Activity...");
							guardaDatosKeepAlive("En llamada");
						}
					}
					else{
						log("Pantalla encendida, NO lanzamos Activity...");
						guardaDatosKeepAlive("Pantalla encendida");
					}
				}
				else{
					log("Monitoreo en curso, NO lanzamos Activity...");
					guardaDatosKeepAlive("Monitoreo en curso");
				}
			}else {
				log("Monitoreos desactivados");
			}
		}

		// START_STICKY_COMPATIBILITY asks the system to restart the service after it is killed,
		// without guaranteeing it.
		return Service.START_STICKY_COMPATIBILITY;
	}

	// ·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*
	// ·*·*·*·* I. Funciones Auxiliares ·*·*·*·*·*·
	private void guardaDatosKeepAlive(String mensaje){
		// Appends one semicolon-separated line of thirteen fields: the message, carrier, an empty
		// field, manufacturer, model, Android release, IMEI, 0, 0, the timestamp twice, "NO" and
		// the app version.
		try {

			TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			String carrier = manager.getNetworkOperatorName();
			String phoneIMEI = getIMEI(this);
			
			String manufacturer = Build.MANUFACTURER;
			String phoneModel = Build.MODEL;
			String androidVersion = Build.VERSION.RELEASE;
			
			ContextWrapper cw = new ContextWrapper(this);
	        // getDir creates the private directory if it is missing, with the "app_" prefix that
	        // Android adds to the name.
	        File dirLocal = cw.getDir("archivos", Context.MODE_PRIVATE);
			
			String pathKeepAlive = new File(dirLocal, "registroKeepAlive.csv").getAbsolutePath();
			
			// Opened in append mode, so each call adds one line and the file keeps growing.
			FileWriter f = new FileWriter(pathKeepAlive,true);
			BufferedWriter fOut = new BufferedWriter(f);
			
			Date now = new Date();
			// A timestamp with millisecond precision; the same value fills both time columns.
			String szFechaHora = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(now);
			
			fOut.write(mensaje + ";" + carrier + ";;" +
					manufacturer + ";" + phoneModel + ";" + androidVersion + ";" + phoneIMEI + ";0;0;" +
					szFechaHora + ";" + szFechaHora +  ";NO;" + szVersion +"\n");

			fOut.close();
			f.close();
		}
		catch(FileNotFoundException e) { error("FileNotFoundException", e); }
		catch(Exception e) { error("Exception", e); }	  
	}
	
}
