// Stand-in for the e-signature library's KeyInfo (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KeyInfo {

    private final Element element;

    public KeyInfo(Element element) {
        this.element = element;
    }

    public void add(KeyInfoElement keyInfoElement) {
        put(keyInfoElement.toElement(element.getOwnerDocument()));
    }

    public void put(Element child) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (child.getLocalName().equals(n.getLocalName())) {
                element.replaceChild(child, n);
                return;
            }
        element.appendChild(child);
    }
}
