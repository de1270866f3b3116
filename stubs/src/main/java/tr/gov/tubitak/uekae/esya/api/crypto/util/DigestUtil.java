// Stand-in for the e-signature library's DigestUtil (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.crypto.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class DigestUtil {

    public static byte[] digest(DigestAlg alg, byte[] data) throws ESYAException {
        try {
            return MessageDigest.getInstance(alg.getName()).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new ESYAException("Özet algoritması bulunamadı: " + alg.getName(), e);
        }
    }
}
