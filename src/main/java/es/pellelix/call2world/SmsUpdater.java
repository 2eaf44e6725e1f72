package es.pellelix.call2world;

import android.telephony.SmsMessage;

/**
 * Simple interface needs to be implemented by any
 * class that wants to receive updates
 * about incoming SMS messages.
 *
 */
public interface SmsUpdater {
	/**
	 * Receives every PDU of one incoming SMS broadcast at once.
	 */
	public void gotSms(SmsMessage[] sms);
}
