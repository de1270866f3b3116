/*
 * Holds the optional address parts of a signing location, with a getter and setter for each.
 */
package tr.com.belvovo.signer.core.xades;

/**
 * Where the signature was made; parts left out stay null.
 */
public class SigningPlace {
	/**
	 * None of the setters check their argument, so null, empty or any other text is stored exactly
	 * as given.
	 */
	private String countryName;
	private String city;
	private String stateOrProvince;
	private String postalCode;

	public String getCountryName() {
		return countryName;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getStateOrProvince() {
		return stateOrProvince;
	}

	public void setStateOrProvince(String stateOrProvince) {
		this.stateOrProvince = stateOrProvince;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
}
