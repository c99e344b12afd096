package cl.MVZ;

import android.graphics.Bitmap;

/**
 * Valores de configuración que leen y modifican las demás clases
 */
public class Config {
	// Dirección base del servidor (gwservice)
	public static String url_servidor = "http://203.0.113.10/gwservice/";

	// Tiempos máximos en milisegundos (los fija MonitorDef.setTimeout)
	public static int timeout_Comprueba_actividad = 80 * 1000;
	public static int timeout_javascript = 70 * 1000;

	// Intervalo entre repeticiones del monitoreo en milisegundos
	public static long intervalo_repeticion = 30 * 60 * 1000;

	public static Bitmap.Config bitmap_Config = Bitmap.Config.RGB_565;
}
