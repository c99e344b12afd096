/*
 * Holds one measurement record for a step and action: elapsed time, upload and download amounts,
 * and an alarm text.
 */
package cl.MVZ.defs;

public class RegistroInfo {

	private int id_paso = 0;
	private int id_action = 0;

	private long difftime = 0;
	private long upload = 0;
	private long download = 0;
	private String alarma = "";
	
	/**
	 * Every numeric setter here floors its input at 0; for example, setDifftime(-5) stores 0.
	 */
	public void setIdPaso(int id) {
		id_paso = Math.max(0, id);
	}

	public int getIdPaso() {
		return id_paso;
	}

	public void setIdAction(int id) {
		id_action = Math.max(0, id);
	}

	public int getIdAction() {
		return id_action;
	}

	public void setDifftime(long diff) {
		difftime = Math.max(0, diff);
	}

	public long getDifftime() {
		return difftime;
	}


	public void setUpload(long up) {
		upload = Math.max(0, up);
	}

	public long getUpload() {
		return upload;
	}


	public void setDownload(long down) {
		download = Math.max(0, down);
	}
	
	public long getDownload() {
		return download;
	}

	public void setAlarma(String alarma) {
		this.alarma = alarma;
	}

	public String getAlarma() {
		return alarma;
	}
}
