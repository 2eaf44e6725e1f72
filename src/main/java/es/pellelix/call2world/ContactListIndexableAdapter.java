/*
 * Backs the contact list: an ArrayAdapter over People that adds a letter index for fast scrolling
 * and an in-place search filter. arrData and arrDatatemp refer to the same list given to the
 * constructor, while arrDataFilter holds a separate copy of its starting contents. filter clears
 * and refills the shared list from that copy and then calls notifyDataSetChanged. Row views show
 * the contact looked up in Values by id rather than the list item itself.
 */
package es.pellelix.call2world;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import es.pellelix.call2world.util.StringMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactListIndexableAdapter extends ArrayAdapter<People> implements SectionIndexer{

	/**
	 * Section 0 is "#", which getPositionForSection treats as names starting with a digit;
	 * sections 1 to 26 are the letters.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	List<People> arrData;
	List<People> arrDatatemp;
	List<People> arrDataFilter;

	public ContactListIndexableAdapter(Context context, int textViewResourceId,List<People> objects) {
		super(context, textViewResourceId, objects);

		this.arrData = objects;

		this.arrDatatemp = arrData;
		arrDataFilter = new ArrayList<People>();
		arrDataFilter.addAll(objects);

	}

	@Override
	public int getPositionForSection(int section) {
		// Scans sections from the requested one back down to 0 and returns the first item whose
		// name's first character matches. A letter with no names therefore jumps to the nearest
		// earlier one: asking for "C" with no C names tries "B", then "A", then digits. Returns 0
		// if nothing matches. Every name must be non-empty because charAt(0) is read.
		for (int i = section; i >= 0; i--) {
			for (int j = 0; j < getCount(); j++) {
				if (i == 0) {

					for (int k = 0; k <= 9; k++) {
						if (StringMatcher.match(
								String.valueOf(getItem(j).getName().charAt(0)),
								String.valueOf(k)))

							return j;

					}
				} else {

					if (StringMatcher.match(
							String.valueOf(getItem(j).getName().charAt(0)),
							String.valueOf(mSections.charAt(i))))

						return j;
				}
			}
		}

		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			v = vi.inflate(R.layout.contacts_list_item, null);  
		}

		People pTemp = getItem(position);
		// Name and company come from Values by contact id. When no contact is found, the view is
		// returned without its text being set.
		People p = Values.getContact(pTemp.getIdContact());

		if (p != null) {
			TextView tContactName = (TextView) v.findViewById(R.id.contactName);
			ImageView view = (ImageView) v.findViewById(R.id.contactImage);
			TextView tCompanyName = (TextView) v.findViewById(R.id.companyName);
			if (tContactName != null) 
				tContactName.setText(p.name);
			if (tCompanyName != null) 
				tCompanyName.setText(p.companyName);
			
		}
		return v;
	}


	public int getSectionForPosition(int position) {
		return 0;
	}

	public Object[] getSections() {
		String[] sections = new String[mSections.length()];
		for (int i = 0; i < mSections.length(); i++)
			sections[i] = String.valueOf(mSections.charAt(i));
		return sections;
	}

	public boolean isAlpha(String name) {
		// A query word counts as a name term only if it matches this character class after accent
		// removal; a word with digits such as "ana2" is skipped.
		return Values.removeAccents(name).matches("[a-zA-Z-ñÑ-çÇ]+");
	}


	/**
	 * Each alphabetic query word must claim a different word of the contact's name that starts
	 * with it, with both lowercased and accent-free. For "ana gar" against "Ana García", "ana"
	 * claims "Ana" and "gar" claims "García", so hits is 2 and the contact is kept. For "ana ana"
	 * against "Ana López", the second "ana" finds no unclaimed word, so hits is 1 and the name
	 * test fails.
	 */
	public void filter(String charText) {

		charText = charText.toLowerCase(Locale.getDefault());
		String[] stringTemp2 = charText.split(" +");
		List<String> stringTemp = new ArrayList<String>();
		for(int j=0;j<stringTemp2.length;j++){
			if(isAlpha(stringTemp2[j]))
				stringTemp.add(stringTemp2[j]);
		}

		/*Para la busqueda por teléfono*/
		if(charText.length()>0)
			charText = charText.replace(" ", "");	
		// The shared list is emptied first; an empty query restores every contact from the copy.
		arrDatatemp.clear();
		if (charText.length() == 0) {			
			arrDatatemp.addAll(arrDataFilter);
		} else {
			for (People cMDC : arrDataFilter) {	
				int hits = 0;
				ArrayList<NameFilterStruct> nameFilter = new ArrayList<NameFilterStruct>();

				String[] nameTemp = cMDC.getName().split(" ");	

				/*cargo todas las palabras del nombre*/
				for(int k=0;k<nameTemp.length;k++){
					NameFilterStruct nameF = new NameFilterStruct();
					nameF.name = nameTemp[k];
					nameF.found = false;
					nameFilter.add(nameF);
				}

				for(int i=0;i<stringTemp.size();i++){				

					for(int j=0;j<nameTemp.length;j++){					

						if (Values.removeAccents(nameFilter.get(j).name).toLowerCase(Locale.getDefault()).startsWith(Values.removeAccents(stringTemp.get(i)))
								&& nameFilter.get(j).found==false) {

							hits++;
							nameFilter.get(j).found = true;
							break;

						}
					}
				}

				// A query with no alphabetic words, such as "600", can only match through phone
				// numbers.
				if (!stringTemp.isEmpty() && hits==stringTemp.size()){	
					arrDatatemp.add(cMDC);
				}

				// The check only needs one digit somewhere, but the match uses the whole
				// space-stripped text: "600-1" matches only numbers that contain "600-1"
				// literally.
				if(stripNonDigits(charText).length()>0){
					for(phoneNumbers pNum:cMDC.numStruct){
						if(pNum.getNumber().contains(charText)){
							arrDatatemp.add(cMDC);
							break;
						}
					}				
				}
			}
		}

		notifyDataSetChanged();
	}

	/*Necesario para la busqueda de numeros de telf por comodidad*/
	public String stripNonDigits(final CharSequence input) {
		final StringBuilder sb = new StringBuilder(
				input.length());
		for (int i = 0; i < input.length(); i++) {
			final char c = input.charAt(i);
			// 47 and 58 bound the ASCII codes of '0' to '9'.
			if (c > 47 && c < 58) {
				sb.append(c);
			}
		}

		return sb.toString();
	}

}
