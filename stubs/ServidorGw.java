/*
 * Reemplazo local del servidor de la aplicación (…/gwservice/), que no se puede tener aquí.
 * No es el servidor real: una pequeña versión que funciona, sólo con lo que la app le pide.
 *
 * Uso: java stubs/ServidorGw.java PUERTO CARPETA   (escucha sólo en 127.0.0.1)
 *   GET  /gwservice/<ruta>                  el archivo <ruta> dentro de CARPETA (sin query), 404 si no está:
 *                                           XMLMonitoreo.php, cines/<imagen>, MVZ.apk ...
 *   POST /gwservice/RegistrarMonitoreo.php  agrega el formulario recibido como una línea a CARPETA/registros.txt; responde OK
 *   GET  /gwservice/XMLVelocidades.php      (si CARPETA no lo tiene) velocidad promedio de bajada por operador,
 *                                           en kbit/s (download * 8 / difftime), calculada de registros.txt
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ServidorGw {

	public static void main(String[] args) throws IOException {
		int puerto = Integer.parseInt(args[0]);
		final Path carpeta = Paths.get(args[1]).toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		server.createContext("/gwservice/", ex -> {
			String nombre = ex.getRequestURI().getPath().substring("/gwservice/".length());
			Path archivo = carpeta.resolve(nombre).normalize();
			int estado = 200;
			byte[] cuerpo;
			if (ex.getRequestMethod().equals("POST") && nombre.equals("RegistrarMonitoreo.php")) {
				String linea = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace("\n", "");
				Files.write(carpeta.resolve("registros.txt"), (linea + "\n").getBytes(StandardCharsets.UTF_8),
						StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				cuerpo = "OK".getBytes(StandardCharsets.UTF_8);
			} else if (archivo.startsWith(carpeta) && Files.isRegularFile(archivo)) {
				cuerpo = Files.readAllBytes(archivo);
			} else if (nombre.equals("XMLVelocidades.php")) {
				cuerpo = velocidades(carpeta.resolve("registros.txt")).getBytes(StandardCharsets.UTF_8);
			} else {
				estado = 404;
				cuerpo = "No encontrado".getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(estado, cuerpo.length);
			ex.getResponseBody().write(cuerpo);
			ex.close();
		});
		server.start();
		System.out.println("ServidorGw en http://127.0.0.1:" + puerto + "/gwservice/ sirviendo " + carpeta);
	}

	/** Promedio por operador de las velocidades de bajada registradas. */
	static String velocidades(Path registros) throws IOException {
		Map<String, double[]> operadores = new LinkedHashMap<>();
		if (Files.exists(registros)) {
			for (String linea : Files.readAllLines(registros, StandardCharsets.UTF_8)) {
				Map<String, String> campos = new HashMap<>();
				for (String par : linea.split("&")) {
					String[] nv = par.split("=", 2);
					campos.put(URLDecoder.decode(nv[0], "UTF-8"), nv.length > 1 ? URLDecoder.decode(nv[1], "UTF-8") : "");
				}
				try {
					double difftime = Double.parseDouble(campos.get("difftime"));
					double kbps = Double.parseDouble(campos.get("download")) * 8 / difftime;
					if (difftime > 0) {
						double[] suma = operadores.computeIfAbsent(campos.getOrDefault("operador", ""), k -> new double[2]);
						suma[0] += kbps;
						suma[1]++;
					}
				} catch (NullPointerException | NumberFormatException sinVelocidad) {
					// línea de keepalive u otro registro sin velocidad
				}
			}
		}
		StringBuilder xml = new StringBuilder("<Velocidades>");
		for (Map.Entry<String, double[]> e : operadores.entrySet()) {
			String nombre = e.getKey().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			xml.append(String.format(java.util.Locale.US, "<Operador nombre=\"%s\" promedio=\"%.1f\" color=\"-1\"/>",
					nombre, e.getValue()[0] / e.getValue()[1]));
		}
		return xml.append("</Velocidades>").toString();
	}
}
