// Stand-in for the e-signature library's SignatureMethod (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

public enum SignatureMethod {
    RSA_SHA256("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),
    ECDSA_SHA384("http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");

    private final String url;

    SignatureMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
