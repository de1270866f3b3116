// Stand-in for the e-signature library's KeyInfoElement (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class KeyInfoElement {

    abstract Element toElement(Document document);
}
