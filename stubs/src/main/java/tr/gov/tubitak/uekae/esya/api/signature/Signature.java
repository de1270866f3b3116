// Stand-in for the e-signature library's Signature (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import java.util.Calendar;

import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;

public interface Signature {

    void setSigningTime(Calendar time);

    void sign(BaseSigner signer) throws SignatureException;

    void upgrade(SignatureType type) throws SignatureException;
}
