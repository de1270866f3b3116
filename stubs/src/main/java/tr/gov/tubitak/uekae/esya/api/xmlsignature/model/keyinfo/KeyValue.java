// Stand-in for the e-signature library's KeyValue (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.keyinfo;

import java.security.PublicKey;

import tr.gov.tubitak.uekae.esya.api.xmlsignature.Context;

public class KeyValue extends KeyInfoElement {

    public KeyValue(Context context, PublicKey key) {
        throw new UnsupportedOperationException("issue 6");
    }
}
