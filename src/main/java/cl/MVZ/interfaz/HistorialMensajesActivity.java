/*
 * Lists the messages stored in SQLite, in the reverse of the order readAllMensajes returns them. A
 * long press on a message with a positive id asks for confirmation, and a yes deletes it from the
 * database and from the adapter's list. A tap commits its id to default shared preferences under
 * "ID MENSAJE_EMERGENTE", switches MenuPrincipalActivity's tab host to tab 1 and paints the row as
 * read. The empty-list text is matched to the list size on load and after each delete.
 */
package cl.MVZ.interfaz;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cl.MVZ.R;
import cl.MVZ.defs.MensajeDef;
import cl.MVZ.utils.SQLiteHelper;
import cl.MVZ.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HistorialMensajesActivity extends Activity{
	
	private Typeface typeface;

	private ListView lista_mensajes;
	/**
	 * Set by the long-click handler and read by both dialog buttons, so the dialog acts on the
	 * last message long-pressed.
	 */
	private MensajeDef mensaje_borrar = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historial_mensajes);
		typeface=Typeface.createFromAsset(getAssets(),"fonts/Neris-Light.otf");
		
		lista_mensajes = findViewById(R.id.lista_mensajes);
		final TextView txt_no_hay_mensajes = findViewById(R.id.txt_no_hay_mensajes);
		final SQLiteHelper db = new SQLiteHelper(this);
		ArrayList<MensajeDef> mensajes = db.readAllMensajes();
		Collections.reverse(mensajes);
		final ItemMensajeAdapter adapter = new ItemMensajeAdapter( this, mensajes);    	
		// With no messages no adapter is attached; the list stays empty and the click handlers
		// have nothing to fire on.
		if(mensajes.size()>0){
			lista_mensajes.setAdapter(adapter);
			txt_no_hay_mensajes.setVisibility(TextView.INVISIBLE);
		}else{
			txt_no_hay_mensajes.setVisibility(TextView.VISIBLE);
		}
		// One builder serves every long press; each show() creates a new dialog from it.
		final AlertDialog.Builder dialogo = new AlertDialog.Builder(HistorialMensajesActivity.this);
		dialogo.setTitle("Eliminar");
		dialogo.setMessage("¿Seguro que desea eliminar este mensaje?");
		dialogo.setCancelable(true);
		dialogo.setPositiveButton("Si", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {
					// The database row goes first, then the same object is removed from the
					// adapter's list, which works because getItem returned that very object.
					db.borrarMensaje(mensaje_borrar.getId_mensaje());
					adapter.items.remove(mensaje_borrar);
					HistorialMensajesActivity.this.lista_mensajes.clearChoices();
					adapter.notifyDataSetChanged();
					lista_mensajes.invalidate();
					if(adapter.items.size()>0){
						txt_no_hay_mensajes.setVisibility(TextView.INVISIBLE);
					}else{
						txt_no_hay_mensajes.setVisibility(TextView.VISIBLE);
					}
					Utils.log("Mensaje Borrado ID:"+mensaje_borrar.getId_mensaje()+" MENSAJE:"+mensaje_borrar.getTitulo()+" "+mensaje_borrar.getTexto()+" - "+mensaje_borrar.getCine()+" "+mensaje_borrar.getCodigo());
				    }
		});
		
		dialogo.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo, int id) {
				Log.println(Log.ASSERT, "BORRANDO", "NO SE BORRO MENSAJE "+mensaje_borrar.getId_mensaje());
				}
		});
		
		
	lista_mensajes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
			try{
				mensaje_borrar = (MensajeDef) lista_mensajes.getAdapter().getItem(position);
				// Messages with an id of 0 or below cannot be deleted. Returning true consumes the
				// press either way, so no tap follows it.
				if(mensaje_borrar.getId_mensaje()>0){
					dialogo.show();
				}
			}catch(Exception err){
				Utils.error("Error onItemLongClick", err);
				}
			return true;
		}
	});
	
	lista_mensajes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@SuppressLint("CommitPrefEdits")
		@Override
		public void onItemClick(AdapterView parent, View view, int position,long id) {
			MensajeDef item = (MensajeDef) lista_mensajes.getAdapter().getItem(position);
        	
			// The id is written synchronously with commit() before the tab switch.
			SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
			spe.putInt("ID MENSAJE_EMERGENTE", item.getId_mensaje());
			spe.commit();
			try{
				// Only this row view is repainted as read; the item's leido value is untouched
				// here, so a later getView redraws the row from that stored value.
				MenuPrincipalActivity.tabHost.setCurrentTab(1);
				((ImageView) view.findViewById(R.id.icono_mensaje)).setImageResource(R.drawable.icono_mensaje_leido);
				view.setBackgroundColor(getResources().getColor(R.color.mensajes_leidos));
				
			}catch(Exception err){
				Utils.error("Error onItemClick", err);
				}
			}
		});
	
	}//Termina on create
	
	
	/**
	 * Item ids are list positions, so they shift after a delete.
	 */
	private class ItemMensajeAdapter extends BaseAdapter {

		private Context context;
		private List<MensajeDef> items;

		ItemMensajeAdapter(Context context, List<MensajeDef> items) {
			this.context = context;
			this.items = items;
		}

		public int getCount() {return items.size();}
		public Object getItem(int position) {return items.get(position);}
		public long getItemId(int position) {return position;}

		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;		
			// Reciclar vistas existentes si es posible...
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.list_item, parent, false);
			}		
			// Rellenando la nueva vista...
			TextView tvmensaje = rowView.findViewById(R.id.txtMensaje);
			TextView tvfecha = rowView.findViewById(R.id.txtFecha);
			ImageView icono = rowView.findViewById(R.id.icono_mensaje);
			
			tvmensaje.setTypeface(typeface);
			tvfecha.setTypeface(typeface);
			
			MensajeDef item = items.get(position);
			
			tvmensaje.setText(item.getTitulo());
			tvfecha.setText(item.getFecha());
			// A leido of 1 means read and any other value means unread. Icon and background are
			// set on every call because recycled rows would otherwise keep the previous row's
			// look.
			if(item.getLeido()==1){
				icono.setImageResource(R.drawable.icono_mensaje_leido);
			}else{
				icono.setImageResource(R.drawable.icono_mensaje_sinleer);
			}
			if(item.getLeido()==1){
				rowView.setBackgroundColor(getResources().getColor(R.color.mensajes_leidos));
			}else{
				rowView.setBackgroundColor(getResources().getColor(R.color.mensajes_no_leidos));
			}
			
			return rowView;	
		}	
	}
}
