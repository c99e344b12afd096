/*
 * Downloads the app's APK update through the system DownloadManager and then offers it for
 * installation through a notification. onStartCommand deletes any earlier copy in the external
 * download folder. It then checks storage, connectivity and roaming, enqueues the request and
 * keeps its id in downloadID. The receiver registered in onCreate handles download-complete
 * broadcasts: it looks up that id and either posts an install notification for the local file or
 * deletes the file of a failed download. Both notification helpers post under id 1, so each new
 * message replaces the last.
 */
package cl.MVZ.service;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import cl.MVZ.Config;
import cl.MVZ.R;

import static cl.MVZ.utils.Utils.error;
import static cl.MVZ.utils.Utils.log;

import java.io.File;

public class DownloadService extends Service {
	
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so these two calls must
	 * stay paired.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * Assigned only when a download is enqueued in onStartCommand; the receiver reuses it to query
	 * the result.
	 */
	private DownloadManager dm;
	/**
	 * Stays 0 until the first enqueue; each later start that enqueues overwrites it, so only the
	 * latest download is tracked.
	 */
	private long downloadID = 0;
	/**
	 * Written by the receiver with the local path of the finished or failed download.
	 */
	private String pathFileName = "";
	
	@Override
	public void onCreate() {
		
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		
		mReceiver = new DownloadBroadcastReceiver();
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int start_id) {
		// MEDIA_MOUNTED means external storage is both readable and writable; any other state only
		// posts a failure notification.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			
			String szAplicacion = "MVZ.apk";
			
			// Built from the same folder and name as dst_uri below, so the file cleared here is
			// the download's destination.
			File fApp = new File(Environment.getExternalStorageDirectory() + "/download/" + szAplicacion);
			
			// Si existe el archivo APK, se procede a borrarlo
			if (fApp.exists()){
				
				log("Existe el archivo {} de una descarga anterior", fApp.getName());

				// A failed delete is only logged, and the download is still attempted.
				if (fApp.delete())
				{
					log("Se borra el archivo anterior para descargar la última versión");
				}
				else {
					log("No se pudo borrar el archivo anterior");
				}
			}
			else { log("No existe archivo {}", fApp.getName()); }
			
			// Both conditions must hold: a connected Wi-Fi or mobile network, and no roaming
			// reported by telephony.
			if (hasInternet() && !inRoaming()){

				// The APK name is appended directly to the configured server value, with no
				// separator inserted.
				Uri src_uri = Uri.parse(Config.url_servidor + szAplicacion);
				Uri dst_uri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/download/" + szAplicacion);
				
				DownloadManager.Request req = new DownloadManager.Request(src_uri);
				req.setDestinationUri(dst_uri);
				req.setShowRunningNotification(true);
				
				dm = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
				// The returned id is the key the receiver filters on when the completion broadcast
				// arrives.
				downloadID = dm.enqueue(req);
			}
			else{
				log("No hay acceso a internet o el equipo está en roaming");
				notifNoInternet();
			}	
		}
		else{
			log("No hay acceso al almacenamiento externo");
			notifNoStorage();
		}

		// START_NOT_STICKY tells the system not to recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;

	}
	
	@Override
	public void onDestroy() {
		
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service is only started.
		return null;
	}

	// ·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*·*
	// ·*·*·*·* I. Funciones Auxiliares

	class DownloadBroadcastReceiver extends BroadcastReceiver{
		
		/**
		 * The completion broadcast is not tied to one download, so the result is found by querying
		 * the stored downloadID.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)){
				
				log("Se completa la descarga de la actualizacion");
				
				// Any exception during the lookup is logged through error instead of escaping the
				// receiver.
				try{
					
					DownloadManager.Query query = new DownloadManager.Query();
					// With this filter, a broadcast for any other download gives an empty cursor,
					// moveToFirst returns false and nothing is done.
					query.setFilterById(downloadID);
					
					Cursor cursor = dm.query(query);
					
					if (cursor.moveToFirst()){
						
						int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
						int status = cursor.getInt(columnIndex);
						
						int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
						int reason = cursor.getInt(columnReason);
						
						if (status == DownloadManager.STATUS_SUCCESSFUL){
							
						    int columnFilePath;
						    
						    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
						        columnFilePath = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
						        pathFileName = cursor.getString(columnFilePath);
						    }
						    else{
						    	columnFilePath = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
						        pathFileName = cursor.getString(columnFilePath).substring(7);
						    }
							
							log("pathFileName [{}]", pathFileName);
					
							actualizarNotificacion(pathFileName);
						}
						else if (status == DownloadManager.STATUS_FAILED){
							
							log("Falla la descarga", reason);
							
							// Removes the partial file left by the failed download.
							pathFileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
							File f = new File(pathFileName);
							f.delete();
						}
					}
					
					cursor.close();					
				}
				catch (Exception e) { error("DownloadService.onReceive", e); }
			}
		}
	}
	
	private boolean inRoaming(){
	    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    return telephonyManager.isNetworkRoaming();
	}
	
	private boolean hasInternet(){
		
		boolean hasConnectedWifi = false;
	    boolean hasConnectedMobile = false;
	   
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Only networks of Wi-Fi or mobile type count, and only when connected; other network
	    // types are ignored.
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getType() == ConnectivityManager.TYPE_WIFI)
	            if (ni.isConnected())
	                hasConnectedWifi = true;
	        if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
	            if (ni.isConnected())
	                hasConnectedMobile = true;
	    }
	    
	    return hasConnectedWifi || hasConnectedMobile; 
	}
	
	/**
	 * Shows a plain text notification that clears itself when tapped; it is used for both failure
	 * messages.
	 */
	private void mostrarNotificacion(String contentText, String tickerText) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Monitoreo App");
		mBuilder.setContentText(contentText);
		mBuilder.setTicker(tickerText); 
		mBuilder.setSmallIcon(R.drawable.isotipo_mvzzn);
		mBuilder.setAutoCancel(true);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(contentIntent);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Id 1 is shared with actualizarNotificacion, so a newer message replaces an older one.
		nm.notify(1, mBuilder.build());
	}
	
	private void actualizarNotificacion(String filename) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
		mBuilder.setContentTitle("Monitoreo App");
		mBuilder.setContentText("Actualización descargada y lista para instalar");
		mBuilder.setTicker("Actualización descargada"); 
		mBuilder.setSmallIcon(R.drawable.isotipo_mvzzn);
		mBuilder.setAutoCancel(true);
		
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
		// ACTION_VIEW with the package-archive MIME type hands the downloaded APK to the system
		// installer when the notification is tapped.
		notificationIntent.setDataAndType(Uri.fromFile(new File(filename)), "application/vnd.android.package-archive");
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		mBuilder.setContentIntent(contentIntent);
		
		NotificationManager nm = (NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE);
		nm.notify(1, mBuilder.build());
	}
	
	private void notifNoInternet() { mostrarNotificacion("No hay conexión a Internet", "Descarga fallida");  }

	private void notifNoStorage() {	mostrarNotificacion("No hay acceso al almacenamiento interno", "Descarga fallida"); }
}
