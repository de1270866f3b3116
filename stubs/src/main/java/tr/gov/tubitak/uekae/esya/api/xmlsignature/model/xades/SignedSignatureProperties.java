// Stand-in for the e-signature library's SignedSignatureProperties (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature.model.xades;

import java.util.Calendar;

public class SignedSignatureProperties {

    public void setSignerRole(SignerRole signerRole) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setSignatureProductionPlace(SignatureProductionPlace place) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void setSigningTime(Calendar time) {
        throw new UnsupportedOperationException("issue 6");
    }
}
