/*
 * Stores message records in one SQLite table named mensajes and reads them back as MensajeDef
 * objects. Every public method is synchronized on the helper, opens the database with
 * getWritableDatabase, runs one statement and closes it again. Any exception is logged at ASSERT
 * level and swallowed, so callers get a default instead (null, a blank object, a partial or empty
 * list, or false). addMensaje first asks existeMensaje for a matching row and, either way, writes
 * the row id back into the object it was given. The column order set in onCreate fixes the cursor
 * indices 0 to 8 that every reader uses.
 */
package cl.MVZ.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cl.MVZ.defs.MensajeDef;

import java.util.ArrayList;

public class SQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops the table and every
     * stored message.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "movizzon";

    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Método llamado cuando se crea la base de datos por primera vez
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The readers go by column position, not by name: id_mensaje is 0, titulo 1 and so on up
        // to leido at 8, so a new column must go at the end or every setter call below must shift.
        String tabla_mensajes = "CREATE TABLE mensajes ( " +
                "id_mensaje INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "titulo TEXT, " +
                "texto TEXT, " +
                "codigo TEXT, " +
                "imagen TEXT, " +
                "cine TEXT, " +
                "nota TEXT, " +
                "fecha TEXT, " +
                "leido INTEGER)";
        db.execSQL(tabla_mensajes);
    }

    // Si se actualiza la version, se llama este método y se borran todas las tablas
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // No data is migrated; the table is dropped and then created again empty.
        db.execSQL("DROP TABLE IF EXISTS mensajes");
        onCreate(db);
    }

    //Método para agregar el mensaje a la tabla. Si el mensaje ya existe, lo rellena con el id de la
    //DB y no lo vuelve a insertar
    public synchronized void addMensaje(MensajeDef mensaje) {
        try {
            // existeMensaje opens and closes the database on its own, before the insert below
            // opens it again; it has no lock of its own and runs under this method's lock.
            int id_si_existe = existeMensaje(mensaje);
            // AUTOINCREMENT ids start at 1, so 0 is free to mean that no row matched.
            if (id_si_existe > 0) {
                mensaje.setId_mensaje(id_si_existe);
                // The exception only serves to skip the insert. The catch below logs it, so a
                // duplicate call ends with the caller's object holding the id of the row that
                // already exists.
                throw new Exception("El mensaje ya existe: " + mensaje.getTitulo());
            }
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("titulo", mensaje.getTitulo());
            values.put("texto", mensaje.getTexto());
            values.put("codigo", mensaje.getCodigo());
            values.put("imagen", mensaje.getImagen());
            values.put("cine", mensaje.getCine());
            values.put("nota", mensaje.getNota());
            values.put("fecha", mensaje.getFecha());
            values.put("leido", mensaje.getLeido());
            // The row id that insert returns is not read; the id comes from the query that
            // follows.
            db.insert("mensajes", null, values);
            //Actualiza el id_mensaje con el id en la DB
            String query = "SELECT MAX(id_mensaje) FROM mensajes";
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                mensaje.setId_mensaje(cursor.getInt(0));
            }
            cursor.close();
            db.close();
        }
        catch (Exception e) {
            Log.println(Log.ASSERT, "bd, addMensaje()", e.getMessage());
        }
    }

    //Método para leer los mensajes
    public synchronized MensajeDef readMensaje(int id_msj) {
        // Stays null when no row has this id or the query fails.
        MensajeDef mensaje = null;
        try {
            String query = "SELECT * FROM mensajes WHERE id_mensaje=" + id_msj;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                mensaje = new MensajeDef();
                mensaje.setId_mensaje(cursor.getInt(0));
                mensaje.setTitulo(cursor.getString(1));
                mensaje.setTexto(cursor.getString(2));
                mensaje.setCodigo(cursor.getString(3));
                mensaje.setImagen(cursor.getString(4));
                mensaje.setCine(cursor.getString(5));
                mensaje.setNota(cursor.getString(6));
                mensaje.setFecha(cursor.getString(7));
                mensaje.setLeido(cursor.getInt(8));
            }
            cursor.close();
            db.close();
        }
        catch(Exception e) {
            Log.println(Log.ASSERT, "bd, readMensaje()", e.getMessage());
        }
        return mensaje;
    }

    //Método para leer el último mensaje ingresado
    public synchronized MensajeDef readLastMensaje() {
        // Unlike readMensaje, this returns a blank MensajeDef rather than null when the table is
        // empty or the query fails.
        MensajeDef mensaje = new MensajeDef();
        try {
            String query = "SELECT * FROM mensajes ORDER BY id_mensaje DESC LIMIT 1";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                mensaje = new MensajeDef();
                mensaje.setId_mensaje(cursor.getInt(0));
                mensaje.setTitulo(cursor.getString(1));
                mensaje.setTexto(cursor.getString(2));
                mensaje.setCodigo(cursor.getString(3));
                mensaje.setImagen(cursor.getString(4));
                mensaje.setCine(cursor.getString(5));
                mensaje.setNota(cursor.getString(6));
                mensaje.setFecha(cursor.getString(7));
                mensaje.setLeido(cursor.getInt(8));
            }
            cursor.close();
            db.close();
        }
        catch(Exception e) {
            Log.println(Log.ASSERT, "bd, readLastMensaje()", e.getMessage());
        }
        return mensaje;
    }

    //Método para marcar un mensaje como leido
    public synchronized void marcarMensajeLeido(int id_mensaje) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Sets leido to 1. If no row has this id, nothing changes and no error is raised.
            String query = "UPDATE mensajes SET leido=1 WHERE id_mensaje="+id_mensaje;
            db.execSQL(query);
            db.close();
        }
        catch (Exception e){
            Log.println(Log.ASSERT, "bd, marcarMensajeLeido()", e.getMessage());
        }
    }

    //Método privado para verificar la existencia del mensaje en la tabla
    private int existeMensaje(MensajeDef m) {
        // 0 means no match, because real ids start at 1.
        int id_mensaje = 0;
        try {
            // Only five columns are compared, so two messages that differ only in imagen or nota
            // count as the same message.
            String query = "SELECT id_mensaje FROM mensajes WHERE codigo=? AND fecha=? AND texto=? AND cine=? AND titulo=?";
            // String.valueOf turns a null value into the four letters "null", so a null field is
            // bound as that text and not as SQL NULL.
            String[] args = {
                    String.valueOf(m.getCodigo()),
                    String.valueOf(m.getFecha()),
                    String.valueOf(m.getTexto()),
                    String.valueOf(m.getCine()),
                    String.valueOf(m.getTitulo())};
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                id_mensaje = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }
        catch(Exception e) {
            Log.println(Log.ASSERT, "bd, existeMensaje()", e.getMessage());
            // Set back to 0 so that a failure partway through never reports a match.
            id_mensaje = 0;
        }
        return id_mensaje;
    }

    //Método para saber si existe un id_mensaje en la tabla
    public synchronized boolean existeIdMensaje(int id_msj) {
        int id = 0;
        try {
            String query = "SELECT id_mensaje FROM mensajes WHERE id_mensaje=" + id_msj;
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        }
        catch(Exception e) {
            Log.println(Log.ASSERT, "bd, existeIdMensaje()", e.getMessage());
            id = 0;
        }
        // The id is 0 when nothing was found or an error occurred, so true means a positive id was
        // read.
        return id > 0;
    }

    //Método para leer todos los mensajes
    public synchronized ArrayList<MensajeDef> readAllMensajes() {
        // If an error occurs partway through, the rows read before it stay in the list.
        ArrayList<MensajeDef> mensajes = new ArrayList<>();
        try {
            String query = "SELECT * FROM mensajes";
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);
            // moveToFirst is false on an empty table, so the do-while body never runs on a row
            // that is not there.
            if (cursor.moveToFirst()) {
                do {
                    MensajeDef mensaje = new MensajeDef();
                    mensaje.setId_mensaje(cursor.getInt(0));
                    mensaje.setTitulo(cursor.getString(1));
                    mensaje.setTexto(cursor.getString(2));
                    mensaje.setCodigo(cursor.getString(3));
                    mensaje.setImagen(cursor.getString(4));
                    mensaje.setCine(cursor.getString(5));
                    mensaje.setNota(cursor.getString(6));
                    mensaje.setFecha(cursor.getString(7));
                    mensaje.setLeido(cursor.getInt(8));
                    mensajes.add(mensaje);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
        }
        catch(Exception e) {
            Log.println(Log.ASSERT, "bd, readAllMensajes()", e.getMessage());
        }
        return mensajes;
    }

    //Método para borrar un mensaje
    public synchronized void borrarMensaje(int id_mensaje) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deleting an id that is not in the table changes nothing and raises no error.
            String query = "DELETE FROM mensajes WHERE id_mensaje="+id_mensaje;
            db.execSQL(query);
            db.close();
        }
        catch (Exception e){
            Log.println(Log.ASSERT, "bd, borrarMensaje()", e.getMessage());
        }
    }

}
