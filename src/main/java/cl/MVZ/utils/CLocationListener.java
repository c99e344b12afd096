/*
 * Holds the last reported location in one shared listener and exposes it through static getters.
 * Coordinates start at 0,0, which also means no fix yet, and setCoor refuses 0,0 so that meaning
 * holds.
 */
package cl.MVZ.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public class CLocationListener implements LocationListener {

private static CLocationListener instance = null;
private double longitud;
private double latitud;


 /**
  * Every static getter goes through here, so none of them reads a null instance, even before any
  * location arrives.
  */
 public static CLocationListener getInstance() {
	 if(instance == null) {
		 instance = new CLocationListener();
	 }
	 return instance;
 }



private CLocationListener() {
	longitud = 0;
	latitud = 0;
}
public void setCoor(double latitud, double longitud) {
	// Only a fix with both values zero is dropped, so latitude 0 with longitude 12.5 is still
	// stored.
	if(latitud!=0 || longitud!=0) {
		this.latitud = latitud;
		this.longitud = longitud;
		Utils.log("Localización obtenida: "+this.latitud+", "+this.longitud);
	}
}


public static double getLatitud() {
	return CLocationListener.getInstance().latitud;
}

public static double getLongitud() {
	return CLocationListener.getInstance().longitud;
}


public static boolean hayCoordenadas() {
	// True after the first stored fix, because stored values are never both zero.
	return CLocationListener.getInstance().latitud!=0 || CLocationListener.getInstance().longitud!=0;
}

@Override
public void onLocationChanged(Location loc) {
	setCoor(loc.getLatitude(), loc.getLongitude());
}

@Override
public void onProviderDisabled(String provider) {
}

@Override
public void onProviderEnabled(String provider) {

}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
}


public static void localizar(Context context) {
}
}
