// Stand-in for the e-signature library's Reference (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

public class Reference {

    public Transforms getTransforms() {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setTransforms(Transforms transforms) {
        throw new UnsupportedOperationException("issue 6");
    }
}
