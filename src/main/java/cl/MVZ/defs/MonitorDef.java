/*
 * Parses an XML definition of monitoring tests into one shared instance. The root element's
 * attributes become campaign-wide settings, each Test element becomes a TestDef, and each Paso
 * inside it becomes a PasoDef with its parameters and actions. Callers go through getMonitoreoDef,
 * which stores the XML in a static field and runs loadDefinitions on the shared instance;
 * isDefLoaded then tells whether that parse ended without an exception. setTimeout also writes two
 * derived limits into Config. clearDefs drops the shared reference, so the next getMonitoreoDef
 * starts from a new instance.
 */
package cl.MVZ.defs;

import cl.MVZ.Config;
import cl.MVZ.utils.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * @brief Clase para obtener desde un xml los pasos a seguir.
 */
public class MonitorDef {
	
	/**
	 * Shared instance. It is created lazily in getMonitoreoDef and reset to null by clearDefs.
	 */
	private static MonitorDef mDef = null;
	/**
	 * XML text from the most recent getMonitoreoDef call; loadDefinitions reads it from here
	 * rather than taking a parameter.
	 */
	private static String xmlData = "";

	/**
	 * Receives one TestDef per Test element; loadDefinitions appends to this list.
	 */
	private ArrayList<TestDef> arrTestDef = new ArrayList<TestDef>();
	private String grupo = "";
	private int id_campaign = 0;
	private boolean captura = false;
	private boolean geoloc = false;
	private String srvVersion = "";
	/**
	 * Stays 5000 unless a timeout attribute is parsed; only setTimeout updates the Config limits
	 * derived from it.
	 */
	private int timeout = 5000;
	private String msgEmergente = "";
	private boolean autoUpdate = true;
	/**
	 * Set to true only after every attribute, Test and Paso has been parsed; any exception during
	 * the load leaves it false.
	 */
	private boolean defLoaded = false;
	
	public ArrayList<TestDef> getArrTests() {
		return arrTestDef;
	}
	
	/**
	 * @brief Indica si las definiciones se cargaron desde el xml.
	 * @return Si tuvo éxito parseando definiciones.
	 */
	public boolean isDefLoaded() {
		return defLoaded;
	}

	public void setGrupo(String grupo) {
		this.grupo = grupo;
	}

	public String getGrupo() {
		return grupo;
	}

	public void setIdCampaign(int camp) {
		this.id_campaign = camp;
	}
	
	public int getIdCampaign() {
		return id_campaign;
	}

	public void setCaptura(int captura) {
		// Only the value 1 gives true; 0, 2 or negative values give false. setGeoLoc and
		// setAutoUpdate follow the same rule.
		this.captura = captura == 1 ? true : false;
	}
	
	public boolean getCaptura() {
		return captura;
	}
	
	public void setGeoLoc(int geoloc) {
		this.geoloc = geoloc == 1 ? true : false;
	}
	
	public boolean getGeoLoc() {
		return geoloc;
	}
	
	public void setTimeout (int to) {
		this.timeout = to;
		// Clamps the value to 60000..600000, then adds 20000. For example, to=5000 gives 80000 and
		// to=900000 gives 620000.
		Config.timeout_Comprueba_actividad = Math.min(Math.max(60 * 1000, to), 600 * 1000) + 20 * 1000;
		// Uses the previous limit minus 10000, clamped to 20000..600000. From 80000 this gives
		// 70000; from 620000 it gives 600000, because of the upper bound.
		Config.timeout_javascript = Math.min(Math.max(20 * 1000, Config.timeout_Comprueba_actividad - 10000), 600 * 1000);
		Utils.log("timeout_Comprueba_actividad: " + Config.timeout_Comprueba_actividad);
		Utils.log("timeout_javascript: " + Config.timeout_javascript);
	}

	public int getTimeout() {
		return timeout;
	}
	
	public void setSrvVersion(String version) {
		this.srvVersion = version;
	}
	
	public String getSrvVersion() {
		return srvVersion;
	}
	
	public void setMsgEmergente(String msg) {
		this.msgEmergente = msg;
	}
	
	public String getMsgEmergente() {
		return msgEmergente;
	}
	
	public void setAutoUpdate(int flag) {
		this.autoUpdate = flag == 1 ? true : false;
	}
	
	public boolean getAutoUpdate() {
		return autoUpdate;
	}

	
	/**
	 * @brief Obtener el singleton de esta clase.
	 * @param xml El documento que contiene las instrucciones a cumplir.
	 * @return Instancia al singleton.
	 */
	public static synchronized MonitorDef getMonitoreoDef(String xml) {
		// The method is synchronized, so creating the instance and loading it both happen under
		// the class lock and two callers cannot interleave parses.
		if (mDef == null) {
			mDef = new MonitorDef();
		}
		
		// The new XML replaces the stored one before the reload. The same instance is returned on
		// every call, and it has been re-parsed from this xml.
		xmlData = xml;
		mDef.loadDefinitions();
		
		return mDef;
	}
	
	/**
	 * @brief Parsear definiciones desde un xml.
	 */
	private void loadDefinitions() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Evita la resolución de entidades externas
			try {
				// If the parser rejects either feature, the catch below only logs, and parsing
				// continues with the factory's defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				Utils.log("Parser XML sin soporte para desactivar entidades externas");
			}
	    	DocumentBuilder builder = factory.newDocumentBuilder();

	    	InputSource is = new InputSource(new StringReader(xmlData));

	    	Document doc = builder.parse(is);
			Element e = doc.getDocumentElement();
			// Attributes are read from the document's first child node, which is the root element
			// when nothing precedes it in the XML.
			NamedNodeMap attrs = doc.getChildNodes().item(0).getAttributes();
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr attr = (Attr) attrs.item(i);
				String attrName  = attr.getName();
				String attrValue = attr.getValue();
								
				// An empty attribute becomes "0". Numeric attributes then parse to 0, and a blank
				// grupo or msg_emergente is stored as the text "0".
				if (attrValue.equalsIgnoreCase("") || attrValue.length() == 0) {
					attrValue = "0";
				}
				
				if (attrName.equals("grupo")) {
					Utils.log("Grupo [" + attrValue + "]");
					setGrupo(attrValue);
				}
				if (attrName.equals("id_campaign")) {
					Utils.log("Id Campaign [" + attrValue + "]");
					// A non-numeric value makes Integer.parseInt throw. The catch below then ends
					// the whole load with defLoaded false.
					setIdCampaign(Integer.parseInt(attrValue));
				}
				if (attrName.equals("timeout")) {
					Utils.log("Timeout [" + attrValue + "]");
					setTimeout(Integer.parseInt(attrValue));
				}
				if (attrName.equals("cap_pant")) {
					Utils.log("Captura [" + attrValue + "]");
					setCaptura(Integer.parseInt(attrValue));
				}
				if (attrName.equals("geoloc")) {
					Utils.log("Geolocalización [" + attrValue + "]");
					setGeoLoc(Integer.parseInt(attrValue));
				}
				if (attrName.equals("srvVersion")) {
					Utils.log("Server version [" + attrValue + "]");
					setSrvVersion(attrValue);
				}
				if (attrName.equals("msg_emergente")) {
					Utils.log("Mensage emergente [" + attrValue + "]");
					setMsgEmergente(attrValue);
				}
				if (attrName.equals("autoUpdate")) {
					Utils.log("Actualización automática [" + attrValue + "]");
					setAutoUpdate(Integer.parseInt(attrValue));
				}
			}
			
			// getElementsByTagName returns every descendant named Test in document order, not only
			// direct children of the root.
			NodeList nodes = e.getElementsByTagName("Test");
			for (int i = 0; i < nodes.getLength(); ++i) {
				arrTestDef.add(parseTestDef(nodes.item(i)));
			}

			defLoaded = true;
		} catch (Exception e) {
			// Catches parser setup errors, malformed XML and NumberFormatException from any of the
			// parseInt calls in this method and in the helpers it calls.
			Utils.error("MonitorDef.loadDefinitions", e);
			defLoaded = false;
    	}
	}

	/**
	 * @brief Parsear la definición de un test.
	 * @param node El "Test" desde el cual se extraen todos los "Paso"s.
	 * @return La definición del test.
	 */
	private TestDef parseTestDef(Node node) {
		TestDef testDef = new TestDef();
		
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String attrName  = attr.getName();
			String attrValue = attr.getValue();

			if (attrName.equals("name")) {
				Utils.log("Test [" + attrValue + "]");
				testDef.setTestName(attrValue);
			}
		}

		NodeList nodes = ((Element)node).getElementsByTagName("Paso");
		for (int i = 0; i < nodes.getLength(); ++i) {
			testDef.getDefArray().add(parsePasoDef(nodes.item(i)));
		}

		return testDef;
	}
	
	/**
	 * @brief Parsear uno a uno los "Paso"s del xml de definiciones.
	 * @param node El "Paso" correspondiente.
	 * @return PasoDef con las instrucciones a ejecutar.
	 */
	private PasoDef parsePasoDef(Node node) {
		PasoDef pasoDef = new PasoDef();
		
		NamedNodeMap attrs = node.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Attr attr = (Attr) attrs.item(i);
			String attrName  = attr.getName();
			String attrValue = attr.getValue();

			if (attrName.equals("name")) {
				Utils.log("Paso [" + attrValue + "]");
				pasoDef.setPasoName(attrValue);
			}
			if (attrName.equals("captura")) {
				Utils.log("Captura parcial [" + attrValue + "]");
				pasoDef.setCapturaParcial(Integer.parseInt(attrValue));
			}
			if (attrName.equals("id_paso")) {
				Utils.log("Id Paso [" + attrValue + "]");
				pasoDef.setIdPaso(Integer.parseInt(attrValue));
			}
			if (attrName.equals("UserAgent")) {
				Utils.log("UserAgent [" + attrValue + "]");
				pasoDef.setUserAgent(attrValue);
			}
			if (attrName.equals("AnchoPagina")) {
				Utils.log("AnchoPagina [" + attrValue + "]");
				pasoDef.setAncho_pagina(Integer.parseInt(attrValue));
			}
			if (attrName.equals("js_timeout")) {
				Utils.log("js_timeout [" + attrValue + "]");
				pasoDef.setJs_timeout(attrValue);
			}
			if (attrName.equals("js_timeout_tiempo")) {
				Utils.log("js_timeout_tiempo [" + attrValue + "]");
				// js_timeout_tiempo is parsed as a long, while the other numeric attributes are
				// parsed as ints.
				pasoDef.setJs_timeout_time(Long.parseLong(attrValue));
			}
			if (attrName.equals("js_timeout_espera")) {
				Utils.log("js_timeout_espera [" + attrValue + "]");
				pasoDef.setEspera_Carga_js(Integer.parseInt(attrValue));
			}
		}
		
		NodeList nodes = node.getChildNodes();
		for (int i = 0; i < nodes.getLength(); ++i) {
			Node paso = nodes.item(i);

			if (paso.getNodeName().equals("Orden")) {
				Utils.log("Orden [" + paso.getTextContent() + "]");
				// Surrounding whitespace in the Orden text makes parseInt throw, which aborts the
				// whole load in loadDefinitions.
				pasoDef.setOrden(Integer.parseInt(paso.getTextContent()));
			}

			if (paso.getNodeName().equals("Metodo")) {
				Utils.log("Metodo [" + paso.getTextContent() + "]");
				pasoDef.setMetodo(paso.getTextContent());
			}

			if (paso.getNodeName().equals("Url")) {
				Utils.log("Url [" + paso.getTextContent() + "]");
				// The DOM has already decoded one level of entities, so this removes a second one.
				// For example, XML text a=1&amp;amp;b=2 reaches here as a=1&amp;b=2 and is stored
				// as a=1&b=2.
				pasoDef.setUrl(paso.getTextContent().replaceAll("&amp;", "&"));
			}

			if (paso.getNodeName().equals("Parametro")) {
				Utils.log("Parametro");

				ParametroDef param = new ParametroDef();
				// Only direct nombre and valor children are read. If either appears more than
				// once, the last one wins; a missing one keeps ParametroDef's empty default.
				NodeList nombreValor = paso.getChildNodes();
				for (int j = 0; j < nombreValor.getLength(); ++j) {
					Node dato = nombreValor.item(j);
					if (dato.getNodeName().equals("nombre")) {
						Utils.log("nombre [" + dato.getTextContent() + "]");
						param.setNombre(dato.getTextContent());
					}
					if (dato.getNodeName().equals("valor")) {
						Utils.log("valor [" + dato.getTextContent() + "]");
						param.setValor(dato.getTextContent());
					}
				}

				pasoDef.getArrParametros().add(param);
			}
			
			if (paso.getNodeName().equals("Action")) {
				Utils.log("Action");

				ActionDef actionDef = new ActionDef();
				ArrayList<CampoDef> campos = new ArrayList<CampoDef>();
				
				NamedNodeMap attrsAction = paso.getAttributes();
				for (int k = 0; k < attrsAction.getLength(); k++) {
					Attr attr = (Attr) attrsAction.item(k);
					String attrName = attr.getName();
					String attrValue = attr.getValue();

					if (attrName.equals("name")) {
						Utils.log("Action name [" + attrValue + "]");
						actionDef.setName(attrValue);
					}
					if (attrName.equals("type")) {
						Utils.log("Action type [" + attrValue + "]");
						actionDef.setType(attrValue);
					}
					if (attrName.equals("orden")) {
						Utils.log("Action orden [" + attrValue + "]");
						actionDef.setOrden(Integer.parseInt(attrValue));
					}
					if (attrName.equals("id_action")) {
						Utils.log("Action ID [" + attrValue + "]");
						actionDef.setId(Integer.parseInt(attrValue));
					}
					if (attrName.equals("popups")) {
						Utils.log("Action POPUPS [" + attrValue + "]");
						// True only when the trimmed value equals SI in any letter case; any other
						// value gives false.
						actionDef.setPermitir_popups(attrValue.trim().equalsIgnoreCase("SI") ? true : false);
					}
					if (attrName.equals("pct_carga")) {
						Utils.log("Action PCT_CARGA [" + attrValue + "]");
						// Unlike the other numeric attributes, this one goes through
						// Utils.tryParseInt with 0 passed as the default.
						actionDef.setPorcentajeDeCarga(Utils.tryParseInt(attrValue, 0));
					}
				}

				NodeList camposJsAction = paso.getChildNodes();
				for (int j = 0; j < camposJsAction.getLength(); j++) {
					Node dato = camposJsAction.item(j);
					if (dato.getNodeName().equals("Campo")) {
						CampoDef campo = new CampoDef();
						NamedNodeMap attcampo = dato.getAttributes();

						// Only the first attribute of each Campo is examined. It is applied as the
						// field's name or its id, depending on which one it is.
						String attrName = ((Attr) attcampo.item(0)).getName();
						String attrValue = ((Attr) attcampo.item(0)).getValue();

						if (attrName.equals("name")) {
							Utils.log("Campo [" + attrValue + "]");
							campo.setName(attrValue);
						}
						if (attrName.equals("id")) {
							Utils.log("Campo [" + attrValue + "]");
							campo.setId(attrValue);
						}

						// The value is the Campo's whole text content, including any whitespace
						// inside the element.
						campo.setValue(dato.getTextContent());
						campos.add(campo);

					}
					if (dato.getNodeName().equals("IdDataSet")) {
						actionDef.setIdDataSet(Integer.parseInt(dato.getTextContent()));
					}
					if (dato.getNodeName().equals("JsAction")) {
						actionDef.setJsAction(dato.getTextContent());
					}
				}

				actionDef.setCampos(campos);

				pasoDef.getArrAction().add(actionDef);
			}
		}
		// Ordena los Actions
		Collections.sort(pasoDef.getArrAction());

		return pasoDef;
	}

	
	/**
	 * @brief Forzar limpieza de definiciones existentes.
	 */
	public void clearDefs() {
		// Only the static reference is cleared, and this object keeps its data. The next
		// getMonitoreoDef then creates and loads a new instance.
		mDef = null;
	}
}
