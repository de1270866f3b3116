// Stand-in for the e-signature library's CertificateValidation (see README.md, "Stand-ins"): the JDK's PKIX validator.
package tr.gov.tubitak.uekae.esya.api.certificate.validation;

import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.check.certificate.CertificateStatusInfo;
import tr.gov.tubitak.uekae.esya.api.certificate.validation.policy.ValidationPolicy;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class CertificateValidation {

    public static ValidationSystem createValidationSystem(ValidationPolicy policy) {
        return new ValidationSystem(policy);
    }

    /**
     * A PKIX path from the certificate to a certificate the policy trusts, at the base time. With
     * an initial policy set, one of its policies must be asserted. Revocation is not checked.
     */
    public static CertificateStatusInfo validateCertificate(ValidationSystem system, ECertificate cert) throws ESYAException {
        CertificateStatusInfo info = new CertificateStatusInfo();
        X509Certificate certificate = cert.asX509Certificate();
        info.addCheck("Sertifika: " + cert.getSubject().stringValue());
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate trusted : system.policy.getTrustedCertificates())
            anchors.add(new TrustAnchor(trusted, null));
        if (anchors.isEmpty()) {
            info.addCheck("Güvenilir sertifika bulunamadı: doğrulama politikası hiçbir sertifikaya güvenmiyor.");
            info.setCertificateStatus(CertificateStatus.NO_TRUSTED_CERT);
            return info;
        }
        try {
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            params.setDate(system.baseValidationTime.getTime());
            List<String> policies = system.userInitialPolicySet;
            if (policies != null && !policies.isEmpty()) {
                params.setInitialPolicies(new HashSet<>(policies));
                params.setExplicitPolicyRequired(true);
            }
            // The path holds only this certificate, and no issuer certificates are looked up. It
            // therefore validates only when a certificate in the policy issued it directly. The
            // library's validation instead finds intermediate certificates and builds longer
            // chains to a trusted certificate.
            CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X.509").generateCertPath(List.of(certificate)), params);
            info.addCheck("Sertifika yolu güvenilir bir sertifikaya ulaştı: geçerli.");
            info.setCertificateStatus(CertificateStatus.VALID);
        } catch (CertPathValidatorException e) {
            info.addCheck("Sertifika yolu doğrulanamadı: " + e.getMessage()
                    + (e.getReason() == null ? "" : " (" + e.getReason() + ")"));
            info.setCertificateStatus(CertificateStatus.PATH_VALIDATION_FAILURE);
        } catch (Exception e) {
            throw new ESYAException("Sertifika doğrulanamadı: " + e.getMessage(), e);
        }
        info.addCheck("İptal kontrolü yapılmadı: SİL veya ÇİSDuP kaynağı tanımlı değil.");
        return info;
    }
}
