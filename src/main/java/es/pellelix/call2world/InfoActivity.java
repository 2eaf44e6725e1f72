package es.pellelix.call2world;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * Shows the info text.
 */
public class InfoActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
	}
}
