package cl.MVZ.utils;

import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Esta clase es instanciada o heredada para hacer una nueva AsyncTask
 */
public class MyAsyncTask<Result> extends Thread {
	/**
	 * Enables the start/finish debug lines and the stack trace printed when iniciar() fails.
	 */
	private static final boolean debug = true;
	/**
	 * Set on the caller's thread in iniciar() and read on the worker thread in run(); volatile so
	 * the worker sees the write.
	 */
	private volatile boolean running = false;

	protected MyAsyncTask() {}

	@SuppressWarnings("unused")
	protected Result doInBackground() {
		return null;
	}
	protected void onPreExecute() {}
	protected void onPostExecute(Result result) {}
	@SuppressWarnings("unused")
	protected void onCancelled() {}
	@Override
	public void run() {
		// run() does nothing unless iniciar() set running first, so calling start() directly skips
		// the whole task.
		if (running) {
			// onPreExecute runs on the worker thread, not on the caller's; its exceptions are
			// swallowed and doInBackground still runs.
			try {
				onPreExecute();
			}
			catch (Exception ignored) {}
			try {
				// onPostExecute runs on this same background thread; if doInBackground throws,
				// onPostExecute is skipped and only the log line remains.
				Result res = doInBackground();
				onPostExecute(res);
			}
			catch (Exception ex) {
				Log.println(Log.ERROR, "MyAsyncTask", "Error en " + nombre + ": " + ex.toString());
			}
			try {
				// Runs after success or failure, so running always returns to false once run() has
				// gone past the guard.
				finish(false);
			}
			catch (Exception ignored) {}
		}
	}
	private String nombre;
	/**
	 * Inicializa la tarea en otro hilo. La tarea no se ejecutará si ya está iniciada
	 *
	 * @param nombre opcional que permite identificar la tarea en los mensajes LOG
	 *
	 */
    public void iniciar(@Nullable String nombre) {
        this.nombre = nombre;
        try {
            // A second call while running is ignored. After the task ends, start() on the same
            // Thread throws IllegalThreadStateException, which is caught and logged below.
            if (!running) {
                if (nombre != null) {
                    Log.println(Log.DEBUG, "MyAsyncTask", "MyAsyncTask iniciado: " + nombre);
                } else {
                    Log.println(Log.DEBUG, "MyAsyncTask", "MyAsyncTask iniciado");
                }
                running = true;
                this.start();
            }
        }
        catch (Exception ex) {
            Log.println(Log.ERROR, "MyAsyncTask", "Error al iniciar: " + ex.toString());
            if (debug) {
                ex.printStackTrace();
            }
        }
	}
	private synchronized void finish(boolean canceled) {
		if (debug && nombre != null) { Log.println(Log.DEBUG, "MyAsyncTask", "finalizando Task: " + nombre + " " +
				((canceled) ? "(cancelado)" : ""));}
		running = false;
		// cont = 200 ends the loop after the first interrupt() that does not throw; it retries at
		// most 100 times only while interrupt() keeps throwing.
		for (int cont = 0; cont < 100; cont++) {
			try {
				this.interrupt();
				cont = 200;
			}
			catch (Exception ignored) {
				if (nombre == null) {
					nombre = "";
				}
				Log.println(Log.ERROR, "MyAsyncTask", "ERROR, MyAsyncTask finish(" + nombre + ")");
			}
		}
		if (nombre != null) {
			Log.println(Log.DEBUG, "MyAsyncTask", "MyAsyncTask cancelado: " + nombre);
		} else {
			Log.println(Log.DEBUG, "MyAsyncTask", "MyAsyncTask cancelado");
		}
	}
	/**
	 * Cancela la ejecución de la tarea. El método doInBackground en algún momento también debe de verificar si
	 * la tarea fue cancelada usando isCancelled() y terminar la ejecución.
	 *
	 */
	public synchronized void cancel() {
		// Clears running and interrupts the thread. onCancelled then runs on the caller's thread,
		// not the worker's.
		finish(true);
		onCancelled();
	}
	/**
	 * @return true si la tarea ya terminó o fue interrumpida, false si la tarea está en ejecución
	 */
	@SuppressWarnings("unused")
	public boolean isCancelled() {
		// el hilo es creado recién cuando el valor de running es true, se puede usar esa información
		// para ver el estado de la ejecución
		return !running;
	}
}
