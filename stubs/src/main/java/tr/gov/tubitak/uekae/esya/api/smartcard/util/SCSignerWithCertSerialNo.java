// Stand-in for the e-signature library's SCSignerWithCertSerialNo (see README.md, "Stand-ins"): signs on the token.
package tr.gov.tubitak.uekae.esya.api.smartcard.util;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_ECDSA;
import static sun.security.pkcs11.wrapper.PKCS11Constants.CKM_SHA256_RSA_PKCS;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;

import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;
import tr.gov.tubitak.uekae.esya.api.common.crypto.Algorithms;
import tr.gov.tubitak.uekae.esya.api.common.crypto.BaseSigner;
import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.SmartCard;

public class SCSignerWithCertSerialNo implements BaseSigner {

    private final SmartCard card;
    private final long session;
    private final byte[] certSerial;
    private final String algorithm;

    public SCSignerWithCertSerialNo(SmartCard card, long session, long slot, byte[] certSerial, String algorithm)
            throws ESYAException {
        // This stub accepts only RSA-SHA256 and ECDSA-SHA384, while the library's signer also
        // takes other signature algorithms.
        if (!Algorithms.SIGNATURE_RSA_SHA256.equals(algorithm) && !Algorithms.SIGNATURE_ECDSA_SHA384.equals(algorithm))
            throw new ESYAException("Desteklenmeyen imza algoritması: " + algorithm);
        this.card = card;
        this.session = session;
        this.certSerial = certSerial;
        this.algorithm = algorithm;
    }

    @Override
    public byte[] sign(byte[] data) throws ESYAException {
        try {
            PKCS11 p11 = card.getPKCS11();
            long key = card.findPrivateKey(session, certSerial);
            if (Algorithms.SIGNATURE_RSA_SHA256.equals(algorithm)) {
                p11.C_SignInit(session, new CK_MECHANISM(CKM_SHA256_RSA_PKCS), key);
                return p11.C_Sign(session, data);
            }
            p11.C_SignInit(session, new CK_MECHANISM(CKM_ECDSA), key);
            byte[] rs = p11.C_Sign(session, MessageDigest.getInstance("SHA-384").digest(data));
            int half = rs.length / 2;
            return new DERSequence(new ASN1Integer[] {
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, 0, half))),
                    new ASN1Integer(new BigInteger(1, Arrays.copyOfRange(rs, half, rs.length))) }).getEncoded();
        } catch (ESYAException e) {
            throw e;
        } catch (Exception e) {
            throw new ESYAException("Kartta imzalanamadı: " + e.getMessage(), e);
        }
    }
}
