// Stand-in for the e-signature library's SmartOp (see README.md, "Stand-ins"): terminals are SoftHSM tokens.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

import static sun.security.pkcs11.wrapper.PKCS11Constants.CKF_TOKEN_INITIALIZED;

import java.util.ArrayList;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

import tr.gov.tubitak.uekae.esya.api.common.util.bag.Pair;

public class SmartOp {

    private static final String SLOT_MARK = " #";

    /** One terminal per initialised token, named "label #slot". */
    public static String[] getCardTerminals() throws SmartCardException, PKCS11Exception {
        List<String> terminals = new ArrayList<>();
        for (CardType type : CardType.values()) {
            PKCS11 p11 = SmartCard.module(type);
            for (long slot : p11.C_GetSlotList(true)) {
                CK_TOKEN_INFO info = p11.C_GetTokenInfo(slot);
                if ((info.flags & CKF_TOKEN_INITIALIZED) != 0)
                    terminals.add(new String(info.label).trim() + SLOT_MARK + slot);
            }
        }
        return terminals.toArray(new String[0]);
    }

    public static Pair<Long, CardType> getSlotAndCardType(String terminal) throws SmartCardException {
        int mark = terminal.lastIndexOf(SLOT_MARK);
        if (mark < 0)
            throw new SmartCardException("Bilinmeyen kart okuyucu: " + terminal);
        // In this stub every terminal gives SOFTHSM, whatever card it names, unlike the library,
        // which tells the card type from the card in the reader.
        return new Pair<>(Long.parseLong(terminal.substring(mark + SLOT_MARK.length())), CardType.SOFTHSM);
    }
}
