/*
 * Shows one stored message on the tab at index 1: its text, note, code, cinema name and an
 * optional cinema image. `cargarContenido` first clears every view with `vaciar`, then picks a
 * message from the SQLite helper, marks it read and fills the views. The image comes from a
 * private "imagenes" folder when a copy is there; otherwise `CargaImagen` downloads it in the
 * background, shows it and saves it to that folder for later opens. The static `ma` lets the tab
 * host call `cargarContenido` again whenever this tab is selected.
 */
package cl.MVZ.interfaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import cl.MVZ.Config;
import cl.MVZ.R;
import cl.MVZ.defs.MensajeDef;
import cl.MVZ.utils.SQLiteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class MensajeActivity extends Activity {

    /**
     * Holds the live instance so that `MenuPrincipalActivity` can reload the content when the user
     * returns to this tab; it is set in `onCreate`.
     */
    @SuppressLint("StaticFieldLeak")
    public static MensajeActivity ma;
    private TextView txtMensajeEmergente;
    private TextView txtCine;
    private TextView txt_nota;
    private TextView txt_codigo;
    private ImageView imagen_cine;
    private ImageView ima_title;
    private TextView txt_msj_vacio;

    /**
     * Placeholder text shown in `txt_msj_vacio` while no message fills the screen; `vaciar` puts
     * it back each time.
     */
    private String mensaje_predefinido;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ma = this;

        setContentView(R.layout.mensaje);
        Typeface typeface_light = Typeface.createFromAsset(getAssets(), "fonts/Neris-Light.otf");
        Typeface typeface_semibold = Typeface.createFromAsset(getAssets(), "fonts/Neris-SemiBold.otf");
        txtMensajeEmergente = findViewById(R.id.txtMensajeEmergente);
        txt_nota = findViewById(R.id.txt_nota);
        txt_codigo = findViewById(R.id.txt_codigo);
        txtCine = findViewById(R.id.txtCine);
        imagen_cine = findViewById(R.id.imagen_cine);
        ima_title = findViewById(R.id.img_msj_title);
        txt_msj_vacio = findViewById(R.id.txt_msj_vacio);


        txt_codigo.setTypeface(typeface_semibold);
        txtCine.setTypeface(typeface_semibold);
        txt_nota.setTypeface(typeface_light);
        txtMensajeEmergente.setTypeface(typeface_light);
        txt_msj_vacio.setTypeface(typeface_semibold);

        mensaje_predefinido = getResources().getString(R.string.mensajes_predefinido);

        // This activity is created as tab content, so it loads data only if its own tab (index 1)
        // is showing; otherwise the tab-change listener loads it later. If `tabHost` is not ready
        // or loading throws, the error is logged and the views are cleared, and a failure while
        // clearing is ignored.
        try {

            //si el tab actual no es el de mensajes se vacia,
            //sino se carga el contenido.
            if (MenuPrincipalActivity.tabHost.getCurrentTab() != 1) {
                vaciar();
            } else {
                cargarContenido();
            }

        } catch (Exception e) {
            Log.println(Log.ASSERT, "error mensaje emergente", e.toString());
            try {
                vaciar();
            } catch (Exception e2) {
            }
        }

    }

    public void cargarContenido() {
        try {

            // Clearing first means a blank field in the new message never shows text left over
            // from the previous one.
            vaciar();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SQLiteHelper db = new SQLiteHelper(this);

            // Message id kept under this preference key; 0 when it was never stored.
            int id_mensaje = sp.getInt("ID MENSAJE_EMERGENTE", 0);
            MensajeDef mensaje;

            // A stored id is used only if it is positive and still in the database. For example,
            // an id of 0, or one whose row is gone, falls through to the latest message.
            if (id_mensaje > 0 && db.existeIdMensaje(id_mensaje)) {
                db.marcarMensajeLeido(id_mensaje);
                mensaje = db.readMensaje(id_mensaje);
            } else {
                // The fallback message's own id decides below whether anything is shown.
                mensaje = db.readLastMensaje();
                id_mensaje = mensaje.getId_mensaje();
                db.marcarMensajeLeido(id_mensaje);
            }

            // A non-positive id means no usable message, so the placeholder set by `vaciar` stays.
            if (id_mensaje <= 0) {
                vaciar();
            } else {
                txtMensajeEmergente.setText(mensaje.getTexto());
                txt_nota.setText(mensaje.getNota());
                txt_codigo.setText(mensaje.getCodigo());
                txtCine.setText(mensaje.getCine());

                // The ticket icon appears only when the message carries a non-blank code.
                if (!mensaje.getCodigo().trim().equals("")) {
                    ima_title.setImageResource(R.drawable.icono_boletos);
                } else {
                    ima_title.setImageBitmap(null);
                }

                // A blank image name leaves the image cleared by `vaciar`; only a non-blank name
                // tries to load a picture.
                if (mensaje.getImagen() != null) {
                    if (!mensaje.getImagen().trim().equals("")) {
                        abrirImagen(mensaje.getImagen());
                    }
                } else {
                    imagen_cine.setImageBitmap(null);
                }

                // The placeholder is removed only if at least one of the four text fields is
                // non-blank; a message with all of them blank still shows `mensaje_predefinido`.
                if (!mensaje.getTexto().trim().equals("") ||
                        !mensaje.getNota().trim().equals("") ||
                        !mensaje.getCodigo().trim().equals("") ||
                        !mensaje.getCine().trim().equals("")) {
                    txt_msj_vacio.setText("");
                }

            }
        } catch (Exception e) {
            Log.println(Log.ASSERT, "error mensaje emergente", e.toString());
        }
    }

    public void vaciar() {
        txtMensajeEmergente.setText("");
        txt_nota.setText("");
        txt_codigo.setText("");
        txtCine.setText("");
        imagen_cine.setImageBitmap(null);
        ima_title.setImageBitmap(null);
        txt_msj_vacio.setText(mensaje_predefinido);
    }

    /**
     * Runs on the `CargaImagen` worker thread. It returns null when the connection throws an
     * IOException or when the stream does not decode to a bitmap.
     */
    private Bitmap descargarImagen(String imageHttpAddress) {

        Log.println(Log.ASSERT, "Descargando imagen...", imageHttpAddress);

        URL imageUrl ;
        Bitmap imagen = null;
        try {
            imageUrl = new URL(imageHttpAddress);
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.connect();
            imagen = BitmapFactory.decodeStream(conn.getInputStream());
            conn.disconnect();
        } catch (IOException ex) {
            Log.println(Log.ASSERT, "descargarImagen()", ex.getMessage());
        }

        return imagen;
    }

    /**
     * Writes the bitmap as `nombre` into the private "imagenes" folder so that `abrirImagen` finds
     * it next time. A null bitmap, or a name that leads outside the folder, writes nothing.
     */
    private void guardarImagen(Context context, String nombre, Bitmap imagen) {

        if (imagen != null) {
            try {
                File dirImages;
                File myPath;
                FileOutputStream fos;

                dirImages = new ContextWrapper(context).getDir("imagenes", Context.MODE_PRIVATE);
                myPath = new File(dirImages, nombre);
                if (!estaEnDirectorio(dirImages, myPath)) {
                    return;
                }
                fos = new FileOutputStream(myPath);
                // PNG is lossless, so the quality value 10 has no effect on the output.
                imagen.compress(Bitmap.CompressFormat.PNG, 10, fos);
                fos.flush();
                fos.close();

            } catch (IOException ex) {
                Log.println(Log.ASSERT, "guardarImagen()", ex.getMessage());
            }
        }
    }

    /**
     * Tries the local copy first and falls back to a background download. The same
     * folder-containment check as in `guardarImagen` runs before any file is read.
     */
    private void abrirImagen(String imagen) {
        File dirImages = new ContextWrapper(getApplicationContext()).getDir("imagenes", Context.MODE_PRIVATE);

        File path_imagen = new File(dirImages, imagen);

        try {
            if (!estaEnDirectorio(dirImages, path_imagen)) {
                return;
            }
            if (path_imagen.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(path_imagen.getAbsolutePath(), options);

                imagen_cine.setImageBitmap(bitmap);

                // A decoded image stands in for the cinema name, so the name is hidden only when
                // decoding worked.
                if (bitmap != null) {
                    txtCine.setText("");
                }

            } else {
                // The download finishes after this method returns; `onPostExecute` then shows the
                // image and saves it.
                new CargaImagen().execute(imagen);
            }
        } catch (Exception ex) {
            Log.println(Log.ASSERT, "Error al abrir imagen", ex.getMessage());
        }
    }

    /**
     * Compares canonical paths, so `..` segments and links are resolved first. For example, folder
     * `/data/app_imagenes` and name `../x.png` give `/data/x.png`, which does not start with
     * `/data/app_imagenes/` and returns false. The trailing separator also rejects a sibling such
     * as `app_imagenes2`.
     */
    private static boolean estaEnDirectorio(File directorio, File archivo) throws IOException {
        String base = directorio.getCanonicalPath() + File.separator;
        return archivo.getCanonicalPath().startsWith(base);
    }

    private class CargaImagen extends AsyncTask<String, Void, Bitmap> {
        /**
         * Carries the file name from `doInBackground` to `onPostExecute`, where it becomes the
         * saved file's name.
         */
        private String archivo = "";

        @Override
        protected Bitmap doInBackground(String... params) {

            archivo = params[0];

            Bitmap bitmap = null;
            try {
                URL url = new URL(Config.url_servidor + "cines/" + archivo);
                // The multi-argument URI constructor percent-encodes characters that are illegal
                // in a URL, and `toASCIIString` also encodes non-ASCII ones. For example, a file
                // `mi cine.png` is requested as `mi%20cine.png`.
                URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());

                bitmap = descargarImagen(uri.toASCIIString());
            } catch (Exception ex) {
                Log.println(Log.ASSERT, "CargaImagen", "" + ex.getMessage());
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // A failed download changes nothing on screen and saves no file.
            if (result != null) {
                try {
                    imagen_cine.setImageBitmap(result);
                    txtCine.setText("");
                } catch (Exception e) {
                    Log.println(Log.ASSERT, "CargaImagen", e.getMessage());
                }
                guardarImagen(getApplicationContext(), archivo, result);
            }
        }
    }
}
