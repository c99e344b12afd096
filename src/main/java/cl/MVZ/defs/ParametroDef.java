/*
 * Holds one name/value pair from a Parametro element. Both start empty, and MonitorDef fills them
 * from the nombre and valor children.
 */
package cl.MVZ.defs;

import java.io.Serializable;

public class ParametroDef implements Serializable {
	
	private static final long serialVersionUID = 5086052989119572394L;
	
	private String sNombre = "";
	private String sValor  = "";
	
	public void setNombre(String nombre) {
		this.sNombre = nombre;
	}
	
	public String getNombre() {
		return this.sNombre;
	}
	
	public void setValor(String valor) {
		this.sValor = valor;
	}
	
	public String getValor() {
		return this.sValor;
	}
}
