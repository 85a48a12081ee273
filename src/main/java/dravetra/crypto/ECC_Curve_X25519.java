/*
 * Passes Curve25519's Montgomery constants to ECC_Curve as a2 = 486662, a4 = 1, a6 = 0. With B =
 * 1, the Montgomery equation fits the general one directly.
 */
package dravetra.crypto;

import java.math.BigInteger;

// Curve25519 in Montgomery form y^2 = x^3 + 486662x^2 + x over 2^255 - 19, base point u = 9
public class ECC_Curve_X25519 extends ECC_Curve {

    public ECC_Curve_X25519()
    {
        super("X25519",
              BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19)),
              BigInteger.valueOf(486662),BigInteger.ONE,BigInteger.ZERO,
              BigInteger.valueOf(9),
              new BigInteger("14781619447589544791020593568409986887264606134616475288964881837755586237401"),
              BigInteger.ONE.shiftLeft(252).add(new BigInteger("14def9dea2f79cd65812631a5cf5d3ed",16)));
    }
}
