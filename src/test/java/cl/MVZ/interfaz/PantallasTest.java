/*
 * Exercises the tabbed main menu and its screens under Robolectric, using a ServidorPrueba and the
 * app's SQLiteHelper. It covers the default tab and the tab_index extra, the reload menu item,
 * message display with read marking, and history ordering, opening and deletion. It also covers
 * reads running while another thread writes messages. The tab activities are not started by
 * Robolectric's TabHost, so pestanaActual builds the current tab's activity from its content
 * intent. Each call creates a new instance, which reloads its data from the database.
 */
package cl.MVZ.interfaz;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import cl.MVZ.R;
import cl.MVZ.ServidorPrueba;
import cl.MVZ.defs.MensajeDef;
import cl.MVZ.utils.GraficadorView;
import cl.MVZ.utils.SQLiteHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PantallasTest {
	private ServidorPrueba servidor;
	private SQLiteHelper db;

	@Before
	public void iniciar() throws Exception {
		servidor = new ServidorPrueba();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		db = new SQLiteHelper(RuntimeEnvironment.getApplication());
	}

	@After
	public void cerrar() {
		servidor.cerrar();
	}

	private MenuPrincipalActivity menu(Integer tab) {
		Intent intent = new Intent();
		if (tab != null) {
			// Without the extra the menu picks its default tab, which the first test expects to be
			// index 2, the globes tab.
			intent.putExtra("tab_index", tab);
		}
		return Robolectric.buildActivity(MenuPrincipalActivity.class, intent).setup().get();
	}

	/** Inicia la actividad de la pestaña actual, como lo haría el TabHost de Android. */
	private Activity pestanaActual() throws Exception {
		Intent intent = shadowOf(shadowOf(MenuPrincipalActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		// asSubclass throws ClassCastException if the tab's content is not an Activity.
		Class<? extends Activity> clase = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	private MensajeDef mensaje(String titulo, String codigo) {
		MensajeDef m = new MensajeDef();
		m.setTitulo(titulo);
		m.setTexto("texto " + titulo);
		m.setCodigo(codigo);
		m.setFecha("2026-12-10");
		// Tests later read the id back from the returned object, so addMensaje must set it on m.
		db.addMensaje(m);
		return m;
	}

	@Test
	public void menuPrincipalAbreEnGlobosYRecarga() throws Exception {
		servidor.responder("/gwservice/XMLVelocidades.php", "<a><Operador nombre=\"Movil A\" promedio=\"10\" color=\"-1\"/></a>");
		MenuPrincipalActivity menu = menu(null);
		assertEquals(2, MenuPrincipalActivity.tabHost.getCurrentTab());
		assertTrue(GraficadorView.dibujar);
		assertTrue(pestanaActual() instanceof GraficoComparacion_Activity);
		// The globes tab fetches the velocities once when it starts, and the reload item must
		// cause exactly one more request.
		ServidorPrueba.esperar(() -> servidor.pedidos("/gwservice/XMLVelocidades.php").size() == 1);
		assertTrue(shadowOf(menu).clickMenuItem(R.id.menu_recargar));
		ServidorPrueba.esperar(() -> servidor.pedidos("/gwservice/XMLVelocidades.php").size() == 2);
		assertEquals(2, servidor.pedidos("/gwservice/XMLVelocidades.php").size());

		// Tab indices 0 to 4 map to the five activities checked here and in the loop below.
		menu(4);
		assertEquals(4, MenuPrincipalActivity.tabHost.getCurrentTab());
		assertTrue(pestanaActual() instanceof ContactanosActivity);
		assertEquals(menu.getString(R.string.contactanos), ((TextView) pestanaActual().findViewById(R.id.txt_contactanos)).getText().toString());
		String[] pestanas = {"QuienesSomosActivity", "MensajeActivity", "GraficoComparacion_Activity", "HistorialMensajesActivity"};
		for (int i = 0; i < pestanas.length; i++) {
			MenuPrincipalActivity.tabHost.setCurrentTab(i);
			assertEquals(pestanas[i], pestanaActual().getClass().getSimpleName());
		}
	}

	@Test
	public void mensajeMuestraElUltimoOElElegidoYLoMarcaLeido() throws Exception {
		menu(1);
		// With no stored messages, the screen shows the default mensajes_predefinido text.
		MensajeActivity vacia = (MensajeActivity) pestanaActual();
		assertEquals(vacia.getString(R.string.mensajes_predefinido),
				((TextView) vacia.findViewById(R.id.txt_msj_vacio)).getText().toString());

		MensajeDef primero = mensaje("uno", "");
		MensajeDef ultimo = mensaje("dos", "ABC123");
		// This fresh instance is built after both inserts, so it shows the newest message. Viewing
		// it marks only that message as read and leaves the older one unread.
		MensajeActivity ma = (MensajeActivity) pestanaActual();
		assertEquals("texto dos", ((TextView) ma.findViewById(R.id.txtMensajeEmergente)).getText().toString());
		assertEquals("ABC123", ((TextView) ma.findViewById(R.id.txt_codigo)).getText().toString());
		assertEquals("", ((TextView) ma.findViewById(R.id.txt_msj_vacio)).getText().toString());
		ImageView icono = ma.findViewById(R.id.img_msj_title);
		// A message with a non-empty code is expected to show the icono_boletos drawable.
		assertEquals(R.drawable.icono_boletos, shadowOf(icono.getDrawable()).getCreatedFromResId());
		assertEquals(1, db.readMensaje(ultimo.getId_mensaje()).getLeido());
		assertEquals(0, db.readMensaje(primero.getId_mensaje()).getLeido());

		// Storing an id under "ID MENSAJE_EMERGENTE" makes the next cargarContenido show that
		// message instead of the newest. With its empty code, the icon is expected to have no
		// bitmap.
		PreferenceManager.getDefaultSharedPreferences(ma).edit().putInt("ID MENSAJE_EMERGENTE", primero.getId_mensaje()).commit();
		ma.cargarContenido();
		assertEquals("texto uno", ((TextView) ma.findViewById(R.id.txtMensajeEmergente)).getText().toString());
		assertNull(((BitmapDrawable) icono.getDrawable()).getBitmap());
		assertEquals(1, db.readMensaje(primero.getId_mensaje()).getLeido());
	}

	@Test
	public void historialOrdenaAbreYBorra() throws Exception {
		menu(3);
		mensaje("viejo", "");
		MensajeDef nuevo = mensaje("nuevo", "");
		HistorialMensajesActivity historial = (HistorialMensajesActivity) pestanaActual();
		ListView lista = historial.findViewById(R.id.lista_mensajes);
		// populateItems makes the ListView create its rows, so that items and children can be read
		// without a real layout pass.
		shadowOf(lista).populateItems();
		// The newest message must be listed first.
		assertEquals("nuevo", ((MensajeDef) lista.getItemAtPosition(0)).getTitulo());
		assertEquals("viejo", ((MensajeDef) lista.getItemAtPosition(1)).getTitulo());

		// Tapping a row stores its id under "ID MENSAJE_EMERGENTE" and switches to the message tab
		// at index 1.
		shadowOf(lista).performItemClick(0);
		assertEquals(nuevo.getId_mensaje(), PreferenceManager.getDefaultSharedPreferences(historial).getInt("ID MENSAJE_EMERGENTE", 0));
		assertEquals(1, MenuPrincipalActivity.tabHost.getCurrentTab());

		// A long press opens a confirmation dialog whose positive button deletes the row. Idling
		// lets the list refresh so the remaining message moves to position 0.
		lista.getOnItemLongClickListener().onItemLongClick(lista, lista.getChildAt(0), 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, db.readAllMensajes().size());
		assertEquals("viejo", ((MensajeDef) lista.getItemAtPosition(0)).getTitulo());
	}

	@Test
	public void leerMientrasSeGuardaUnMensajeNoFalla() throws Exception {
		// A writer thread inserts 200 messages while this thread keeps reading. The test fails if
		// any log tag starts with "bd," and expects all 200 messages stored at the end.
		Thread guardar = new Thread(() -> {
			for (int i = 0; i < 200; i++) {
				mensaje("m" + i, "");
			}
		});
		guardar.start();
		while (guardar.isAlive()) {
			db.readAllMensajes();
		}
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertTrue(item.msg, !item.tag.startsWith("bd,"));
		}
		assertEquals(200, db.readAllMensajes().size());
	}
}
