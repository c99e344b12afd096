package cl.MVZ.utils;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Clase que permite escuchar eventos relacionados con la intensidad de la señal de la red celular
 */
public class MyPhoneStateListener extends PhoneStateListener {
	private int strength = 0;

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		strength = signalStrength.getGsmSignalStrength();
		// Converts GSM ASU (0..31) to dBm as 2*asu - 113, e.g. 31 -> -51 dBm and 0 -> -113 dBm; 99
		// means unknown and is stored as 0.
		strength = (strength == 99) ? 0 : (strength * 2) - 113;
	}

	/**
	 * @return La intensidad actual de la señal de la red celular
	 */
	public int getSignalStrength() { return strength; }
}
