/*
 * Static helpers for an Android app. They read connectivity and telephony state from system
 * services, log to logcat and to a text file on external storage, save and read boolean
 * preferences, scale bitmaps, size image heights from free memory, and parse numbers and dates.
 * error and both log overloads all end in appendLog. last_date_log is the only state kept between
 * calls. Most helpers catch their own exceptions and return a default, so callers rarely see a
 * failure.
 */
package cl.MVZ.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cl.MVZ.Config;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings({"unused", "SameParameterValue"})
public class Utils {
	// Holds the last timestamp header written to the log file, so that entries within the same
	// second share one header.
	private static String last_date_log = "";

	//************************************************************************
	//region // Internet y funciones relacionadas
	//************************************************************************
	/**
	 * Verifica si el equipo tiene conexión a internet
	 */
	public static boolean hasInternet(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// isConnectedOrConnecting also counts a network that is still connecting, and no active
		// network yields false.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Verifica si el equipo se encuentra en roaming
	 */
	public static boolean inRoaming(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		//noinspection RedundantIfStatement
		if(telephonyManager.isNetworkRoaming()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Verifica si un equipo se encuentra conectado a una red WiFi
	 */
	public static boolean isOnWiFi(Context ctx) {
		boolean connected = false;
		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			// getNetworkId returns -1 when the radio is on but not associated with any network, so
			// a WiFi radio that is on but not joined still gives false.
			if (wifiInfo.getNetworkId() != -1) {
				connected = true;
			}
		}
		return connected;
	}

	/**
	 * Devuelve el tipo de conexión que está utilizando el teléfono
	 */
	public static String getNetworkType(Context context) {
		// Codes not listed below, including newer network types, leave this empty string, while
		// NETWORK_TYPE_UNKNOWN gives "Unknown".
		String response = "";
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = manager.getNetworkType();
		switch (networkType) {
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				response = "Unknown";
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				response = "GPRS";
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				response = "EDGE";
				break;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				response = "UMTS";
				break;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				response = "CDMA";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				response = "EVDO rev. 0";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				response = "EVDO rev. A";
				break;
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				response = "1xRTT";
				break;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				response = "HSDPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				response = "HSUPA";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				response = "HSPA";
				break;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				response = "iDen";
				break;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				response = "EVDO rev. B";
				break;
			case TelephonyManager.NETWORK_TYPE_LTE:
				response = "LTE";
				break;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				response = "eHRPD";
				break;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				response = "HSPA+";
				break;
			default:
				break;
		}
		return response;
	}

	public static boolean puedeConectarse(Context ctx){

		boolean hasInternet = Utils.hasInternet(ctx);
		boolean inRoaming = Utils.inRoaming(ctx);
		boolean isOnWiFi = Utils.isOnWiFi(ctx);

		// Outside roaming, any working connection is enough. While roaming, only WiFi is accepted,
		// and hasInternet is not checked. For example, roaming with WiFi off gives false even when
		// mobile data works.
		boolean connected = ( (hasInternet && !inRoaming) || (inRoaming && isOnWiFi) );
		if (!connected) {
			Log.println(Log.ASSERT, "Sin conexión", "Internet:" + hasInternet + ", Roaming:" + inRoaming + ", WiFi:" + isOnWiFi );
		}
		return connected;
	}

	/**
	 * Devuelve el número de teléfono
	 */
	@SuppressLint("HardwareIds")
	public static String getCellNumber(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getLine1Number();
	}

	/**
	 * Devuelve el nombre del operador telefónico
	 */
	public static String getOperator(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getNetworkOperatorName();
	}

	@SuppressLint("HardwareIds")
	public static String getIMEI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}

	@SuppressLint("HardwareIds")
	public static String getIMSI(Context context) {
		// Both a failed lookup and a null subscriber id end as an empty string, so callers never
		// get null.
		String imsi = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = telephonyManager.getSubscriberId();
		} catch (Exception ignored) {}
		if (imsi == null) {
			imsi = "";
		}
		return imsi;
	}

	public static boolean isScreenOn(Context ctx) {
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		return pm.isScreenOn();
	}
	public static void clearCookies(Context context)
	{
		try {
			// API 22 and later clear cookies directly and flush them to storage. Older versions
			// need CookieSyncManager started around the removal and then synced.
			if (Build.VERSION.SDK_INT >= 22) {
				CookieManager.getInstance().removeAllCookies(null);
				CookieManager.getInstance().flush();
			} else {
				CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
				cookieSyncMngr.startSync();
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				cookieManager.removeSessionCookie();
				cookieSyncMngr.stopSync();
				cookieSyncMngr.sync();
			}
		} catch (Throwable e) {
			Log.println(Log.ASSERT, "clearCookies", e.toString());
		}
	}
	//endregion

	//************************************************************************
	//region // Funciones para generar archivos de texto con logs y errores
	//************************************************************************
	public static void log(Object titulo, Object texto) {
		// Nothing is written unless both parts are non-null; they are joined as "title - text".
		if (texto != null && titulo != null) {
			try {
				log(titulo.toString() + " - " + texto.toString()) ;
			}
			catch (Exception ignored) {}
		}
	}
	public static void log(Object texto) {
		if (texto != null ) {
			try {
				appendLog(texto.toString());
			}
			catch (Exception ignored) {}
		}
	}
	// The stack trace and message are only added for Exception instances. Any other object, such
	// as a String or an Error, is logged through its toString alone, and a null argument logs
	// nothing.
	public static void error(Object titulo, Object error) {
		try {
			String trace = "";
			String msg = "";
			if (error != null && titulo != null) {
				if (error instanceof Exception) {
					StringWriter errors = new StringWriter();
					((Exception)error).printStackTrace(new PrintWriter(errors));
					trace = "\n" + errors.toString();
					try {
						msg = ((Exception)error).getMessage();
						if (msg != null) {
							msg = ":" + msg;
						}
						else {
							msg = "";
						}
					}
					catch (Exception ignored) {}
				}
				// For example, an IOException with message "disk" under title "X" starts the entry
				// as "ERROR:disk (X) " followed by its toString and trace.
				log("ERROR" + msg + " (" + titulo.toString() + ") " + error.toString() + trace ) ;
			}
		}
		catch (Exception ignored) {}
	}
	private static void appendLog(String text) {
		try {
			// The unmasked text goes to logcat first; only the copy written to the file gets
			// masked.
			Log.println(Log.ASSERT, "LOG", text);
			// Each occurrence of this fixed address literal is replaced with asterisks before the
			// text goes to the file.
			String s = text.replace("203.0.113.10","***");
			File folder = new File(Environment.getExternalStorageDirectory() +
					"/mvz_alarma/");
			if (folder.mkdirs()) {
				Log.println(Log.ASSERT, "appendLog()", "directorio creado");
			}
			// hh is the 12-hour clock with no AM or PM, and there are no seconds below one, so
			// entries a second apart get separate headers.
			String now = DateFormat.format("MM/dd hh:mm:ss", new Date()).toString();
			File logFile = new File(folder, "log.txt");
			// 50 * 1024 * 1024 is 52,428,800 bytes. Once the file is larger than that it is
			// deleted and logging starts in a new file.
			if (logFile.length() > 50 * 1024 * 1024) {
				if (logFile.delete()) {
					Log.println(Log.ASSERT, "appendLog()", "Archivo>10MB, borrado");
				}
			}
			if (!logFile.exists()) {
				try {
					if (!logFile.createNewFile()){
						// Lanzar una excepción, de otra forma FileWriter lo creará de igual forma
						throw new IOException("No se pudo crear archivo log.txt");
					}
				} catch (IOException ignored) {
				}
			}
			// The second argument opens the file in append mode, so earlier entries are kept.
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.newLine();
			if (last_date_log == null) {
				last_date_log = "";
			}
			String date_log = "[" + now + "]";
			// The bracketed timestamp is only written when it differs from the last one, so
			// several entries in the same second appear under one header.
			if (!last_date_log.equals(date_log)) {
				buf.append(date_log);
				last_date_log = date_log;
			}
			// Each entry is a new line holding an optional timestamp, then "  > " and the text.
			buf.append("  > ").append(s);
			buf.flush();
			buf.close();
		} catch (Exception ignored) {}
	}
	//endregion

	//************************************************************************
	//region // Manejo de datos guardados en dispositivo
	//************************************************************************
	/// Función que guarda una variable de tipo booleana en la memoria interna del celular
	/// Variable: String --> nombre de la variable en que se guardará el valor
	/// boolean --> valor a guardar (true o false)
	/// Context --> generalmente recibe "this"
	@SuppressLint("CommitPrefEdits")
	public static void guardarBoolean(String Variable, boolean booleano, Context context) {
		try {
			// commit writes synchronously and blocks until the value is stored.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(Variable, booleano).commit();
		} catch (Exception ex) {
			// The exception is passed as a string, so error logs it without a stack trace.
			error("guardar boolean", "" + ex);
		}
	}
	/// Función que lee una variable de tipo booleana en la memoria interna del celular
	/// Variable: String --> nombre de la variable en que se guardará el valor
	/// boolean --> valor por defecto (true o false)
	/// Context --> generalmente recibe "this"
	public static boolean leerBoolean(String Variable, boolean defaultValue, Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Variable, defaultValue);
	}
	//endregion

	//************************************************************************
	//region // Funciones para cargar las imagenes desde la URL
	//**********************************************************************
	public static Bitmap getResizedBitmap(Bitmap bm, float ancho) {
		try {
			int width = bm.getWidth();
			int height = bm.getHeight();
			// For example, width 2000, height 1000 and ancho 500 give factor 0.25 and a 500 by 250
			// bitmap.
			float factor = ancho/width;
			// Only shrinking is done. A factor of 1 or more returns the original bitmap unchanged.
			if (!(factor >= 1)) {
				Bitmap resizedBitmap = Bitmap.createScaledBitmap(bm, (int)(width * factor), (int)(height*factor), false);
				// The source is recycled, so callers must use only the returned bitmap after a
				// scale.
				bm.recycle();
				return resizedBitmap;
			}
		}
		catch (Throwable e) {
			Utils.error("Utils.getResizedBitmap()", e);
		}
		return bm;
	}
	//endregion

	//************************************************************************
	//region // Funciones para determinar el tamaño de las imagenes cargadas desde la URL
	//************************************************************************
	private static double getAvailableMemory() {
		double heapSize = Runtime.getRuntime().totalMemory();
		double heapRemaining = Runtime.getRuntime().freeMemory();
		double nativeUsage = Debug.getNativeHeapAllocatedSize();
		// Bytes still free: the maximum Java heap minus the Java heap in use minus native heap
		// allocations.
		return (Runtime.getRuntime().maxMemory() - (heapSize - heapRemaining) - nativeUsage);
	}
	public static int getMaxImageHeight(int ancho, Context ctx) {
		int defValue = (int)typedValue(6000, TypedValue.COMPLEX_UNIT_DIP, ctx);
		if (ancho > 0) {
			try {
				// 1000 bytes are kept back from the estimate. The result is how many rows of ancho
				// pixels fit, clamped to between 6000 and 20000 dp, converted to pixels.
				double mem = getAvailableMemory() - 1000;
				int bpp = 2;
				// Configs other than ARGB_8888 keep the 2 bytes per pixel set above.
				if (Config.bitmap_Config == Bitmap.Config.ARGB_8888) {
					bpp = 4;
				} 
				else if (Config.bitmap_Config == Bitmap.Config.RGB_565) {
					bpp = 2;
				}
				// For example, 40,000,000 free bytes with ancho 1000 at 4 bytes per pixel gives
				// 10,000 rows. At a density of 1 that lies within the 6000 to 20000 bounds.
				double out = mem / (ancho * bpp);
				double min = typedValue(6000, TypedValue.COMPLEX_UNIT_DIP, ctx);
				double max = typedValue(20000, TypedValue.COMPLEX_UNIT_DIP, ctx);
				defValue = (int)Math.min(Math.max(min,out), max);
			}
			catch(Throwable e) {
				Utils.error("Utils.getMaxImageHeight()", e);
			}
		}
		return defValue;
	}
 	public static float typedValue(float px, int typedValue, Context ctx) {
 		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
 		return TypedValue.applyDimension(typedValue, px, dm);
 	}
 	//endregion

	//region Métodos de conversión de tipo de datos
	public static int tryParseInt(String numero, int defValue) {
		try {
			// Leading and trailing spaces are trimmed, so " 42 " gives 42. Null or "4x" throws
			// inside the try, and defValue is returned.
			defValue = Integer.parseInt(numero.trim());
		}
		catch (Exception ignored) {}
		return defValue;
	}

	@SuppressLint("SimpleDateFormat")
	@Nullable
	public static Date StringToDate(@Nullable String str_date, @Nullable String format) {
		Date date = null;
		// A null or blank date or format returns null without trying to parse.
		if (str_date != null && !str_date.trim().isEmpty() &&
				format != null && !format.trim().isEmpty()) {
			date = new Date();
			try {
				// If parsing fails, date keeps the current time set just above, so the result is
				// that time and not null.
				date = new SimpleDateFormat(format).parse(str_date);
			} catch (ParseException ex) {
				error("Utils.StringToDate()", ex);
			}
		}
		return date;
	}
	//endregion
}
