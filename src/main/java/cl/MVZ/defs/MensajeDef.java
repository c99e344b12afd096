/*
 * Plain holder for one message: its id, title, text, code, image, cine, note, date and read flag,
 * each with a getter and setter. MonitoreoActivity fills only titulo, texto and fecha before
 * storing it with SQLiteHelper.addMensaje. Every other field keeps its default of "" or 0.
 */
package cl.MVZ.defs;

public class MensajeDef {

	private int id_mensaje = 0;
	private String titulo = "";
	private String texto = "";
	private String codigo = "";
	private String imagen = "";
	private String cine = "";
	private String nota = "";
	private String fecha = "";
	/**
	 * Stored as an int and starts at 0.
	 */
	private int leido = 0;

	public void setId_mensaje(int id_mensaje) {
		this.id_mensaje = id_mensaje;
	}

	public int getId_mensaje() {
		return id_mensaje;
	}

	public void setTitulo(String titulo) {
		this.titulo = titulo;
	}

	public String getTitulo() {
		return titulo;
	}

	public void setTexto(String texto) {
		this.texto = texto;
	}

	public String getTexto() {
		return texto;
	}

	public void setCodigo(String codigo) {
		this.codigo = codigo;
	}

	public String getCodigo() {
		return codigo;
	}

	public void setImagen(String imagen) {
		this.imagen = imagen;
	}

	public String getImagen() {
		return imagen;
	}

	public void setCine(String cine) {
		this.cine = cine;
	}

	public String getCine() {
		return cine;
	}

	public void setNota(String nota) {
		this.nota = nota;
	}

	public String getNota() {
		return nota;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getFecha() {
		return fecha;
	}

	public void setLeido(int leido) {
		this.leido = leido;
	}

	public int getLeido() {
		return leido;
	}
}
