/*
 * Runs the app under Robolectric as a manual launch harness rather than a check. It points the app
 * at a chosen server, opens the main menu the way the launcher would, and then starts the current
 * tab's activity by hand. It lets the main looper and background threads run for about five
 * seconds, renders the window to a PNG, and prints every non-empty text on screen. The optional
 * system properties "servidor" and "tab" override the server base address and the starting tab.
 */
package cl.MVZ;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cl.MVZ.interfaz.MenuPrincipalActivity;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Inicio de la aplicación con Robolectric como anfitrión (la parte de Android y nada más):
 * mvn test -Dtest=IniciarApp -Dservidor=http://127.0.0.1:8080/gwservice/ [-Dtab=N]
 * Abre MenuPrincipalActivity como el lanzador, inicia la actividad de la pestaña actual,
 * guarda target/pantalla.png y muestra los textos de la pantalla.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IniciarApp {

	@Test
	public void iniciar() throws Exception {
		// The address is overridden only when the property is given; otherwise Config.url_servidor
		// keeps its value.
		if (System.getProperty("servidor") != null) {
			Config.url_servidor = System.getProperty("servidor");
		}
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted before the menu is built, so it is already held when any
		// activity starts.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);

		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (System.getProperty("tab") != null) {
			// Integer.parseInt throws NumberFormatException on a non-numeric value, so the run
			// fails before any activity starts.
			lanzador.putExtra("tab_index", Integer.parseInt(System.getProperty("tab")));
		}
		Robolectric.buildActivity(MenuPrincipalActivity.class, lanzador).setup();

		// El TabHost de Robolectric no inicia la actividad de la pestaña
		Intent pestana = shadowOf(shadowOf(MenuPrincipalActivity.tabHost).getCurrentTabSpec()).getContentAsIntent();
		// The tab's content intent names the activity class; asSubclass throws ClassCastException
		// if that class is not an Activity.
		Activity actividad = Robolectric.buildActivity(
				Class.forName(pestana.getComponent().getClassName()).asSubclass(Activity.class), pestana).setup().get();
		// Fifty rounds of a 100 ms sleep plus an idle give background threads about 5 s, and each
		// idle runs whatever they posted to the main thread.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View pantalla = actividad.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out width and height, and ARGB_8888 keeps full
		// color for the PNG.
		Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
		pantalla.draw(new Canvas(bitmap));
		// This is a relative path, resolved against the working directory that mvn runs in.
		File png = new File("target/pantalla.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Pestaña " + MenuPrincipalActivity.tabHost.getCurrentTab() + ": " + actividad.getClass().getSimpleName());
		mostrarTextos(pantalla);
		System.out.println("Pantalla: " + png.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first, printing each TextView that has text and then each ViewGroup's
	 * children in index order, so the output follows view-tree order.
	 */
	private static void mostrarTextos(View vista) {
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
			System.out.println("  " + ((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				mostrarTextos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
