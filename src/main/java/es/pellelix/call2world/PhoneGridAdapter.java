/*
 * Turns each phoneNumbers item into a telf_grid_item row showing its number and its type. Rows
 * handed back for reuse are refilled instead of inflated again.
 */
package es.pellelix.call2world;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** 
 * An adapter to create ListView from phoneNumbers objects
 *
 */
public class PhoneGridAdapter extends ArrayAdapter<phoneNumbers> {


    public PhoneGridAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public PhoneGridAdapter(Context context, int resource, List<phoneNumbers> items) {
        super(context, resource, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // A view is inflated only when none is offered for reuse.
        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.telf_grid_item, null);
        }

        phoneNumbers p = getItem(position);

        // A null item leaves the view as it came, which may still show a previous item's text.
        if (p != null) {
            TextView tNumberPhone = (TextView) v.findViewById(R.id.numberPhone);
            TextView tTypePhone = (TextView) v.findViewById(R.id.typePhone);
            
            if (tNumberPhone != null) {
            	tNumberPhone.setText(p.number);
            }
            
            if(tTypePhone != null) {
            	tTypePhone.setText(p.type);
            }
        }

        return v;
    }

}
