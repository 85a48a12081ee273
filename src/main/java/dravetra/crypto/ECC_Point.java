/*
 * Carries a curve point as three BigIntegers with value equality, and offers two byte forms. One
 * is a length-prefixed serialization that the byte-array constructor reads back. The other is a
 * 33-byte compressed form whose prefix and x ECC_Curve.get_y turns back into y. Fields have no
 * setters, so a point never changes after construction. ECC_Curve builds affine points with z = 1
 * and uses O, with z = 0, as the identity.
 */
package dravetra.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

// A point (x, y, z); z is one for an affine point.
public class ECC_Point {

    // the point at infinity
    public final static ECC_Point O = new ECC_Point(BigInteger.ZERO,BigInteger.ZERO,BigInteger.ZERO);

    private BigInteger x;
    private BigInteger y;
    private BigInteger z;

    public ECC_Point(BigInteger x,BigInteger y,BigInteger z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // reads back what toByteArray writes
    public ECC_Point(byte[] b,int off,int len)
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(b,off,len);
        BigInteger[] c = new BigInteger[3];
        for (int i=0;i<c.length;i++) {
            // Each length byte is read unsigned, 0 to 255. At the end of input, read() returns -1,
            // which masks to 255, and the short read below then throws.
            byte[] component = new byte[bais.read()&0x00FF];
            if (bais.read(component,0,component.length)!=component.length) {
                throw new IllegalArgumentException("point bytes");
            }
            // Reads signed two's-complement to match BigInteger.toByteArray, so negative values
            // survive the round trip. A zero length byte gives an empty array, which BigInteger
            // rejects with NumberFormatException.
            c[i] = new BigInteger(component);
        }
        this.x = c[0];
        this.y = c[1];
        this.z = c[2];
    }

    public BigInteger x()
    {
        return this.x;
    }

    public BigInteger y()
    {
        return this.y;
    }

    public BigInteger z()
    {
        return this.z;
    }

    // each coordinate as one length byte and its bytes
    public byte[] toByteArray()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (BigInteger c : new BigInteger[]{x,y,z}) {
            // Zero serializes as the single byte 00, so a written length byte is never 0.
            byte[] b = c.toByteArray();
            baos.write(b.length&0x00FF);
            baos.write(b,0,b.length);
        }
        return baos.toByteArray();
    }

    // SEC 1 compressed form: 0x02 or 0x03 by the parity of y, then x in 32 bytes
    public byte[] compress()
    {
        byte[] b = new byte[33];
        byte[] xb = x.toByteArray();
        // toByteArray may add a leading 00 sign byte, giving 33 bytes when x has its top bit set;
        // only the low 32 are kept. A shorter x is right-aligned over zeros.
        int n = Math.min(xb.length,32);
        System.arraycopy(xb,xb.length-n,b,33-n,n);
        b[0] = (byte)(y.testBit(0) ? 0x03 : 0x02);
        return b;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ECC_Point)) return false;
        ECC_Point p = (ECC_Point)o;
        // z is compared too, so an affine point never equals O.
        return x.equals(p.x) && y.equals(p.y) && z.equals(p.z);
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hash(x,y,z);
    }

    @Override
    public String toString()
    {
        return "(" + x.toString(16) + "," + y.toString(16) + "," + z.toString(16) + ")";
    }
}
