// Stand-in for the e-signature library's SignedSignatureProperties (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Each property once, in the schema's order. */
public class SignedSignatureProperties {

    private static final List<String> ORDER = List.of(
            "SigningTime", "SigningCertificate", "SignaturePolicyIdentifier", "SignatureProductionPlace", "SignerRole");

    private final Element element;

    public SignedSignatureProperties(Element element) {
        this.element = element;
    }

    public void setSignerRole(SignerRole signerRole) {
        Element role = create("SignerRole");
        Element claimed = add(role, "ClaimedRoles");
        for (ClaimedRole claimedRole : signerRole.claimedRoles)
            add(claimed, "ClaimedRole").setTextContent(claimedRole.role);
        put(role);
    }

    public void setSignatureProductionPlace(SignatureProductionPlace place) {
        Element e = create("SignatureProductionPlace");
        for (int i = 0; i < place.parts.length; i++)
            if (place.parts[i] != null)
                add(e, SignatureProductionPlace.NAMES[i]).setTextContent(place.parts[i]);
        put(e);
    }

    public void setSigningTime(Calendar time) {
        Element e = create("SigningTime");
        e.setTextContent(time.toInstant().truncatedTo(ChronoUnit.SECONDS).toString());
        put(e);
    }

    public void put(Element property) {
        int rank = ORDER.indexOf(property.getLocalName());
        Node before = null;
        for (Node n = element.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            int r = ORDER.indexOf(n.getLocalName());
            if (r == rank)
                element.removeChild(n);
            else if (r > rank && before == null)
                before = n;
            n = next;
        }
        element.insertBefore(property, before);
    }

    private Element create(String name) {
        return element.getOwnerDocument().createElementNS(element.getNamespaceURI(), element.getPrefix() + ":" + name);
    }

    private Element add(Element parent, String name) {
        return (Element) parent.appendChild(create(name));
    }
}
