// Stand-in for the e-signature library's CardType (see README.md, "Stand-ins"): the one card here is a SoftHSM 2 token.
package tr.gov.tubitak.uekae.esya.api.smartcard.pkcs11;

public enum CardType {
    SOFTHSM("SoftHSM", "/usr/lib/softhsm/libsofthsm2.so");

    private final String name;
    private final String libName;

    CardType(String name, String libName) {
        this.name = name;
        this.libName = libName;
    }

    public String getName() {
        return name;
    }

    /** The PKCS#11 module of this card type. */
    public String getLibName() {
        return libName;
    }

    /** The type with this name, in any letter case, or null. */
    public static CardType getCardTypeFromName(String name) {
        for (CardType type : values())
            if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name))
                return type;
        return null;
    }
}
