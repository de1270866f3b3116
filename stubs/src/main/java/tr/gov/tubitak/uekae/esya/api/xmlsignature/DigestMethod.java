// Stand-in for the e-signature library's DigestMethod (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

public enum DigestMethod {
    SHA_1("http://www.w3.org/2000/09/xmldsig#sha1"),
    SHA_224("http://www.w3.org/2001/04/xmldsig-more#sha224"),
    SHA_256("http://www.w3.org/2001/04/xmlenc#sha256"),
    SHA_384("http://www.w3.org/2001/04/xmldsig-more#sha384"),
    SHA_512("http://www.w3.org/2001/04/xmlenc#sha512");

    private final String url;

    DigestMethod(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
