// Stand-in for the e-signature library's CertificateValidationException (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature.validation;

import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

/** The signer certificate failed the validation asked for before signing. */
public class CertificateValidationException extends ESYAException {

    private final CertificateStatusInfo certStatusInfo;

    public CertificateValidationException(CertificateStatusInfo certStatusInfo) {
        super(certStatusInfo.getDetailedMessage());
        this.certStatusInfo = certStatusInfo;
    }

    public CertificateStatusInfo getCertStatusInfo() {
        return certStatusInfo;
    }
}
