/*
 * Serializable holder for a field's name, id and value, each defaulting to "" and written only
 * through setters.
 */
package cl.MVZ.defs;

import java.io.Serializable;

public class CampoDef implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = "";
	private String id = "";
	private String value = "";

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
