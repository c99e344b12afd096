/*
 * Runs one monitoring pass on a background task and closes the screen when it ends. monitorear()
 * fetches the definitions for this device's IMEI and parses them into def. It may start
 * DownloadService and saves any popup message. It then runs each test's steps in order through
 * ejecutarPaso() and posts one result per step, and finally uploads the keep-alive log. Every
 * request goes through enviar(), which blocks, so the whole chain must stay off the UI thread.
 * finalizar() then clears def and the shared running flags that ServicioRepeticion and
 * ServicioMonitor read.
 */
package cl.MVZ;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.loopj.android.http.RequestParams;

import cl.MVZ.defs.MensajeDef;
import cl.MVZ.defs.MonitorDef;
import cl.MVZ.defs.ParametroDef;
import cl.MVZ.defs.PasoDef;
import cl.MVZ.defs.RegistroInfo;
import cl.MVZ.defs.TestDef;
import cl.MVZ.service.DownloadService;
import cl.MVZ.service.ServicioMonitor;
import cl.MVZ.utils.ExceptionHandler;
import cl.MVZ.utils.MyAsyncTask;
import cl.MVZ.utils.SQLiteHelper;
import cl.MVZ.utils.SubirDatos;
import cl.MVZ.utils.TMonitoreo;
import cl.MVZ.utils.Utils;

import static cl.MVZ.utils.Utils.error;
import static cl.MVZ.utils.Utils.log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

/**
 * Ejecuta un monitoreo: descarga las definiciones, recorre sus pasos y sube los resultados
 */
@SuppressLint("SimpleDateFormat")
public class MonitoreoActivity extends Activity {
	/**
	 * Set to true in onCreate and back to false in finalizar; ServicioRepeticion reads it to
	 * decide whether to reset ServicioMonitor.ejecutando_servicio.
	 */
	public static boolean ejecutando = false;
	/**
	 * Stays "" if versionName cannot be read. It is compared with the server version and sent as
	 * the "version" field of every result.
	 */
	private String szVersion = "";
	/**
	 * Null until monitorear() parses the XML. ejecutarPaso, parametrosRegistro and subirKeepAlive
	 * dereference it, so they may only run after that assignment.
	 */
	private MonitorDef def = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mostrar errores no controlados de la applicación
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
		// Raised before the task starts, so a repetition firing during the run sees that a
		// monitoring pass is active.
		ejecutando = true;

		try {
			// If this fails, szVersion stays "", so any non-empty server version counts as
			// different and can trigger the update.
			szVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log("No se encuentra el atributo versionName en el Manifest...");
		}

		// enviar() waits on each request with get(), so this blocking work must run on
		// MyAsyncTask's background side.
		new MyAsyncTask<Void>() {
			@Override
			protected Void doInBackground() {
				try {
					// Any exception is logged and swallowed so that onPostExecute still calls
					// finalizar() and the running flags are cleared.
					monitorear();
				} catch (Exception e) {
					error("MonitoreoActivity.monitorear", e);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// finalizar() calls finish(), so it is posted to the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finalizar();
					}
				});
			}
		}.iniciar("MonitoreoActivity");
	}

	private void monitorear() {
		RequestParams pImei = new RequestParams();
		pImei.put("imei", Utils.getIMEI(this));
		// A failed request makes enviar() return "", and that empty string is what
		// MonitorDef.getMonitoreoDef receives.
		SubirDatos sdDefs = new SubirDatos(Config.url_servidor + "XMLMonitoreo.php", pImei, 10000);
		sdDefs.setMetodo("GET");
		String xml = enviar(sdDefs);

		def = MonitorDef.getMonitoreoDef(xml);
		if (!def.isDefLoaded()) {
			log("No se pudieron cargar las definiciones del monitoreo");
			// Returning early still ends in finalizar() through onPostExecute, so the flags are
			// reset.
			return;
		}

		// Actualización de la aplicación
		if (def.getAutoUpdate() && !def.getSrvVersion().equals("") && !def.getSrvVersion().equals(szVersion)) {
			// The versions are compared only as strings. An installed "1.3" against a server "1.2"
			// also counts as new and starts the download.
			log("Nueva versión " + def.getSrvVersion() + ", se descarga la actualización");
			startService(new Intent(this, DownloadService.class));
		}

		// Mensaje emergente: se guarda para la pestaña de mensajes y el historial
		if (!def.getMsgEmergente().equals("")) {
			// The same text is used as both title and body, and the date is today's in yyyy-MM-dd
			// form.
			MensajeDef mensaje = new MensajeDef();
			mensaje.setTitulo(def.getMsgEmergente());
			mensaje.setTexto(def.getMsgEmergente());
			mensaje.setFecha(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			new SQLiteHelper(this).addMensaje(mensaje);
		}

		for (TestDef test : def.getArrTests()) {
			// Sorts the step list in place using PasoDef's natural ordering, so the steps run in
			// that order.
			Collections.sort(test.getDefArray());
			for (PasoDef paso : test.getDefArray()) {
				RegistroInfo registro = ejecutarPaso(paso);
				// A fresh parameter set is built for each step, so fields from one result never
				// carry into the next.
				RequestParams resultado = parametrosRegistro(test);
				resultado.put("id_paso", registro.getIdPaso());
				resultado.put("difftime", String.valueOf(registro.getDifftime()));
				resultado.put("download", String.valueOf(registro.getDownload()));
				resultado.put("upload", String.valueOf(registro.getUpload()));
				resultado.put("alarma", registro.getAlarma());
				// The result is posted right after its step. A failed post is only logged by
				// enviar() and the loop goes on.
				enviar(new SubirDatos(Config.url_servidor + "RegistrarMonitoreo.php", resultado, def.getTimeout()));
			}
		}

		// Reached only when the definitions loaded, after every test has run.
		subirKeepAlive();
	}

	/**
	 * Solicita la Url del paso con su método y parámetros, midiendo tiempo y tamaños
	 */
	private RegistroInfo ejecutarPaso(PasoDef paso) {
		RequestParams params = new RequestParams();
		for (ParametroDef parametro : paso.getArrParametros()) {
			params.put(parametro.getNombre(), parametro.getValor());
		}
		SubirDatos sd = new SubirDatos(paso.getUrl(), params, def.getTimeout());
		sd.setMetodo(paso.getMetodo());

		// The timing covers only the blocking enviar() call, so difftime is the wall time in ms
		// until the response or the failure.
		long inicio = System.currentTimeMillis();
		String respuesta = enviar(sd);

		RegistroInfo registro = new RegistroInfo();
		registro.setIdPaso(paso.getIdPaso());
		registro.setDifftime(System.currentTimeMillis() - inicio);
		// A failed request gives "", so download is 0 bytes.
		registro.setDownload(respuesta.getBytes().length);
		// Upload is estimated from the text form of the parameters, not from the bytes actually
		// sent.
		registro.setUpload(params.toString().getBytes().length);
		// An empty alarma means SubirDatos reported no error.
		registro.setAlarma(sd.getError() == null ? "" : sd.getError().toString());
		log("Paso " + paso.getIdPaso() + ": " + registro.getDifftime() + " ms, " + registro.getDownload() + " bytes");
		return registro;
	}

	private RequestParams parametrosRegistro(TestDef test) {
		RequestParams params = new RequestParams();
		params.put("imei", Utils.getIMEI(this));
		params.put("operador", Utils.getOperator(this));
		params.put("red", Utils.getNetworkType(this));
		params.put("grupo", def.getGrupo());
		params.put("id_campaign", def.getIdCampaign());
		// A null test is how subirKeepAlive marks a keep-alive upload; it is sent with an empty
		// "test" field.
		params.put("test", test == null ? "" : test.getTestName());
		params.put("version", szVersion);
		return params;
	}

	/**
	 * Sube las líneas que ServicioMonitor dejó en registroKeepAlive.csv y vacía el archivo
	 */
	private void subirKeepAlive() {
		try {
			File dirLocal = new ContextWrapper(this).getDir("archivos", Context.MODE_PRIVATE);
			File fKeepAlive = new File(dirLocal, "registroKeepAlive.csv");
			// File.length() is 0 for both a missing file and an empty one, so both skip the
			// upload.
			if (fKeepAlive.length() == 0) {
				return;
			}
			// The "\\A" delimiter makes next() return the whole file at once.
			Scanner scanner = new Scanner(fKeepAlive, "UTF-8").useDelimiter("\\A");
			String lineas = scanner.next();
			scanner.close();

			RequestParams params = parametrosRegistro(null);
			params.put("keepalive", lineas);
			SubirDatos sd = new SubirDatos(Config.url_servidor + "RegistrarMonitoreo.php", params, def.getTimeout());
			enviar(sd);
			// Truncates the file only after a successful post; on failure the lines stay for the
			// next pass.
			if (sd.getError() == null) {
				new FileWriter(fKeepAlive, false).close();
			}
		} catch (Exception e) {
			error("MonitoreoActivity.subirKeepAlive", e);
		}
	}

	/**
	 * Ejecuta SubirDatos y espera la respuesta de la web ("" si falla)
	 */
	private String enviar(SubirDatos sd) {
		// A null or failed result becomes "", so callers can parse or measure the response without
		// null checks.
		String respuesta = null;
		try {
			respuesta = sd.execute().get();
		} catch (Exception e) {
			error("MonitoreoActivity.enviar", e);
		}
		return respuesta == null ? "" : respuesta;
	}

	private void finalizar() {
		// def is null when monitorear() threw before parsing.
		if (def != null) {
			def.clearDefs();
		}
		TMonitoreo.setMonitoreo(false);
		ejecutando = false;
		ServicioMonitor.ejecutando_servicio = false;
		log("Monitoreo finalizado");
		finish();
	}
}
