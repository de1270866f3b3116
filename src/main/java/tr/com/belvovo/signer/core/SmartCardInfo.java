/*
 * Holds what detection found for one card terminal: the terminal name, its slot ID and its card
 * type. SmartCard fills these from terminal scans and reads them when opening sessions and listing
 * certificates.
 */
package tr.com.belvovo.signer.core;

import tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11.CardType;

public class SmartCardInfo {

    private String device;
    private long slotId;
    private CardType cardType;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public long getSlotId() {
        return slotId;
    }

    public void setSlotId(long slotId) {
        this.slotId = slotId;
    }

    public CardType getCardType() {
        return cardType;
    }

    public void setCardType(CardType cardType) {
        this.cardType = cardType;
    }
}
