// Stand-in for the e-signature library's StringUtil (see README.md, "Stand-ins").
package tr.gov.tubitak.uekae.esya.api.common.util;

import org.bouncycastle.util.encoders.Hex;

public class StringUtil {

    public static boolean isNullorEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Upper-case hex of the bytes. */
    public static String toString(byte[] data) {
        return Hex.toHexString(data).toUpperCase();
    }
}
