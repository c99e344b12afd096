/*
 * Serializable definition of one action, with its fields set through setters and ordered by orden.
 * compareTo sorts a list in ascending orden. Of all the fields, only orden has a getter in this
 * class.
 */
package cl.MVZ.defs;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

public class ActionDef implements Serializable, Comparable<ActionDef> {

	private static final long serialVersionUID = 1L;

	private int id = 0;
	private String name = "";
	private String type = "";
	private int orden = 0;
	private boolean permitir_popups = false;
	private int porcentajeDeCarga = 0;
	private int idDataSet = 0;
	private String jsAction = "";
	/**
	 * Starts as an empty list. setCampos stores the given list reference in its place.
	 */
	private ArrayList<CampoDef> campos = new ArrayList<CampoDef>();

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setOrden(int orden) {
		this.orden = orden;
	}

	public int getOrden() {
		return orden;
	}

	public void setPermitir_popups(boolean permitir_popups) {
		this.permitir_popups = permitir_popups;
	}

	public void setPorcentajeDeCarga(int porcentajeDeCarga) {
		this.porcentajeDeCarga = porcentajeDeCarga;
	}

	public void setIdDataSet(int idDataSet) {
		this.idDataSet = idDataSet;
	}

	public void setJsAction(String jsAction) {
		this.jsAction = jsAction;
	}

	public void setCampos(ArrayList<CampoDef> campos) {
		this.campos = campos;
	}

	/**
	 * Compara ActionDef en función al atributo 'orden'
	 */
	@Override
	public int compareTo(@NonNull ActionDef action) {
		// Returns a negative number when this orden is lower. For example, 2 against 5 gives -3,
		// so the action with orden 2 sorts first.
		return this.getOrden() - action.getOrden();
	}
}
