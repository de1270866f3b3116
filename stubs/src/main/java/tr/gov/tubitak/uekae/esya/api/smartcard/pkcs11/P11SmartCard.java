// Stand-in for the e-signature library's P11SmartCard (see README.md, "Stand-ins"): a SmartCard over its one session.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import java.util.List;

import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.common.ESYAException;

public class P11SmartCard {

    private final SmartCard card;
    private long session;
    private long slot;

    public P11SmartCard(CardType cardType) throws SmartCardException {
        card = new SmartCard(cardType);
    }

    public void openSession(long slot) throws PKCS11Exception {
        this.session = card.openSession(slot);
        this.slot = slot;
    }

    public void closeSession() throws PKCS11Exception {
        card.closeSession(session);
    }

    public byte[] getSerial() throws PKCS11Exception {
        return card.getTokenSerialNo(session);
    }

    public List<byte[]> getSignatureCertificates() throws PKCS11Exception, ESYAException {
        return card.getSignatureCertificates(session);
    }

    public long getSlotNo() {
        return slot;
    }
}
