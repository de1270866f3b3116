// Stand-in for the e-signature library's SignatureValidationResult (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.xmlsignature;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.signature.ValidationResultType;

public class SignatureValidationResult {

    private final ValidationResultType resultType;
    private final CertificateStatusInfo certificateStatusInfo;
    private final String text;

    SignatureValidationResult(ValidationResultType resultType, CertificateStatusInfo certificateStatusInfo, String text) {
        this.resultType = resultType;
        this.certificateStatusInfo = certificateStatusInfo;
        this.text = text;
    }

    public ValidationResultType getResultType() {
        return resultType;
    }

    /** Null when the config names no policy. */
    public CertificateStatusInfo getCertificateStatusInfo() {
        return certificateStatusInfo;
    }

    @Override
    public String toString() {
        return text;
    }
}
