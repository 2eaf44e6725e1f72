/*
 * Builds an AlertDialog whose content is an inflated layout holding a version label, a divider and
 * a panel for extra views. Either constructor inflates the layout and caches the label and
 * divider, so setVersion and setDividerColor write straight into those views. Every setter returns
 * the builder, so calls can be chained before show.
 */
package es.pellelix.call2world.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import es.pellelix.call2world.R;

public class CustomAboutDialogBuilder extends AlertDialog.Builder {
    private View mDialogView;
    private TextView mMessage;
    private ImageView mIcon;
    private View mDivider;
	private TextView textVersion;

    public CustomAboutDialogBuilder(Context context, int customResId) {
        super(context);

        // The layout given by customResId must contain a TextView with id textVersionNumber, or
        // setVersion has nothing to write to, and a view with id divider for setDividerColor.
        mDialogView = View.inflate(context, customResId, null);

        setView(mDialogView);
		
        this.textVersion = (TextView) mDialogView.findViewById(R.id.textVersionNumber);
        mDivider = mDialogView.findViewById(R.id.divider);
    }

    public CustomAboutDialogBuilder(Context context) {
        super(context);

        // Uses the built-in about layout, which supplies textVersionNumber, divider and customPanel.
        mDialogView = View.inflate(context, R.layout.view_about, null);

        setView(mDialogView);

		this.textVersion = (TextView) mDialogView.findViewById(R.id.textVersionNumber);
        mDivider = mDialogView.findViewById(R.id.divider);
    }

    public CustomAboutDialogBuilder setDividerColor(String color) {

        // Color.parseColor accepts strings such as "#RRGGBB" and throws IllegalArgumentException
        // for one it cannot parse.
        mDivider.setBackgroundColor(Color.parseColor(color));

        return this;
    }
	
	public CustomAboutDialogBuilder setVersion(int resId) {
		// resId names a string resource, as TextView.setText(int) expects.
		this.textVersion.setText(resId);
		return this;
	}
	
	public CustomAboutDialogBuilder setVersion(CharSequence version) {
		this.textVersion.setText(version);
		return this;
	}
	
	/**
	 * Each call inflates customResId and appends it to the customPanel FrameLayout, so repeated
	 * calls stack several views in that panel.
	 */
	public CustomAboutDialogBuilder setCustomView(int customResId, Context context) {
        View customLayout = View.inflate(context, customResId, null);
        ((FrameLayout) mDialogView.findViewById(R.id.customPanel)).addView(customLayout);

        return this;
    }

    @Override
    public AlertDialog show() {

        return super.show();
    }
}
