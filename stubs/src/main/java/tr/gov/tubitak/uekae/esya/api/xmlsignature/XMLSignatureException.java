// Stand-in for the e-signature library's XMLSignatureException (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class XMLSignatureException extends ESYAException {

    public XMLSignatureException(String message) {
        super(message);
    }

    public XMLSignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
