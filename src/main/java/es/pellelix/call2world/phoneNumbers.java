package es.pellelix.call2world;

/**
 * One phone number of a contact and its label (home, mobile, work or other).
 */
public class phoneNumbers {
	public String number;
	public String type;

	public String getNumber() {
		return number;
	}

	public String getType() {
		return type;
	}
}
