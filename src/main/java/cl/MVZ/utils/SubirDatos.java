/*
 * Sends a request with the given parameters, by POST or GET, and gives back the response body as
 * the task's result. doInBackground uses the blocking SyncHttpClient, so the handler callbacks run
 * before post or get returns. Those callbacks set the result and error fields that the method then
 * returns or exposes.
 */
package cl.MVZ.utils;

import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

/// Clase para enviar datos por GET o POST, devolviendo como String el resultado obtenido
/// en la WEB
/// metodo debe ser GET o POST
/// timeout en milisegundos
public class SubirDatos extends AsyncTask<Void, Void, String> {
	/**
	 * The comparison below ignores case. Any value other than POST sends a GET.
	 */
	private String metodo = "POST";
	private String url;
	private RequestParams parametros;
	private int timeout;
	private String result;
	// Error devuelto por AsyncHttp
	private Throwable error;

	public SubirDatos(@NonNull String url, @NonNull RequestParams params, int timeout) {
		this.url = url;
		this.parametros = params;
		this.timeout = timeout;
	}

	public void setMetodo(String metodo) {
		this.metodo = metodo;
	}
	// Error devuelto por AsyncHttp
	@Nullable
	public Throwable getError() { return error; }

	@Override
	protected String doInBackground(Void... params) {
		SyncHttpClient client = new SyncHttpClient();
		// The same number of milliseconds is used both for opening the connection and for the
		// request itself.
		client.setTimeout(timeout);
		client.setConnectTimeout(timeout);
		if (metodo.equalsIgnoreCase("POST")) {
 			try {
 				client.post(url, parametros, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Utils.error("Error al subir datos", throwable);
						// On failure the result is an empty string and getError returns the
						// library's throwable; on success error stays null.
						result = "";
						error = throwable;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						result = responseString;
					}
				});
			}
			catch (Exception ex) {
				// Errors raised by the client call itself land here, not in onFailure, and get the
				// same empty result.
				Utils.error("Evento.SubirDatos", "Error de timeout al enviar datos");
				result = "";
				error = ex;
			}
		} else {
			try {
 				client.get(url, parametros, new TextHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						Utils.error("Error al subir datos", throwable);
						result = "";
						error = throwable;
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, String responseString) {
						result = responseString;
					}
				});
			}
			catch (Exception ex) {
				Utils.error("Evento.SubirDatos", "Error de timeout al enviar datos");
				result = "";
				error = ex;
			}
		}
		// If neither callback ran and no exception was thrown, this is still null.
		return result;
	}
}
