// Stand-in for the e-signature library's Algorithms (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.common.crypto;

public class Algorithms {

    public static final String SIGNATURE_RSA_SHA256 = "RSA-with-SHA256";
    public static final String SIGNATURE_ECDSA_SHA384 = "ECDSA-with-SHA384";
}
