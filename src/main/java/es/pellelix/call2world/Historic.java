package es.pellelix.call2world;

/**
 * One entry of the call history.
 */
public class Historic {
	public String historicName;
	public String historicCompany;
	public String historicTypePhone;
	public String historicTypeCall;
	public String historicNumPhone;
	public int historicIdContact;
	/**
	 * Id of the call in the phone's call log; -1 for calls placed from the app.
	 */
	public int historicIDIncomingCall;
	public String historicDate;
	public String historicHour;
	/**
	 * "Today" or "Yesterday" text shown instead of the date; null otherwise.
	 */
	public String historicDateTemp;

	public String getHistoricName() {
		return historicName;
	}

	public String getHistoricCompany() {
		return historicCompany;
	}

	public String getHistoricTypePhone() {
		return historicTypePhone;
	}

	public String getHistoricTypeCall() {
		return historicTypeCall;
	}

	public String getHistoricNumPhone() {
		return historicNumPhone;
	}

	public int getHistoricIdContact() {
		return historicIdContact;
	}

	public int getHistoricIDIncomingCall() {
		return historicIDIncomingCall;
	}

	public String getHistoricDate() {
		return historicDate;
	}

	public String getHistoricHour() {
		return historicHour;
	}

	public String getHistoricDateTemp() {
		return historicDateTemp;
	}

	public void setHistoricDateTemp(String historicDateTemp) {
		this.historicDateTemp = historicDateTemp;
	}
}
