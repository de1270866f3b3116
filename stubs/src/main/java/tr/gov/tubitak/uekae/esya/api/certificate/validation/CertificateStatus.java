// Stand-in for the e-signature library's CertificateStatus (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.certificate.validation;

public enum CertificateStatus {
    VALID,
    /** The policy trusts no certificate that the path could end at. */
    NO_TRUSTED_CERT,
    /** The PKIX path check failed: signature, validity period, policy or extensions. */
    PATH_VALIDATION_FAILURE
}
