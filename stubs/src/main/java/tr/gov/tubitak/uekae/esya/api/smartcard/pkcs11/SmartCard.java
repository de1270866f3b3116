// Stand-in for the e-signature library's pkcs11 SmartCard (see README.md, "Stand-ins"): PKCS#11 calls on a SoftHSM 2 token.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.asn.x509.ECertificate;
import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class SmartCard {

    private final CardType cardType;
    private final PKCS11 pkcs11;

    public SmartCard(CardType cardType) throws SmartCardException {
        this.cardType = cardType;
        this.pkcs11 = module(cardType);
    }

    /** The card type's module, loaded once per JVM as SmartCard.LoadLibrary loads it. */
    static PKCS11 module(CardType cardType) throws SmartCardException {
        try {
            return PKCS11.getInstance(cardType.getLibName(), "C_GetFunctionList", null, false);
        } catch (IOException | PKCS11Exception e) {
            throw new SmartCardException(cardType.getName() + " PKCS11 kütüphanesi yüklenemedi: " + e.getMessage(), e);
        }
    }

    public CardType getCardType() {
        return cardType;
    }

    public PKCS11 getPKCS11() {
        return pkcs11;
    }

    public long openSession(long slot) throws PKCS11Exception {
        return pkcs11.C_OpenSession(slot, CKF_SERIAL_SESSION | CKF_RW_SESSION, null, null);
    }

    public void closeSession(long session) throws PKCS11Exception {
        pkcs11.C_CloseSession(session);
    }

    /** The token checks the PIN on every call: a login left from an earlier call is ended first. */
    public void login(long session, String pin) throws PKCS11Exception {
        try {
            pkcs11.C_Login(session, CKU_USER, pin.toCharArray());
        } catch (PKCS11Exception e) {
            if (e.getErrorCode() != PKCS11Exception.CKR_USER_ALREADY_LOGGED_IN)
                throw e;
            pkcs11.C_Logout(session);
            pkcs11.C_Login(session, CKU_USER, pin.toCharArray());
        }
    }

    public byte[] getTokenSerialNo(long session) throws PKCS11Exception {
        long slot = pkcs11.C_GetSessionInfo(session).slotID;
        return new String(pkcs11.C_GetTokenInfo(slot).serialNumber).trim().getBytes();
    }

    /** DER of the certificates whose key usage allows digitalSignature or nonRepudiation. */
    public List<byte[]> getSignatureCertificates(long session) throws PKCS11Exception, ESYAException {
        List<byte[]> certificates = new ArrayList<>();
        for (long handle : findObjects(session, new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE))) {
            byte[] der = getAttribute(session, handle, CKA_VALUE);
            boolean[] keyUsage = new ECertificate(der).asX509Certificate().getKeyUsage();
            if (keyUsage != null && (keyUsage[0] || keyUsage[1]))
                certificates.add(der);
        }
        return certificates;
    }

    /** The private key stored under the CKA_ID of the certificate with this serial number. */
    public long findPrivateKey(long session, byte[] certSerial) throws PKCS11Exception, ESYAException {
        for (long handle : findObjects(session, new CK_ATTRIBUTE(CKA_CLASS, CKO_CERTIFICATE))) {
            X509Certificate cert = new ECertificate(getAttribute(session, handle, CKA_VALUE)).asX509Certificate();
            if (cert.getSerialNumber().equals(new java.math.BigInteger(certSerial))) {
                long[] keys = findObjects(session, new CK_ATTRIBUTE(CKA_CLASS, CKO_PRIVATE_KEY),
                        new CK_ATTRIBUTE(CKA_ID, getAttribute(session, handle, CKA_ID)));
                if (keys.length > 0)
                    return keys[0];
            }
        }
        throw new SmartCardException("Sertifikanın özel anahtarı kartta bulunamadı.");
    }

    private long[] findObjects(long session, CK_ATTRIBUTE... template) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(session, template);
        try {
            return pkcs11.C_FindObjects(session, 1000);
        } finally {
            pkcs11.C_FindObjectsFinal(session);
        }
    }

    private byte[] getAttribute(long session, long handle, long type) throws PKCS11Exception {
        CK_ATTRIBUTE[] attribute = { new CK_ATTRIBUTE(type) };
        pkcs11.C_GetAttributeValue(session, handle, attribute);
        return attribute[0].getByteArray();
    }
}
