package cl.MVZ.utils;

/**
 * Clase para comunicar el estado del monitoreo de las cuentas a las demás clases
 */
public class TMonitoreo {
	/**
	 * Process-wide flag kept only in memory; it is false again whenever the process restarts.
	 */
	private static boolean enMonitoreo = false;

	/**
	 * Cambia el estado del monitoreo
	 * @param setMon true para activar, false para desactivar el monitoreo
	 */
	public static void setMonitoreo(boolean setMon) { enMonitoreo = setMon; }

	/**
	 * @return true si el monitoreo está activado, false en caso contrario
	 */
	public static boolean getMonitoreo() { return enMonitoreo; }
}
