// Stand-in for the e-signature library's ValidationPolicy (see README.md, "Stand-ins"): the trusted certificates.
package tr.gov.tubitak.uekae.esya.api.certificate.validation.policy;

import java.security.cert.X509Certificate;
import java.util.List;

public class ValidationPolicy {

    private final List<X509Certificate> trustedCertificates;

    ValidationPolicy(List<X509Certificate> trustedCertificates) {
        this.trustedCertificates = trustedCertificates;
    }

    public List<X509Certificate> getTrustedCertificates() {
        return trustedCertificates;
    }
}
