/*
 * Supplies secp256k1's p, a2 = a4 = 0, a6 = 7, base point and order q to ECC_Curve. Its p ≡ 3 mod
 * 4, so get_y takes the single-exponent branch.
 */
package dravetra.crypto;

import java.math.BigInteger;

// SEC 2's secp256k1: y^2 = x^3 + 7
public class ECC_Curve_Secp256k1 extends ECC_Curve {

    public ECC_Curve_Secp256k1()
    {
        super("Secp256k1",
              new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEFFFFFC2F",16),
              BigInteger.ZERO,BigInteger.ZERO,BigInteger.valueOf(7),
              new BigInteger("79BE667EF9DCBBAC55A06295CE870B07029BFCDB2DCE28D959F2815B16F81798",16),
              new BigInteger("483ADA7726A3C4655DA4FBFC0E1108A8FD17B448A68554199C47D08FFB10D4B8",16),
              new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141",16));
    }
}
