/*
 * Keyboard view whose long press acts on the host activity's focused EditText. setActivity must be
 * called before any long press, since onLongPress reads the window from mHostActivity.
 */
package es.pellelix.call2world.widget;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import es.pellelix.call2world.Values;

public class CustomKeyboardView extends KeyboardView{
	Activity mHostActivity;

	public CustomKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean onLongPress(Keyboard.Key popupKey) {
		Window window = mHostActivity.getWindow();
		View currentFocus = window.getCurrentFocus();
		
		if(currentFocus == null){
			return false;
		}
		
		// Exact class comparison, so a subclass of EditText is not handled and the press is
		// reported as unhandled.
		if(currentFocus.getClass() != EditText.class){
			return false;
		}
		
		EditText editText = (EditText)currentFocus;
		
		Editable editable = editText.getText();
		
		// long press on delete clears the whole field
		if (popupKey.codes[0] == Values.CodeDelete) {
			editable.clear();
		}
		
		// The press counts as handled for any key once an EditText has focus, even though only
		// delete changes the text.
		return true;
	}
	
	public void setActivity(Activity activity){
		mHostActivity = activity;
	}
}
