package es.pellelix.call2world;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Receives incoming SMS while LoginActivity has it enabled and hands them to the SmsUpdater
 * registered in Values.
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

		if (Values.getSmsUpdater() != null) {
			Values.getSmsUpdater().gotSms(messages);
		}
	}
}
