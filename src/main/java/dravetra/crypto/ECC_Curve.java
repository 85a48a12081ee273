/*
 * Holds one curve's prime, coefficients, base point G and its order, and does point arithmetic
 * over them. addPoint applies the chord-and-tangent law, and scalarMultiply builds k·P only from
 * repeated addPoint calls. get_y rebuilds y from x and a parity prefix like the one
 * ECC_Point.compress writes. Random scalars come from one SecureRandom shared by all curves.
 * Subclasses only pass their constants to the protected constructor.
 */
package dravetra.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

// A curve y^2 = x^3 + a2 x^2 + a4 x + a6 over the prime p, with the group law in affine coordinates.
public abstract class ECC_Curve {

    private final static BigInteger TWO   = BigInteger.valueOf(2);
    private final static BigInteger THREE = BigInteger.valueOf(3);
    private final static SecureRandom random = new SecureRandom();

    private String name;
    private BigInteger p;
    private BigInteger a2;
    private BigInteger a4;
    private BigInteger a6;
    private ECC_Point G;
    private BigInteger q;

    protected ECC_Curve(String name,BigInteger p,BigInteger a2,BigInteger a4,BigInteger a6,BigInteger Gx,BigInteger Gy,BigInteger q)
    {
        this.name = name;
        this.p = p;
        this.a2 = a2;
        this.a4 = a4;
        this.a6 = a6;
        // G gets z = 1, so it compares unequal to ECC_Point.O, whose z is zero.
        this.G = new ECC_Point(Gx,Gy,BigInteger.ONE);
        this.q = q;
    }

    public ECC_Point G()
    {
        return this.G;
    }

    // the order of G
    public BigInteger q()
    {
        return this.q;
    }

    // the curve that key generation and signing compute on
    public ECC_Curve affine_curve()
    {
        return this;
    }

    public ECC_Point addPoint(ECC_Point P,ECC_Point Q)
    {
        // O is matched through equals, which compares z too, so only the shared zero point counts
        // as infinity.
        if (P.equals(ECC_Point.O)) return Q;
        if (Q.equals(ECC_Point.O)) return P;

        BigInteger lambda;
        if (P.x().equals(Q.x())) {
            // Same x and y1 + y2 ≡ 0 mod p means Q = -P. This includes doubling a point with y =
            // 0, which would otherwise need the inverse of zero and throw ArithmeticException.
            if (P.y().add(Q.y()).mod(p).signum()==0) return ECC_Point.O;
            // doubling: (3x^2 + 2 a2 x + a4) / 2y
            lambda = THREE.multiply(P.x()).add(TWO.multiply(a2)).multiply(P.x()).add(a4)
                     .multiply(TWO.multiply(P.y()).modInverse(p));
        } else {
            lambda = Q.y().subtract(P.y()).multiply(Q.x().subtract(P.x()).modInverse(p));
        }
        // The products above can be negative or large, so lambda is reduced once here. The new
        // coordinates are reduced again below.
        lambda = lambda.mod(p);

        BigInteger x = lambda.multiply(lambda).subtract(a2).subtract(P.x()).subtract(Q.x()).mod(p);
        BigInteger y = lambda.multiply(P.x().subtract(x)).subtract(P.y()).mod(p);
        return new ECC_Point(x,y,BigInteger.ONE);
    }

    public ECC_Point scalarMultiply(ECC_Point P,BigInteger k)
    {
        ECC_Point R = ECC_Point.O;
        // This is left-to-right double-and-add. For k = 5 (binary 101), R goes O then G, 2G, 4G
        // and finally 5G. For k = 0, bitLength is 0 and O is returned.
        for (int i=k.bitLength()-1;i>=0;i--) {
            R = addPoint(R,R);
            if (k.testBit(i)) R = addPoint(R,P);
        }
        return R;
    }

    // the y of the prefix's parity (0x02 even, 0x03 odd) for x
    public BigInteger get_y(byte prefix,BigInteger x)
    {
        BigInteger rhs = x.add(a2).multiply(x).add(a4).multiply(x).add(a6).mod(p);
        BigInteger y;
        // p is odd, so bit 1 set means p ≡ 3 mod 4. Otherwise the code takes p ≡ 5 mod 8, which
        // holds for 2^255 - 19.
        if (p.testBit(1)) {
            // p = 3 mod 4
            y = rhs.modPow(p.add(BigInteger.ONE).shiftRight(2),p);
        } else {
            // p = 5 mod 8
            y = rhs.modPow(p.add(THREE).shiftRight(3),p);
            // When rhs is a square but the candidate squares to -rhs, multiplying by 2^((p-1)/4),
            // a square root of -1 for such p, gives the true root.
            if (!y.multiply(y).mod(p).equals(rhs)) {
                y = y.multiply(TWO.modPow(p.subtract(BigInteger.ONE).shiftRight(2),p)).mod(p);
            }
        }
        // This check runs after either branch, so an x that has no point throws instead of
        // returning a wrong root.
        if (!y.multiply(y).mod(p).equals(rhs)) throw new IllegalArgumentException("x is not on the curve");
        // Because p is odd, y and p - y have opposite parity. The mod keeps y = 0 as 0.
        if (y.testBit(0)!=(prefix==0x03)) y = p.subtract(y).mod(p);
        return y;
    }

    // uniform in 1 ... q-1
    public BigInteger getRandomInteger()
    {
        BigInteger r;
        do {
            // Draws q.bitLength() random bits and rejects 0 and anything ≥ q. When q is close to
            // 2^bitLength, few draws are rejected.
            r = new BigInteger(q.bitLength(),random);
        } while (r.signum()==0 || r.compareTo(q)>=0);
        return r;
    }

    public BigInteger getRandomSecret()
    {
        return getRandomInteger();
    }

    // one length byte, then the curve's name
    public byte[] toByteArray()
    {
        // For "X25519" the result is 7 bytes: the value 6, then the name's bytes.
        byte[] name_bytes = name.getBytes();
        byte[] b = new byte[1+name_bytes.length];
        b[0] = (byte)name_bytes.length;
        System.arraycopy(name_bytes,0,b,1,name_bytes.length);
        return b;
    }
}
