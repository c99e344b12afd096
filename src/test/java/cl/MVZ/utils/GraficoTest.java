/*
 * Robolectric tests for the operator speed bubble chart. The first three tests open the chart
 * through the tab that MenuPrincipalActivity selects after setup, then read the static fields
 * GraficoComparacion_Activity.grafico and xml. They cover a fresh download from a local
 * ServidorPrueba, the cached XML in default SharedPreferences when the device is offline, and the
 * same cache when the server is down. The last test builds a GraficadorView directly and checks
 * bubble geometry after layout.
 */
package cl.MVZ.utils;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cl.MVZ.ServidorPrueba;
import cl.MVZ.interfaz.GraficoComparacion_Activity;
import cl.MVZ.interfaz.MenuPrincipalActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraficoTest {
	/**
	 * The tests expect two circles from this XML: Movil A at 850.5 in red, and Movil B. Movil C,
	 * with a zero average and an empty color, must yield no circle.
	 */
	private static final String XML = "<a><Operador nombre=\"Movil A\" promedio=\"850.5\" color=\"FF0000\"/>"
			+ "<Operador nombre=\"Movil B\" promedio=\"120\" color=\"-1\"/><Operador nombre=\"Movil C\" promedio=\"0\" color=\"\"/></a>";
	private ServidorPrueba servidor;
	private SharedPreferences sp;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorPrueba();
		// The download request is expected to carry an imei query parameter, so this permission is
		// granted before any activity is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void cerrar() {
		servidor.cerrar();
	}

	/** La pestaña de los globos dentro de MenuPrincipalActivity, como la une la app. */
	private GraficadorView abrirGlobos() {
		Robolectric.buildActivity(MenuPrincipalActivity.class, new Intent()).setup();
		// The chart activity is built from the intent of the currently selected tab, the same
		// intent the menu wires up.
		Intent intent = shadowOf(shadowOf(MenuPrincipalActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		Robolectric.buildActivity(GraficoComparacion_Activity.class, intent).setup();
		return GraficoComparacion_Activity.grafico;
	}

	@Test
	public void descargaUnGloboPorOperadorYGuardaElXmlDelDia() throws Exception {
		servidor.responder("/gwservice/XMLVelocidades.php", XML);
		final GraficadorView grafico = abrirGlobos();
		// The date key is only checked for being non-empty, so this wait ends once the downloaded
		// result has been cached.
		ServidorPrueba.esperar(() -> !sp.getString("last_graphics_date", "").isEmpty());

		assertEquals(2, grafico.circulos.size());
		for (GraficadorView.Circulo c : grafico.circulos) {
			// Movil A must carry its value and red color, and any other circle must be Movil B, so
			// Movil C never appears.
			assertTrue(c.nombre.equals("Movil A") ? c.valor == 850.5f && c.color == Color.RED : c.nombre.equals("Movil B"));
		}
		assertTrue(servidor.pedidos.get(0).startsWith("GET /gwservice/XMLVelocidades.php?imei="));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), sp.getString("last_graphics_date", ""));
		assertEquals(XML, sp.getString("last_graphics_xml", ""));
	}

	@Test
	public void sinConexionMuestraElGraficoGuardado() throws Exception {
		StringBuilder nueve = new StringBuilder("<a>");
		for (int i = 1; i <= 9; i++) {
			nueve.append("<Operador nombre=\"Movil ").append(i).append("\" promedio=\"").append(i).append("\" color=\"-1\"/>");
		}
		// Nine operators are cached under an older date, and with no network the chart is expected
		// to show only seven of them.
		sp.edit().putString("last_graphics_date", "2026-01-01").putString("last_graphics_xml", nueve + "</a>").commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network marks the device as offline, so no request may reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);

		GraficadorView grafico = abrirGlobos();
		assertEquals(7, grafico.circulos.size());
		assertTrue(servidor.pedidos.isEmpty());
	}

	@Test
	public void servidorCaidoMuestraYConservaElGraficoGuardado() throws Exception {
		sp.edit().putString("last_graphics_date", "2026-01-01").putString("last_graphics_xml", XML).commit();
		// Closing the server before opening the chart makes the download fail, leaving only the
		// cached XML.
		servidor.cerrar();

		GraficadorView grafico = abrirGlobos();
		// The wait ends once the activity has loaded the cached XML; both cache keys must stay
		// unchanged afterwards.
		ServidorPrueba.esperar(() -> XML.equals(GraficoComparacion_Activity.xml));
		assertEquals(2, grafico.circulos.size());
		assertEquals("2026-01-01", sp.getString("last_graphics_date", ""));
		assertEquals(XML, sp.getString("last_graphics_xml", ""));
	}

	@Test
	public void globoMayorConValorMayorYSinTraslapes() {
		ArrayList<GraficadorView.Circulo> circulos = new ArrayList<GraficadorView.Circulo>();
		GraficadorView grafico = new GraficadorView(RuntimeEnvironment.getApplication(), circulos, null, null);
		float[] valores = {100, 400, 25, 900, 50};
		for (float valor : valores) {
			circulos.add(grafico.newCirculo(valor, "op" + valor, Color.BLUE));
		}
		// Circles get their radii and positions only after onLoad and a layout of 480 by 640.
		grafico.onLoad();
		grafico.layout(0, 0, 480, 640);

		for (GraficadorView.Circulo a : circulos) {
			assertTrue(a.x - a.radio >= 0 && a.x + a.radio <= 480 && a.y - a.radio >= 0 && a.y + a.radio <= 640);
			for (GraficadorView.Circulo b : circulos) {
				if (a != b) {
					assertTrue(a.valor > b.valor == a.radio > b.radio);
					// Centers are at least the sum of the radii apart, so no two bubbles overlap.
					assertTrue(Math.hypot(a.x - b.x, a.y - b.y) >= a.radio + b.radio);
				}
			}
		}
		// Values 400 and 100 give a squared-radius ratio of 4, so bubble area grows in proportion
		// to value.
		assertEquals(4, circulos.get(1).radio * circulos.get(1).radio / (circulos.get(0).radio * circulos.get(0).radio), 0.01);
	}
}
