/*
 * Checks ECC_Curve and its three subclasses against independent results. These are a known x of 2G
 * on secp256k1, the JDK's own X25519 key agreement, the shift between the Montgomery and
 * Weierstrass forms, and compress followed by get_y.
 */
package dravetra.crypto;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import javax.crypto.KeyAgreement;

import org.junit.Test;

public class ECC_CurveTest {

    private static final BigInteger P25519 = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));

    @Test
    public void secp256k1GroupLaw()
    {
        ECC_Curve c = new ECC_Curve_Secp256k1();
        ECC_Point twoG = c.addPoint(c.G(),c.G());
        // Checks doubling, through addPoint's equal-x branch, against the known x of 2G.
        assertEquals(new BigInteger("c6047f9441ed7d6d3045406e95c07cd85c778e4b8cef3ca7abac09b95c709ee5",16),twoG.x());
        assertEquals(twoG,c.scalarMultiply(c.G(),BigInteger.valueOf(2)));
        // q is odd, so the last step adds G to (q-1)·G = -G. O here therefore also checks the P +
        // (-P) branch.
        assertEquals(ECC_Point.O,c.scalarMultiply(c.G(),c.q()));

        ECC_Point P = c.scalarMultiply(c.G(),c.getRandomInteger());
        // (q-1)·P is -P: same x with y negated, so adding the two gives O.
        ECC_Point minusP = c.scalarMultiply(P,c.q().subtract(BigInteger.ONE));
        assertEquals(P.x(),minusP.x());
        assertEquals(ECC_Point.O,c.addPoint(P,minusP));
    }

    @Test
    public void x25519AgreesWithTheJdk() throws Exception
    {
        byte[] k = new byte[32];
        new SecureRandom().nextBytes(k);
        // Clamps the way X25519 does: clears the low three bits, clears bit 255 and sets bit 254.
        // The JDK then uses exactly this scalar.
        k[0] &= (byte)248;
        k[31] &= 127;
        k[31] |= 64;
        byte[] bigEndian = new byte[32];
        // The JDK's scalar and secret are little-endian. Reversing them gives the big-endian order
        // that BigInteger(1, ...) reads.
        for (int i=0;i<32;i++) bigEndian[i] = k[31-i];

        KeyFactory kf = KeyFactory.getInstance("XDH");
        KeyAgreement ka = KeyAgreement.getInstance("X25519");
        ka.init(kf.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519,k)));
        // The public u = 9 is the base point, so the shared secret is the u of k·G.
        ka.doPhase(kf.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519,BigInteger.valueOf(9))),true);
        byte[] u = ka.generateSecret();
        byte[] uBigEndian = new byte[32];
        for (int i=0;i<32;i++) uBigEndian[i] = u[31-i];

        ECC_Curve c = new ECC_Curve_X25519();
        assertEquals(new BigInteger(1,uBigEndian),c.scalarMultiply(c.G(),new BigInteger(1,bigEndian)).x());
    }

    @Test
    public void w25519IsX25519ShiftedByAOver3()
    {
        ECC_Curve w = new ECC_Curve_W25519();
        ECC_Curve x = new ECC_Curve_X25519();
        // Computes 486662/3 mod p with a modular inverse.
        BigInteger shift = BigInteger.valueOf(486662).multiply(BigInteger.valueOf(3).modInverse(P25519)).mod(P25519);
        BigInteger k = x.getRandomSecret();
        BigInteger u = x.scalarMultiply(x.G(),k).x();
        // The same k on both forms must give x values that differ by exactly that shift.
        assertEquals(u.add(shift).mod(P25519),w.scalarMultiply(w.G(),k).x());
    }

    @Test
    public void getYRecoversACompressedPoint()
    {
        for (ECC_Curve c : new ECC_Curve[]{new ECC_Curve_Secp256k1(),new ECC_Curve_W25519(),new ECC_Curve_X25519()}) {
            // k·G and (q-k)·G = -k·G share x and differ in the parity of y
            BigInteger k = c.getRandomInteger();
            for (BigInteger m : new BigInteger[]{k,c.q().subtract(k)}) {
                ECC_Point P = c.scalarMultiply(c.G(),m);
                byte[] b = P.compress();
                // Drops the prefix byte and reads the remaining 32 bytes as an unsigned x.
                BigInteger x = new BigInteger(1,java.util.Arrays.copyOfRange(b,1,b.length));
                assertEquals(P.x(),x);
                // The two 25519 curves have p ≡ 5 mod 8 and secp256k1 has p ≡ 3 mod 4, so both
                // branches of get_y run.
                assertEquals(P.y(),c.get_y(b[0],x));
            }
        }
    }
}
