// Stand-in for the e-signature library's QualifyingProperties (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

public class QualifyingProperties {

    public SignedSignatureProperties getSignedSignatureProperties() {
        throw new UnsupportedOperationException("issue 6");
    }
}
