// Stand-in for the e-signature library's SignatureValidationResult (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;

public class SignatureValidationResult {

    public ValidationResultType getResultType() {
        throw new UnsupportedOperationException("issue 6");
    }

    /** Null when the config names no validation policy. */
    public CertificateStatusInfo getCertificateStatusInfo() {
        throw new UnsupportedOperationException("issue 6");
    }
}
