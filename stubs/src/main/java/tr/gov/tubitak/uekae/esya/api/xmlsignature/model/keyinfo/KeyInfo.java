// Stand-in for the e-signature library's KeyInfo (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

public class KeyInfo {

    public void add(KeyInfoElement element) {
        throw new UnsupportedOperationException("issue 6");
    }
}
