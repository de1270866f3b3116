// Stand-in for the e-signature library's TransformType (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

public enum TransformType {
    ENVELOPED("http://www.w3.org/2000/09/xmldsig#enveloped-signature");

    private final String url;

    TransformType(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
