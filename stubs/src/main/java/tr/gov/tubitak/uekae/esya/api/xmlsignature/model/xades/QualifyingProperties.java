// Stand-in for the e-signature library's QualifyingProperties (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import org.w3c.dom.Element;

public class QualifyingProperties {

    private final Element element;

    public QualifyingProperties(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    public SignedSignatureProperties getSignedSignatureProperties() {
        return new SignedSignatureProperties(
                (Element) element.getElementsByTagNameNS(element.getNamespaceURI(), "SignedSignatureProperties").item(0));
    }
}
