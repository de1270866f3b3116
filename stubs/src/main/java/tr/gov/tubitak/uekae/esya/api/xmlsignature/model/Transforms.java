// Stand-in for the e-signature library's Transforms (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class Transforms {

    public Transforms(Context context) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addTransform(Transform transform) {
        throw new UnsupportedOperationException("issue 6");
    }

    public int getTransformCount() {
        throw new UnsupportedOperationException("issue 6");
    }

    public Transform getTransform(int index) {
        throw new UnsupportedOperationException("issue 6");
    }
}
