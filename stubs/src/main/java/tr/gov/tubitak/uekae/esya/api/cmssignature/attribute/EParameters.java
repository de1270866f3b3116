// Stand-in for the e-signature library's EParameters (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.cmssignature.attribute;

/** Keys of the parameter map that addSigner takes. */
public class EParameters {

    /** Boolean: validate the signer certificate before signing (not validated when absent). */
    public static final String P_VALIDATE_CERTIFICATE_BEFORE_SIGNING = "validate-certificate-before-signing";
    /** ValidationPolicy used for that validation. */
    public static final String P_CERT_VALIDATION_POLICY = "certificate-validation-policy";
}
