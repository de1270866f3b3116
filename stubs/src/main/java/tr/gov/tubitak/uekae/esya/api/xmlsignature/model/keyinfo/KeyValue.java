// Stand-in for the e-signature library's KeyValue (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

import java.security.PublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class KeyValue extends KeyInfoElement {

    private final PublicKey key;

    public KeyValue(Context context, PublicKey key) {
        this.key = key;
    }

    @Override
    Element toElement(Document document) {
        return new org.apache.xml.security.keys.content.KeyValue(document, key).getElement();
    }
}
