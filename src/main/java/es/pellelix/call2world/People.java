package es.pellelix.call2world;

import java.util.ArrayList;

/**
 * One contact of the phone book with all its phone numbers.
 */
public class People {
	public int idContact;
	public String name;
	public String companyName;
	/**
	 * Never null, so an empty People can be handed to PhoneGridAdapter.
	 */
	public ArrayList<phoneNumbers> numStruct = new ArrayList<phoneNumbers>();

	public int getIdContact() {
		return idContact;
	}

	public String getName() {
		return name;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
}
