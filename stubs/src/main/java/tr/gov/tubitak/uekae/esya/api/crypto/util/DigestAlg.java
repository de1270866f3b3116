// Stand-in for the e-signature library's DigestAlg (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.crypto.util;

public enum DigestAlg {
    SHA1("SHA-1"),
    SHA224("SHA-224"),
    SHA256("SHA-256"),
    SHA384("SHA-384"),
    SHA512("SHA-512"),
    MD5("MD5");

    private final String name;

    DigestAlg(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The algorithm with this name (SHA-256, SHA256 or sha-256), or null. */
    public static DigestAlg fromName(String name) {
        for (DigestAlg alg : values())
            if (alg.name.equalsIgnoreCase(name) || alg.name().equalsIgnoreCase(name))
                return alg;
        return null;
    }
}
