// Stand-in for the e-signature library's SignedInfo (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model;

import java.util.List;

import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.SignatureMethod;

public class SignedInfo {

    private final Element element;
    private final List<Reference> references;

    public SignedInfo(Element element, List<Reference> references) {
        this.element = element;
        this.references = references;
    }

    /** Null for a method not in the enum. */
    public SignatureMethod getSignatureMethod() {
        String url = ((Element) element.getElementsByTagNameNS(element.getNamespaceURI(), "SignatureMethod").item(0))
                .getAttribute("Algorithm");
        for (SignatureMethod method : SignatureMethod.values())
            if (method.getUrl().equals(url))
                return method;
        return null;
    }

    public int getReferenceCount() {
        return references.size();
    }

    public Reference getReference(int index) {
        return references.get(index);
    }
}
