package cl.MVZ.defs;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds one step of a test: its request settings, its parameters and its ordered list of actions,
 * which MonitorDef.parsePasoDef fills from a Paso element. Steps compare by their Orden value, so
 * a list of them can be sorted into run order.
 */
public class PasoDef implements Serializable, Comparable<PasoDef> {

	private static final long serialVersionUID = -6708484289280506732L;
	
	private int ancho_pagina = 0;
	private String userAgent = "";
	
	private String js_timeout = "";
	/**
	 * Filled from js_timeout_tiempo; the parser keeps it as a long.
	 */
	private long js_timeout_time = 0;
	private int espera_Carga_js = 0;
	
	private int id_paso = 0;
	private String sName = "";
	private int iOrden = 0;
	private String sMetodo = "";
	private String sUrl = "";
	private boolean captura_parcial = false;
	
	/**
	 * Single-action slot, kept separate from arrActionDef. MonitorDef's parser fills only the
	 * list.
	 */
	private ActionDef action = null;
	private ArrayList<ActionDef> arrActionDef = new ArrayList<ActionDef>();
	private ArrayList<ParametroDef> arrParametroDef = new ArrayList<ParametroDef>();
	
	public void setIdPaso(int paso) {
		this.id_paso = paso;
	}
	
	public int getIdPaso() { 
		return id_paso; 
	}
	
	public void setPasoName(String name) {
		this.sName = name;
	}
	
	public String getPasoName() { 
		return sName; 
	}
	
	public void setOrden(int orden) {
		this.iOrden = orden;
	}
	
	public int getOrden() { 
		return iOrden; 
	}
	
	public void setMetodo(String metodo) {
		this.sMetodo = metodo;
	}
	
	public String getMetodo() { 
		return sMetodo; 
	}
	
	public void setUrl(String url) {
		this.sUrl = url;
	}
	
	public String getUrl() { 
		return sUrl; 
	}
	
	public void setAncho_pagina(int ancho_pagina) {
		this.ancho_pagina = ancho_pagina;
	}

	public int getAncho_pagina() {
		return ancho_pagina;
	}
	
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserAgent() {
		return this.userAgent;
	}
	
	public void setJs_timeout(String js_timeout) {
		this.js_timeout = js_timeout;
	}

	public String getJs_timeout() {
		return this.js_timeout;
	}
	
	public void setJs_timeout_time(long js_timeout_time) {
		this.js_timeout_time = js_timeout_time;
	}

	public long getJs_timeout_time() {
		return this.js_timeout_time;
	}
	
	public void setEspera_Carga_js(int espera_Carga_js) {
		this.espera_Carga_js = espera_Carga_js;
	}

	public int getEspera_Carga_js() {
		return this.espera_Carga_js;
	}
	
	/**
	 * Only 1 gives true; any other number gives false.
	 */
	public void setCapturaParcial(int captura) {
		this.captura_parcial = captura == 1 ? true : false;
	}
	
	public boolean getCapturaParcial() { 
		return captura_parcial; 
	}
	
	public void setAction(ActionDef action) {
		this.action = action;
	}
	
	public ActionDef getAction() { 
		return this.action; 
	}
	
	public void setArrAction(ArrayList<ActionDef> actions) {
		this.arrActionDef = actions;
	}
	
	/**
	 * Returns the live list, which the parser appends to and then sorts in place.
	 */
	public ArrayList<ActionDef> getArrAction() { 
		return this.arrActionDef; 
	}
	
	public void setArrParametros(ArrayList<ParametroDef> parametros) {
		this.arrParametroDef = parametros;
	}
	
	public ArrayList<ParametroDef> getArrParametros() { 
		return this.arrParametroDef; 
	}

    /**
     * Compara PasoDef en función al atributo 'iOrden'
     */
    @Override
    public int compareTo(@NonNull PasoDef paso) {
        // A negative result puts this step first. For example, order 3 against order 5 gives -2,
        // so the step with order 3 sorts ahead.
        return this.getOrden() - paso.getOrden();
    }
}
