// Stand-in for the e-signature library's Transforms (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import java.util.ArrayList;
import java.util.List;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

/** XMLSignature writes them into the Reference when it signs. */
public class Transforms {

    private final List<Transform> transforms = new ArrayList<>();

    public Transforms(Context context) {
    }

    public void addTransform(Transform transform) {
        transforms.add(transform);
    }

    public int getTransformCount() {
        return transforms.size();
    }

    public Transform getTransform(int index) {
        return transforms.get(index);
    }
}
