/*
 * Supplies the short Weierstrass constants of Curve25519 to ECC_Curve, with a2 = 0 and the same p
 * and q as ECC_Curve_X25519. Its x equals the Montgomery u plus 486662/3 mod p, as ECC_CurveTest
 * checks.
 */
package dravetra.crypto;

import java.math.BigInteger;

// Wei25519: the short Weierstrass form y^2 = x^3 + ax + b of Curve25519 over 2^255 - 19
public class ECC_Curve_W25519 extends ECC_Curve {

    public ECC_Curve_W25519()
    {
        super("W25519",
              BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)),
              BigInteger.ZERO,
              new BigInteger("2aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa984914a144",16),
              new BigInteger("7b425ed097b425ed097b425ed097b425ed097b425ed097b4260b5e9c7710c864",16),
              new BigInteger("2aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaad245a",16),
              new BigInteger("20ae19a1b8a086b4e01edd2c7748d14c923d4d7e6d7c61b229e9c5a27eced3d9",16),
              BigInteger.ONE.shiftLeft(252).add(new BigInteger("14def9dea2f79cd65812631a5cf5d3ed",16)));
    }
}
