package tr.com.belvovo.signer.core.xades;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.DigestMethod;

/**
 * Fields stay null until set, except documentURI, which reads back as an empty string.
 */
public class SignatureDocument {
	private String documentURI;
	private String mimeType;
	private DigestMethod digestMethod;
	private String type;
	/**
	 * Package-private, so classes in this package can change it without the setter; defaults to
	 * false.
	 */
	boolean embed;

	/**
	 * @return the documentURI
	 */
	public String getDocumentURI() {
		// Callers never get null here; an unset or null URI yields "".
		if(documentURI == null)
			return "";
		return documentURI;
	}

	/**
	 * @param documentURI
	 *            the documentURI to set
	 */
	public void setDocumentURI(String documentURI) {
		this.documentURI = documentURI;
	}

	/**
	 * @return the mimeType
	 */
	public String getMimeType() {
		return mimeType;
	}

	/**
	 * @param mimeType
	 *            the mimeType to set
	 */
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	/**
	 * @return the digestMethod
	 */
	public DigestMethod getDigestMethod() {
		return digestMethod;
	}

	/**
	 * @param digestMethod
	 *            the digestMethod to set
	 */
	public void setDigestMethod(DigestMethod digestMethod) {
		this.digestMethod = digestMethod;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the embed
	 */
	public boolean isEmbed() {
		return embed;
	}

	/**
	 * @param embed
	 *            the embed to set
	 */
	public void setEmbed(boolean embed) {
		this.embed = embed;
	}
}
