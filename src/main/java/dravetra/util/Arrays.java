/*
 * Byte-array copies delegated to java.util.Arrays. copyOf pads with zeros or truncates to
 * newLength.
 */
package dravetra.util;

public class Arrays {

    public static byte[] copyOfRange(byte[] original,int from,int to)
    {
        return java.util.Arrays.copyOfRange(original,from,to);
    }

    public static byte[] copyOf(byte[] original,int newLength)
    {
        return java.util.Arrays.copyOf(original,newLength);
    }
}
