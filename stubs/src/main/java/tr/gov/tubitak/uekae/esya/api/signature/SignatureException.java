// Stand-in for the e-signature library's SignatureException (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class SignatureException extends ESYAException {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
