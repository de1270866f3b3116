// Stand-in for the e-signature library's Transform (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class Transform {

    private final String algorithm;

    public Transform(Context context, String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
