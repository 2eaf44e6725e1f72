package es.pellelix.call2world;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView.OnKeyboardActionListener;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import es.pellelix.call2world.widget.CustomKeyboardView;

/**
 * Dial pad drawn in the host activity. Each key writes into the focused EditText at the cursor.
 */
public class CustomKeyboard {

	private CustomKeyboardView mKeyboardView;
	private Activity mHostActivity;

	private OnKeyboardActionListener mOnKeyboardActionListener = new OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			View focusCurrent = mHostActivity.getWindow().getCurrentFocus();
			if (!(focusCurrent instanceof EditText)) {
				return;
			}

			EditText edittext = (EditText) focusCurrent;
			Editable editable = edittext.getText();
			int start = edittext.getSelectionStart();

			if (primaryCode == Values.CodeDelete) {
				// Borra el carácter anterior al cursor, si lo hay
				if (start > 0) {
					editable.delete(start - 1, start);
				}
			} else {
				editable.insert(start, Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};

	/**
	 * @param host   activity that holds the keyboard view
	 * @param viewid id of the CustomKeyboardView in the host layout
	 */
	public CustomKeyboard(Activity host, int viewid) {
		mHostActivity = host;
		mKeyboardView = (CustomKeyboardView) host.findViewById(viewid);
		mKeyboardView.setKeyboard(new Keyboard(host, R.xml.keyboard));
		mKeyboardView.setPreviewEnabled(false);
		// The long press on delete looks up the focused view through the activity
		mKeyboardView.setActivity(host);
		mKeyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
	}
}
