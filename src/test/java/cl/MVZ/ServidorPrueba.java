package cl.MVZ;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Servidor HTTP de las pruebas en 127.0.0.1: responde lo que cada prueba le fija (500 a lo demás)
 * y guarda cada pedido como "METODO ruta?query cuerpo".
 */
public class ServidorPrueba {
	/**
	 * The handler adds from the server's thread while the test reads, so the list is synchronized
	 * and iterated only under its lock.
	 */
	public final List<String> pedidos = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, String> respuestas = new ConcurrentHashMap<String, String>();
	private final HttpServer server;

	public ServidorPrueba() throws IOException {
		// Port 0 takes any free port; url() reads back the port actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			pedidos.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + cuerpo);
			// Responses are matched by path alone, so the query is ignored when choosing one but
			// is kept in the record.
			String respuesta = respuestas.get(ex.getRequestURI().getPath());
			byte[] datos = (respuesta == null ? "error" : respuesta).getBytes(StandardCharsets.UTF_8);
			// An unconfigured path gets status 500 with body "error".
			ex.sendResponseHeaders(respuesta == null ? 500 : 200, datos.length);
			ex.getResponseBody().write(datos);
			ex.close();
		});
		server.start();
		// Every instance points Config.url_servidor at its own /gwservice/, so the app's calls
		// reach this server.
		Config.url_servidor = url("/gwservice/");
	}

	public String url(String ruta) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + ruta;
	}

	public void responder(String ruta, String cuerpo) {
		respuestas.put(ruta, cuerpo);
	}

	public List<String> pedidos(String ruta) {
		List<String> lista = new ArrayList<String>();
		synchronized (pedidos) {
			for (String p : pedidos) {
				// Field 1 is the request URI; startsWith lets a path match requests that carry a
				// query.
				if (p.split(" ")[1].startsWith(ruta)) {
					lista.add(p);
				}
			}
		}
		return lista;
	}

	public void cerrar() {
		server.stop(0);
	}

	/** Deja correr el hilo principal y los hilos de fondo hasta que se cumpla la condición (10 s a lo más). */
	public static void esperar(Callable<Boolean> condicion) throws Exception {
		// At most 200 rounds of 50 ms, about 10 s; a timeout does not throw, so callers assert the
		// condition themselves.
		for (int i = 0; i < 200 && !condicion.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The last idle runs tasks posted after the condition became true.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
