/*
 * Service that keeps a repeating loop on a Handler and listens for the screen-off broadcast while
 * it lives. Each run of repeticion starts ServicioMonitor and reposts itself after
 * Config.intervalo_repeticion. Each start command restarts the loop at once.
 */
package cl.MVZ.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import cl.MVZ.Config;
import cl.MVZ.MonitoreoActivity;
import cl.MVZ.utils.BroadcastReceiverPantallaApagada;
import cl.MVZ.utils.ExceptionHandler;

import static cl.MVZ.utils.Utils.log;

public class ServicioRepeticion extends Service {
	/**
	 * Created in onCreate; it stays null before the first service creation.
	 */
	public static Handler handler;
	private BroadcastReceiver pantallaApagada;

	// Cada repetición inicia ServicioMonitor y programa la siguiente
	private final Runnable repeticion = new Runnable() {
		@Override
		public void run() {
			if (!MonitoreoActivity.ejecutando) {
				// Clears a leftover running flag when no MonitoreoActivity is active, so
				// ServicioMonitor does not stay marked as busy.
				ServicioMonitor.ejecutando_servicio = false;
			}
			startService(new Intent(ServicioRepeticion.this, ServicioMonitor.class));
			handler.postDelayed(this, Config.intervalo_repeticion);
		}
	};

	@Override
	public IBinder onBind(Intent intent) { return null; }

	@Override
	public void onCreate() {
		// Inicializar excepciones
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		handler = new Handler();
		// ACTION_SCREEN_OFF sólo llega a receptores registrados en código
		pantallaApagada = new BroadcastReceiverPantallaApagada();
		registerReceiver(pantallaApagada, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		log("Se crea ServicioRepeticion");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// Removing before posting keeps only one chain, however many start commands arrive.
		handler.removeCallbacks(repeticion);
		handler.post(repeticion);
		// START_STICKY asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Stops the loop and unregisters the receiver registered in onCreate.
		handler.removeCallbacks(repeticion);
		unregisterReceiver(pantallaApagada);
		super.onDestroy();
	}
}
