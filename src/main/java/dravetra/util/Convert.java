package dravetra.util;

import java.util.HexFormat;

public class Convert {

    public static String hexify(byte[] b)
    {
        return hexify(b,0,b.length);
    }

    public static String hexify(byte[] b,int off,int len)
    {
        return HexFormat.of().formatHex(b,off,off+len);
    }

    // reads hex text of either case back into bytes
    public static byte[] unhexify(String s) throws IllegalArgumentException
    {
        return HexFormat.of().parseHex(s);
    }

    // two bytes, high byte first
    public static short bytes2Short(byte[] b,int off)
    {
        return (short)((b[off]&0x00FF)<<8 | b[off+1]&0x00FF);
    }
}
