// Stand-in for the e-signature library's Transform (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class Transform {

    public Transform(Context context, String algorithm) {
        throw new UnsupportedOperationException("issue 6");
    }

    public String getAlgorithm() {
        throw new UnsupportedOperationException("issue 6");
    }
}
