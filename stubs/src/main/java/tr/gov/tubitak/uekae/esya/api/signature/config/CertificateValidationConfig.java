// Stand-in for the e-signature library's CertificateValidationConfig (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.signature.config;

public class CertificateValidationConfig {

    private boolean useValidationDataPublishedAfterCreation = true;

    /** No validation data (CRL, OCSP) is fetched here, so the choice changes nothing but is kept. */
    public void setUseValidationDataPublishedAfterCreation(boolean use) {
        this.useValidationDataPublishedAfterCreation = use;
    }
}
