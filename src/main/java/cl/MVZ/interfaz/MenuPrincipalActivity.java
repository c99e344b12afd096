/*
 * Builds the main screen as a `TabActivity` with five tabs, each an activity started through an
 * Intent. It shares `tabHost` statically so that child activities can check which tab is showing.
 * The first tab shown comes from the launching intent's "tab_index" extra. Each tab change updates
 * the graph's drawing flag, redraws the graph and reloads `MensajeActivity` when its tab opens.
 * The options menu's reload item is passed to the graph activity.
 */
package cl.MVZ.interfaz;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cl.MVZ.R;
import cl.MVZ.utils.ExceptionHandler;
import cl.MVZ.utils.GraficadorView;

public class MenuPrincipalActivity extends TabActivity {

    @SuppressLint("StaticFieldLeak")
    public static TabHost tabHost;

    /**
     * Tab shown at start; 2 is the third tab added, the graph tab.
     */
    public int tabIndex = 2;

    private static final String tab_movizzon = "tab1";
    private static final String tab_premios = "tab2";
    private static final String tab_globos = "tab3";
    private static final String tab_mensajes = "tab4";
    private static final String tab_contactanos = "tab5";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed before anything else in this process can throw, so later uncaught exceptions
        // on any thread go to `ExceptionHandler`.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        // The extras are read only on a fresh start. If the extras exist but hold no "tab_index",
        // `getInt` returns 0 and the first tab opens instead of tab 2.
        if (savedInstanceState == null) {

            try {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    tabIndex = extras.getInt("tab_index");
                }
            } catch (Exception e) {
                Log.println(Log.ASSERT, "Error onCreate", e.toString());
            }

        }

        // Runs before the tabs are built, so the graph tab starts from an empty cache.
        GraficoComparacion_Activity.xml = ""; //clear cache xml

        setContentView(R.layout.menu_principal);

        tabHost = findViewById(android.R.id.tabhost);

        // The order of these calls fixes the tab indices (0 to 4). `MensajeActivity` relies on
        // index 1 and the drawing flag below relies on index 2, so reordering breaks both checks.
        setupTab(QuienesSomosActivity.class, R.drawable.boton_movizzon, R.string.tab_movizzon, tab_movizzon);
        setupTab(MensajeActivity.class, R.drawable.boton_premios, R.string.tab_premios, tab_premios);
        setupTab(GraficoComparacion_Activity.class, R.drawable.boton_globos, R.string.tab_globos, tab_globos);
        setupTab(HistorialMensajesActivity.class, R.drawable.boton_mensajes, R.string.tab_mensajes, tab_mensajes);
        setupTab(ContactanosActivity.class, R.drawable.boton_redessociales, R.string.tab_contactanos, tab_contactanos);

        tabHost.setCurrentTab(tabIndex);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                try {
                    // The graph draws only while its own tab is visible.
                    GraficadorView.dibujar = tabId.equals(tab_globos);

                    if (GraficoComparacion_Activity.grafico != null){
                        GraficoComparacion_Activity.grafico.redibujar();
                    }

                    // `MensajeActivity` stays alive across tab switches, so its content is
                    // refreshed each time its tab becomes current.
                    if (MensajeActivity.ma != null && tabId.equals(tab_premios)) {
                        MensajeActivity.ma.cargarContenido();
                    }


                } catch (Exception e) {
                    Log.println(Log.ASSERT, "Error onTabChanged", e.toString());
                }
            }
        });

        // The listener was registered after `setCurrentTab`, so it never ran for the starting tab;
        // the drawing flag is set here by hand.
        GraficadorView.dibujar = (tabHost.getCurrentTab() == 2);

    }

    /**
     * `tag` is the id later passed to `onTabChanged`, which compares it with the `tab_*`
     * constants.
     */
    private void setupTab(final Class<?> cls, int resource, int texto, String tag) {
        View tabview = createTabView(tabHost.getContext(), resource, texto);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new Intent(this, cls));
        tabHost.addTab(tabSpec);
    }

    private static View createTabView(final Context context, int resource, int texto) {

        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        ImageView img_tab = view.findViewById(R.id.img_tab);
        img_tab.setImageResource(resource);
        TextView txt_tab = view.findViewById(R.id.txt_tab);
        txt_tab.setText(texto);

        return view;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grafico, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retorno;

        try {
            switch (item.getItemId()) {

                case R.id.menu_recargar:

                    // The reload item counts as handled even when the graph activity does not
                    // exist yet.
                    if(GraficoComparacion_Activity.THIS != null)
                        GraficoComparacion_Activity.THIS.recargar();

                    retorno = true;
                    break;
                default:
                    retorno = super.onOptionsItemSelected(item);
                    break;
            }
        }catch (Exception e){
            retorno = super.onOptionsItemSelected(item);
        }

        return retorno;
    }
}
