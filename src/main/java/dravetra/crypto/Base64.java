/*
 * Static wrappers over the JDK's basic Base64 encoder and decoder. Malformed input to decode
 * throws IllegalArgumentException.
 */
package dravetra.crypto;

public class Base64 {

    public static String encode(byte[] b)
    {
        return java.util.Base64.getEncoder().encodeToString(b);
    }

    public static byte[] decode(String s) throws IllegalArgumentException
    {
        return java.util.Base64.getDecoder().decode(s);
    }
}
