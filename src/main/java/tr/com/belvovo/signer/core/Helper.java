/*
 * Small static helpers for string checks, path joining and the current time.
 */
package tr.com.belvovo.signer.core;

import java.nio.file.Paths;
import java.util.Calendar;

public class Helper {

    public static boolean isNullOrEmpty(String value) {
        // Only null and "" count as empty; a string of spaces returns false.
        return value == null || value.isEmpty();
    }

    public static String PathCombine(String path1, String path2) {
        // Joins the two parts with the platform's separator.
        return Paths.get(path1, path2).toString();
    }

    /**
     * Şu anki zaman, imza özelliklerine yazılan imza zamanı olarak.
     */
    public static Calendar getTime() {
        return Calendar.getInstance();
    }
}
