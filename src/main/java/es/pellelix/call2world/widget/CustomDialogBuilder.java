package es.pellelix.call2world.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * AlertDialog builder used for the app's dialogs, optionally with a custom layout as its view.
 */
public class CustomDialogBuilder extends AlertDialog.Builder {
    private View mDialogView;

    public CustomDialogBuilder(Context context) {
        super(context);
    }

    public CustomDialogBuilder(Context context, int layoutId) {
        super(context);

        // The inflated layout is shown in the dialog together with its title, message and buttons.
        mDialogView = View.inflate(context, layoutId, null);

        setView(mDialogView);
    }
}
