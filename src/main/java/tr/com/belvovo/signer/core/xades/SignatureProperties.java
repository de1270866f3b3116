/*
 * Mutable bean of signing options: a flag for signing time, three role strings and a signing
 * place. Each is read and written through a plain getter and setter with no checks. A field never
 * set reads back as null, or false for the flag.
 */
package tr.com.belvovo.signer.core.xades;

public class SignatureProperties {
	/**
	 * Holds no time value, only a true/false switch.
	 */
	private boolean signingTime;
	private String signerRole;
	private SigningPlace signingPlace;
	private String claimedRole;
	private String certRole;

	public boolean isSigningTime() {
		return signingTime;
	}

	public void setSigningTime(boolean signingTime) {
		this.signingTime = signingTime;
	}

	public String getSignerRole() {
		return signerRole;
	}

	public void setSignerRole(String signerRole) {
		this.signerRole = signerRole;
	}

	public SigningPlace getSigningPlace() {
		return signingPlace;
	}

	public void setSigningPlace(SigningPlace signingPlace) {
		this.signingPlace = signingPlace;
	}

	public String getClaimedRole() {
		return claimedRole;
	}

	public void setClaimedRole(String claimedRole) {
		this.claimedRole = claimedRole;
	}

	public String getCertRole() {
		return certRole;
	}

	public void setCertRole(String certRole) {
		this.certRole = certRole;
	}
}
