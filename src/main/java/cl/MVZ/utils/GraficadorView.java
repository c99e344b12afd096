package cl.MVZ.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Gráfico de burbujas: una esfera por operador, con área proporcional a su valor
 */
public class GraficadorView extends View {

	// Sólo se dibuja mientras se muestra la pestaña de los globos
	public static boolean dibujar = false;

	final ArrayList<Circulo> circulos;
	private final Bitmap esfera;
	private final Bitmap esfera_color;
	private boolean cargando = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public class Circulo {
		public float valor;
		public String nombre;
		public int color;
		public float x, y, radio;
	}

	public GraficadorView(Context context, ArrayList<Circulo> circulos, Bitmap esfera, Bitmap esfera_color) {
		super(context);
		this.circulos = circulos;
		this.esfera = esfera;
		this.esfera_color = esfera_color;
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public Circulo newCirculo(float valor, String nombre, int color) {
		Circulo c = new Circulo();
		c.valor = valor;
		c.nombre = nombre;
		c.color = color;
		return c;
	}

	/**
	 * Se llama cuando cambia la lista de círculos: los dimensiona, ubica y redibuja
	 */
	public void onLoad() {
		ubicar(getWidth(), getHeight());
		invalidate();
	}

	public void setCargando(boolean cargando) {
		this.cargando = cargando;
		invalidate();
	}

	public void redibujar() {
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ubicar(w, h);
	}

	/**
	 * El radio crece con la raíz del valor (el área con el valor). Cada círculo, del mayor al menor,
	 * se ubica en el primer punto de una espiral desde el centro en que cabe sin tocar a los demás;
	 * si alguno no cabe se achican todos y se vuelve a empezar.
	 */
	private void ubicar(int ancho, int alto) {
		if (ancho <= 0 || alto <= 0 || circulos.isEmpty()) {
			return;
		}
		ArrayList<Circulo> orden = new ArrayList<Circulo>(circulos);
		float max = 0, suma = 0;
		for (Circulo c : orden) {
			max = Math.max(max, c.valor);
		}
		for (Circulo c : orden) {
			suma += c.valor / max;
		}
		// Los círculos ocupan a lo más la mitad del área
		float radio_max = (float) Math.min(Math.sqrt(0.5 * ancho * alto / (Math.PI * suma)), Math.min(ancho, alto) / 2.0);
		Collections.sort(orden, new Comparator<Circulo>() {
			@Override
			public int compare(Circulo a, Circulo b) {
				return Float.compare(b.valor, a.valor);
			}
		});
		for (int intento = 0; intento < 30; intento++, radio_max *= 0.9f) {
			int ubicados = 0;
			for (Circulo c : orden) {
				c.radio = radio_max * (float) Math.sqrt(c.valor / max);
				if (!buscarLugar(c, orden.subList(0, ubicados), ancho, alto)) {
					break;
				}
				ubicados++;
			}
			if (ubicados == orden.size()) {
				return;
			}
		}
	}

	private boolean buscarLugar(Circulo c, List<Circulo> ubicados, int ancho, int alto) {
		float limite = Math.max(ancho, alto);
		for (float t = 0; 2 * t < limite; t += Math.min(0.2f, 3 / (2 * t + 1))) {
			c.x = ancho / 2f + (float) (2 * t * Math.cos(t));
			c.y = alto / 2f + (float) (2 * t * Math.sin(t));
			boolean libre = c.x - c.radio >= 0 && c.x + c.radio <= ancho && c.y - c.radio >= 0 && c.y + c.radio <= alto;
			for (int i = 0; libre && i < ubicados.size(); i++) {
				Circulo o = ubicados.get(i);
				libre = Math.hypot(c.x - o.x, c.y - o.y) >= c.radio + o.radio;
			}
			if (libre) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!dibujar) {
			return;
		}
		paint.setColorFilter(null);
		paint.setColor(Color.BLACK);
		if (cargando) {
			paint.setTextSize(Utils.typedValue(20, TypedValue.COMPLEX_UNIT_SP, getContext()));
			canvas.drawText("Cargando...", getWidth() / 2f, getHeight() / 2f, paint);
			return;
		}
		for (Circulo c : circulos) {
			if (c.radio <= 0) {
				continue;
			}
			RectF rect = new RectF(c.x - c.radio, c.y - c.radio, c.x + c.radio, c.y + c.radio);
			paint.setColorFilter(new PorterDuffColorFilter(c.color, PorterDuff.Mode.MULTIPLY));
			canvas.drawBitmap(esfera_color, null, rect, paint);
			paint.setColorFilter(null);
			canvas.drawBitmap(esfera, null, rect, paint);
			paint.setColor(Color.BLACK);
			paint.setTextSize(c.radio / 3);
			canvas.drawText(c.nombre, c.x, c.y, paint);
			canvas.drawText(String.format(Locale.US, "%.1f", c.valor), c.x, c.y + c.radio / 3, paint);
		}
	}
}
