// Stand-in for the e-signature library's SignedInfo (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.SignatureMethod;

public class SignedInfo {

    public SignatureMethod getSignatureMethod() {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getReferenceCount() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Reference getReference(int index) {
        throw new UnsupportedOperationException("issue 6");
    }
}
