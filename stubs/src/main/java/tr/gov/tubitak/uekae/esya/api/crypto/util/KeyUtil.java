// Stand-in for the e-signature library's KeyUtil (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class KeyUtil {

    public static PublicKey decodePublicKey(SubjectPublicKeyInfo spki) throws ESYAException {
        try {
            String algorithm = spki.getAlgorithm().getAlgorithm().getId().startsWith("1.2.840.10045") ? "EC" : "RSA";
            return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(spki.getEncoded()));
        } catch (Exception e) {
            throw new ESYAException("Açık anahtar çözülemedi: " + e.getMessage(), e);
        }
    }
}
