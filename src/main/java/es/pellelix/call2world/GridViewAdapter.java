package es.pellelix.call2world;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Adapter for the option grid of the login screen; each item is shown in a login_grid_item
 * TextView.
 */
public class GridViewAdapter extends ArrayAdapter<String> {

	public GridViewAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
	}
}
