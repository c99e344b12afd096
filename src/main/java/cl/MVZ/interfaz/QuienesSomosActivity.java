/*
 * Shows an information screen in a custom light font, plus a checkbox that switches background
 * monitoring on and off. The choice is stored as the boolean preference "monitoreos_activos",
 * which defaults to true. Checking it sets the repetition through `InitServiceOnBoot` and starts
 * `ServicioRepeticion`; unchecking it calls `DummyCloseServicioRepeticionActivity.close`.
 */
package cl.MVZ.interfaz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cl.MVZ.R;
import cl.MVZ.service.ServicioRepeticion;
import cl.MVZ.utils.DummyCloseServicioRepeticionActivity;
import cl.MVZ.utils.InitServiceOnBoot;
import cl.MVZ.utils.Utils;

public class QuienesSomosActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quienes_somos);

        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonts/Neris-Light.otf");

        TextView txtQuienesSomos = this.findViewById(R.id.txt_qs_quienes_somos);
        TextView txtInfo1 = this.findViewById(R.id.txt_qs_info1);
        TextView txtInfo2 = this.findViewById(R.id.txt_qs_info2);
        TextView txtInfo3 = this.findViewById(R.id.txt_qs_info3);

        final CheckBox cb_activar_monitoreos = findViewById(R.id.cb_activar_monitoreos);

        txtQuienesSomos.setTypeface(typeface);
        txtInfo1.setTypeface(typeface);
        txtInfo2.setTypeface(typeface);
        txtInfo3.setTypeface(typeface);

        // The stored state is applied before the listener is attached, so opening the screen never
        // starts or stops the service by itself.
        cb_activar_monitoreos.setChecked(Utils.leerBoolean("monitoreos_activos", true, this));

        cb_activar_monitoreos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean activar) {

                // The choice is saved before the service is changed, so the stored preference
                // follows the checkbox even if starting or closing fails.
                Utils.guardarBoolean("monitoreos_activos", activar, QuienesSomosActivity.this);

                if(activar){
                    InitServiceOnBoot.fijarRepeticion(QuienesSomosActivity.this, false);
                    Utils.log("Iniciando ServicioRepeticion....");
                    Intent service_repeticion = new Intent(QuienesSomosActivity.this, ServicioRepeticion.class);
                    startService(service_repeticion);
                } else{
                    DummyCloseServicioRepeticionActivity.close(QuienesSomosActivity.this);
                }

            }
        });

    }

}
