/*
 * Holds one test: its name and its list of steps, which MonitorDef fills from a Test element. It
 * also carries campaign, monitoring, capture, geolocation and timeout values that the parser does
 * not set.
 */
package cl.MVZ.defs;

import java.util.ArrayList;
import java.util.Hashtable;

public class TestDef {

    /**
     * A lookup table of steps, separate from arrPasoDef; MonitorDef's parser fills only the list.
     */
    private Hashtable<String, PasoDef> pasoDefTable = new Hashtable<String, PasoDef>();
    private ArrayList<PasoDef> arrPasoDef = new ArrayList<>();
    private String TestName = "";
    private int id_campaign = 0;
    private int id_monitoreo = 0;
    private boolean captura = false;
    private boolean geoloc = false;
    private int timeout = 5000;

    public void setIdMonitoreo(int mon) {
        this.id_monitoreo = mon;
    }

    public int getIdMonitoreo() {
        return this.id_monitoreo;
    }

    public void setDefTable(Hashtable<String, PasoDef> defTable) {
        this.pasoDefTable = defTable;
    }

    public Hashtable<String, PasoDef> getDefTable() {
        return pasoDefTable;
    }

    public void setDefArray(ArrayList<PasoDef> defArray) {
        this.arrPasoDef = defArray;
    }

    /**
     * Returns the live list; MonitorDef appends to it directly while parsing.
     */
    public ArrayList<PasoDef> getDefArray() {
        return arrPasoDef;
    }

    public void setTestName(String testName) {
        this.TestName = testName;
    }

    public String getTestName() {
        return TestName;
    }

    public void setIdCampaign(int camp) {
        this.id_campaign = camp;
    }

    public int getIdCampaign() {
        return id_campaign;
    }

    /**
     * Only 1 gives true; setGeoLoc follows the same rule.
     */
    public void setCaptura(int captura) {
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

    public void setTimeout(int to) {
        this.timeout = to;
    }

    public int getTimeout() {
        return timeout;
    }

}
