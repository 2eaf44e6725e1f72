package es.pellelix.call2world;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

//La personalización de un ArrayAdapter se realiza simplemente
//sobreescribiendo el método getView. El lo único que debemos y tenemos
//que hacer es asignar el xml personalizado que hemos creado.
public class HistoricListAdapter extends ArrayAdapter<Historic>{     
    
	//Constructores
	public HistoricListAdapter(final Context context, final int textViewResourceId) {
	    super(context, textViewResourceId);        
	}

	public HistoricListAdapter(final Context context, final int textViewResourceId, final List<Historic> items) {
		super(context, textViewResourceId, items);
	}

    /**
     * Rows are reused through convertView, so every field that is shown must be set again on each
     * call.
     */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = LayoutInflater.from(getContext());
            // Inflated with no parent; the list attaches the row itself.
            v = vi.inflate(R.layout.historic_list_item, null);
        }

        Historic p = getItem(position);

        if (p != null) {
        	TextView tHistoricName = (TextView) v.findViewById(R.id.historicName);
	        TextView tHistoricType = (TextView) v.findViewById(R.id.historicTypePhone);
	        TextView tHistoricCompany = (TextView) v.findViewById(R.id.historicCompany);
	        TextView tHistoricDate = (TextView) v.findViewById(R.id.historicDate);
	        TextView tHistoricHour = (TextView) v.findViewById(R.id.historicHour);
	        ImageView iHistoricTypeCall = (ImageView) v.findViewById(R.id.historicTypeCall);        	
            
        	// Each view is null-checked, so a row layout that lacks one of these ids still renders
        	// the rest.
        	if (tHistoricName != null) {
        		tHistoricName.setText(p.getHistoricName());
        	}	        
	        if (tHistoricType != null) {
	        	tHistoricType.setText(p.getHistoricTypePhone());
	        }

	        if (tHistoricCompany != null) {
	        	tHistoricCompany.setText(p.getHistoricCompany());
	        }

	        if (tHistoricDate != null) {
	        	//Si estamos viendo el mismo día o el dia anterior mostramos 'hoy' o 'ayer'
	        	if(p.getHistoricDateTemp() == null)
	        		tHistoricDate.setText(p.getHistoricDate());
	        	else
	        		tHistoricDate.setText(p.getHistoricDateTemp());
	        }
	        if (tHistoricHour != null) {
	        	tHistoricHour.setText(p.getHistoricHour());
	        }
	        
	        //Imagen de las llamadas
	        if (iHistoricTypeCall != null){
	        	// Call types are compared with the localized strings stored when each record was
	        	// written. A value matching none of them clears the recycled row's image.
	        	if(p.getHistoricTypeCall().compareTo(getContext().getString(R.string.outgoing)) == 0)
	        		iHistoricTypeCall.setImageResource(R.drawable.emitida);
	        	else if(p.getHistoricTypeCall().compareTo(getContext().getString(R.string.incoming)) == 0)
	        		iHistoricTypeCall.setImageResource(R.drawable.contestada);
	        	else if(p.getHistoricTypeCall().compareTo(getContext().getString(R.string.missed)) == 0)
	        		iHistoricTypeCall.setImageResource(R.drawable.no_contestada);
	        	else
	        		iHistoricTypeCall.setImageDrawable(null);
	        }
        }

        return v;        
	}
}
