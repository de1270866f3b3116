// Stand-in for the e-signature library's Reference (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import org.w3c.dom.Element;

public class Reference {

    private final Element element;
    private Transforms transforms;

    public Reference(Element element, Transforms transforms) {
        this.element = element;
        this.transforms = transforms;
    }

    public Element getElement() {
        return element;
    }

    public Transforms getTransforms() {
        return transforms;
    }

    public void setTransforms(Transforms transforms) {
        this.transforms = transforms;
    }
}
