/*
 * Shows a bubble chart that compares operators by their average value. The data comes from an XML
 * text that is downloaded from the server, taken from the static in-memory copy, or read back from
 * the copy cached in default shared preferences. onCreate picks the source, and a download runs in
 * DownloadXmlTask: its background step calls getURL and its result step passes the text to
 * cargarXML. cargarXML turns Operador elements into parallel label, value and color lists for
 * setData, which rebuilds the circle list shared with the GraficadorView. Downloaded text that
 * parses is cached with today's date; if it fails, the cache is tried, and the cache is cleared
 * when that fails too.
 */
package cl.MVZ.interfaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import cl.MVZ.Config;
import cl.MVZ.R;
import cl.MVZ.utils.GraficadorView;
import cl.MVZ.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class GraficoComparacion_Activity extends Activity{

	/**
	 * Holds the most recently created instance for static access; each onCreate overwrites it.
	 */
	public static GraficoComparacion_Activity THIS = null;
	
	public final String sitesURL = Config.url_servidor + "XMLVelocidades.php";
	/**
	 * Caps how many operators cargarXML keeps, so the eighth and later valid Operador elements are
	 * skipped.
	 */
	public final int max_operadores = 7;
	/**
	 * Static, so the no-connection or load-failure toast appears at most once per process, across
	 * every instance of this activity.
	 */
	private static boolean mostro_mensaje = false;
	/**
	 * Static copy of the last XML text used, so a new instance can redraw without a download; an
	 * empty string takes the first-load path below.
	 */
	public static String xml;
	/**
	 * The same list instance is handed to the GraficadorView, so setData's clear and add change
	 * what the view draws.
	 */
	private ArrayList<GraficadorView.Circulo> circulos;
	
	public static GraficadorView grafico;
	private Bitmap esfera;
	private Bitmap esfera_color;
	
	@Override
	@SuppressLint("CommitPrefEdits")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		THIS = this;

		if (esfera == null) {
			esfera = getImagen(R.drawable.esfera);
			esfera_color = getImagen(R.drawable.esfera_color);
		}

		circulos = new ArrayList<GraficadorView.Circulo>();

		// The view must exist before setData or cargarXML run, since both call methods on grafico.
		grafico = new GraficadorView(this, circulos, esfera, esfera_color);
		
		
		if (xml.trim().equals("")) {
			//si es la primera vez que se ejecuta el grafico, debo descargarlo...
			ArrayList<String> labels= new ArrayList<String>();
			ArrayList<Float> values = new ArrayList<Float>();
			ArrayList<Integer> colores = new ArrayList<Integer>();
			
			// One placeholder with value 0 makes setData clear the circles and call onLoad;
			// setData drops zero values, so nothing is drawn while loading.
			labels.add("");
			values.add(0f);
			colores.add(0);
			
			setData(labels, values, colores);
			
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// A cached text that is blank or just "</a>" counts as no cache: both keys are
			// emptied, so the date check below cannot match it.
			if(sp.getString("last_graphics_xml","").trim().equals("") || sp.getString("last_graphics_xml","").trim().equals("</a>")){
				SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				spe.putString("last_graphics_date", "");
				spe.putString("last_graphics_xml", "");
				spe.commit();
			}
			boolean internet = Utils.hasInternet(this);
			if(!internet){
				// The toast includes the cache date only when one is stored. A parse failure
				// leaves xml as "<a/>", a root with no Operador elements, so a later onCreate
				// takes the else branch and draws an empty chart instead of coming back here.
				if(sp.getString("last_graphics_date","").equals("")){
					if(!mostro_mensaje){
						Toast.makeText(this,"No hay conexión a internet...", Toast.LENGTH_LONG).show();
					}
					mostro_mensaje = true;
				}else{
					if(!mostro_mensaje){
						Toast.makeText(this,"No hay conexión a internet...\nFecha del gráfico mostrado:\n"+sp.getString("last_graphics_date",""), Toast.LENGTH_LONG).show();
					}
					mostro_mensaje = true;
				}
				grafico.setCargando(false);
				try{
					cargarXML(sp.getString("last_graphics_xml",""));
					xml = sp.getString("last_graphics_xml","");
				}catch(Exception err){xml = "<a/>";}
			} else {
				Date now = new Date();
				// Dates are compared as yyyy-MM-dd strings in the default time zone, so a cache
				// saved at any hour counts as fresh until local midnight.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String fecha_now = format.format(now);
				if(sp.getString("last_graphics_date","").equals(fecha_now)){
					try{
						grafico.setCargando(false);
						cargarXML(sp.getString("last_graphics_xml",""));
						xml = sp.getString("last_graphics_xml","");
					}catch(Exception err){
						// A cached text that fails to parse falls back to a download with the
						// loading state on.
						grafico.setCargando(true);
						new DownloadXmlTask().execute();
						}
				}else{
					// si se conecto a intenet, lo descargo
					grafico.setCargando(true);
					new DownloadXmlTask().execute();
				}
			}
		}else{
			// xml holds text from an earlier instance and is re-parsed without reading
			// preferences; only a parse failure starts a download.
			try{
				cargarXML(xml);
			}catch(Exception err){
				grafico.setCargando(true);
				new DownloadXmlTask().execute();
				}
		}
		
		setContentView(grafico);
	}
	
	/**
	 * Index i of labels, values and colores describes one operator, so the three lists must be
	 * equally long. Entries whose value is 0 or below are dropped, including averages that
	 * cargarXML could not parse. The order is shuffled, so the layout changes on each load, and
	 * then onLoad is called on the view.
	 */
	private synchronized void setData(ArrayList<String> labels, ArrayList<Float> values, ArrayList<Integer> colores) {
		
		circulos.clear();
		
		// cargo los operadores sin contar los que tengan 0 como valor
		for (int i=0; i<labels.size(); i++){
			if(values.get(i)>0f){
				circulos.add(grafico.newCirculo(values.get(i), labels.get(i),colores.get(i)));
			}
		}
		
		Collections.shuffle(circulos);
		grafico.onLoad();
	}

	@SuppressLint("HardwareIds")
	private String getURL() {
		// Conexión por GET
		String getUrl, szRet = "";
		HttpGet httpget;
		HttpParams httpParameters = new BasicHttpParams();
		
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		getUrl = sitesURL + "?imei=" + manager.getDeviceId();
		
		if (Utils.puedeConectarse(this)) {
			try {
				httpget = new HttpGet(getUrl);
				// The pool wait, the connect and the socket read are each limited to 10000 ms, so
				// a stalled server ends the request after about 10 s per phase.
				ConnManagerParams.setTimeout(httpParameters, 10000);
				HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
				HttpConnectionParams.setSoTimeout(httpParameters, 10000);
				DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpResponse response = httpclient.execute(httpget);
				HttpEntity httpEntity = response.getEntity();
				InputStream is = httpEntity.getContent();
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				is.close();
				
				szRet = sb.toString();

			} catch (Exception e) {
				Log.println(Log.ASSERT, "Error", "" + e);
			}
		} else {
			Log.println(Log.ASSERT, "Error", "No hay conexión de datos disponible o el móvil está en ROAMING");
		}
		
		return szRet;
	}
		
	/**
	 * Throws when the text is not well-formed XML, including the empty string, and callers rely on
	 * that exception to pick a fallback. For each Operador element anywhere under the root it
	 * reads only the nombre, promedio and color attributes. Elements with a blank nombre are
	 * skipped, as is every element once max_operadores entries are kept. On success it calls
	 * setData, even with empty lists.
	 */
	public void cargarXML(String xml) throws ParserConfigurationException, IOException, SAXException {
			ArrayList<String> labels = new ArrayList<String>();
			ArrayList<Float> values = new ArrayList<Float>();
			ArrayList<Integer> colores = new ArrayList<Integer>();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// el xml viene de la red: no se aceptan DOCTYPE ni entidades externas
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			InputSource is = new InputSource(new StringReader(xml));
			Document dom = builder.parse(is);
			Element root = dom.getDocumentElement();

			NodeList items = root.getElementsByTagName("Operador");
			for (int i = 0; i < items.getLength(); i++) {
				NamedNodeMap attrs = items.item(i).getAttributes();
				String operador = "";
				String promedio = "";
				String color = "";
				for (int j = 0; j < attrs.getLength(); j++) {
					Attr attr = (Attr) attrs.item(j);
					if (attr.getName().equals("nombre"))
						operador = attr.getValue();
					if (attr.getName().equals("promedio"))
						promedio = attr.getValue();
					if (attr.getName().equals("color"))
						color = attr.getValue();
					}
					// Both skip reasons log the same message.
					if (labels.size() >= max_operadores || operador.trim().equals("")) {
						Log.println(Log.ASSERT, "error", "hay muchos operadores");
						continue;
					}
					labels.add(operador);
	
					float promedio_float = 0f;
					try {
						// A missing or non-numeric promedio stays 0f, which setData later drops.
						promedio_float = Float.parseFloat(promedio);
					} catch (Exception err) {
						Log.println(Log.ASSERT, "error", "formato de numero no valido");
					}
					
					int color_int = 0;
					try{
						// color is hex without '#': "FF0000" becomes "#FF0000", opaque red. Blank
						// or "-1" picks a random color with alpha 155–254 and each RGB channel
						// 0–254, since Math.random() stays below 1.
						if(!(color.trim().equals("-1")) && !(color.trim().equals(""))){
							color_int = Color.parseColor("#"+color);
						}else{
							color_int = Color.argb(((int)(Math.random() * 100) + 155), (int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255));									
						}
					}catch(Exception err_c){
						color_int = Color.argb(((int)(Math.random() * 100) + 155), (int)(Math.random() * 255), (int)(Math.random() * 255), (int)(Math.random() * 255));									
						Log.println(Log.ASSERT, "error color: ",""+err_c.toString());
					}
					
					values.add(promedio_float);
					colores.add(color_int);
				}
			
			setData(labels, values, colores);
	}
	
	public Bitmap getImagen(int idImagen) {
		return BitmapFactory.decodeResource(getResources(), idImagen);
	}
	
	/**
	 * A download always starts, even offline; the toast only warns, and the task's own fallback
	 * handles failure.
	 */
	public void recargar(){
		
		boolean internet = Utils.hasInternet(this);
		if(!internet){
			Toast.makeText(this,"No hay conexión a internet...", Toast.LENGTH_LONG).show();
		} 
		grafico.setCargando(true);
		new DownloadXmlTask().execute();		
	}
	
	/**
	 * doInBackground ignores its url arguments, since getURL builds the address itself.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				return getURL();
			} catch (Exception e) {
				// This error text is not XML, so onPostExecute's parse fails and the cache
				// fallback runs.
				return "Ocurrió un error: " + e + " , " + e.getMessage();
			}
		}
		@Override
		@SuppressLint("CommitPrefEdits")
		protected void onPostExecute(String result) {
			
			// xml takes the raw result before parsing; on failure it is replaced below by the
			// cached text or by "".
			xml = result;
			
			try {
				cargarXML(result);
				//si me pude conectar, y descargar los gráficos, guardo los datos en las preferencias
				Date now = new Date();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				String fecha_now = format.format(now);
	        	SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
	        	spe.putString("last_graphics_date", fecha_now);
	        	spe.putString("last_graphics_xml", result);
	        	spe.commit();
			} catch (Exception err) {
				Log.println(Log.ASSERT,"Error al cargar xml", ""+err.getMessage());
				Log.println(Log.ASSERT,"xml recibido", ""+xml);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				xml = sp.getString("last_graphics_xml","");
				try{
					cargarXML(sp.getString("last_graphics_xml",""));
					if(!mostro_mensaje){
						Toast.makeText(GraficoComparacion_Activity.this,"No se pudieron cargar los datos\nFecha del gráfico mostrado:\n"+sp.getString("last_graphics_date",""), Toast.LENGTH_LONG).show();
					}
					mostro_mensaje = true;
				}catch(Exception errr){
					// An empty xml sends the next onCreate down the first-load path again.
					xml = "";
					if(!mostro_mensaje){
						Toast.makeText(GraficoComparacion_Activity.this,"No se pudieron cargar los datos", Toast.LENGTH_LONG).show();
					}
					mostro_mensaje = true;
					Log.println(Log.ASSERT,"Error al cargar xml", ""+errr.getMessage());
					
					// Both keys are cleared, so the next online onCreate downloads instead of
					// reusing a cache that cannot be parsed.
					SharedPreferences.Editor spe = sp.edit();
		        	spe.putString("last_graphics_date", "");
		        	spe.putString("last_graphics_xml", "");
		        	spe.commit();
				}
			}
			// The loading state is cleared on every outcome.
			grafico.setCargando(false);
			System.gc();
		}
	}
}
