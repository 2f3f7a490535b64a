/*
 * Small static helpers: an MD5 hex digest, which the tracker applies to the pin before sending it,
 * and a parser from a string array to an int array.
 */
package info.ixnemex.kidstrack;

import java.security.MessageDigest;

public class Utils {

    /**
     * Lower-case hex MD5 of the text's UTF-8 bytes, or "" when it cannot be made.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // "%02x" zero-pads each byte and prints negative bytes as unsigned values, so the
                // 16 digest bytes always give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int[] stringsToInts(String[] strings) {
        int[] res = new int[strings.length];
        for (int i = 0; i < strings.length; i++) {
            // A non-numeric entry throws NumberFormatException out of the method, because nothing
            // here catches it.
            res[i] = Integer.parseInt(strings[i]);
        }
        return res;
    }
}
