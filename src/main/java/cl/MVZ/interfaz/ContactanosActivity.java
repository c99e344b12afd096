/*
 * Screen that only inflates the contactanos layout and has no behaviour of its own.
 */
package cl.MVZ.interfaz;

import android.app.Activity;
import android.os.Bundle;

import cl.MVZ.R;

public class ContactanosActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactanos);
    }

}
