/*
 * Creates elliptic-curve key pairs on one of three named curves. A static table, filled once when
 * the class loads, maps each of the names X25519, W25519 and Secp256k1 to a curve object from the
 * factory methods below. generateKeyPair looks the name up there and builds an ECC_KeyPair from a
 * random secret drawn from that curve, so every pair generated for one name shares the same curve
 * instance.
 */
package dravetra.crypto.v4;

import dravetra.crypto.ECC_Curve;
import dravetra.crypto.ECC_Curve_Secp256k1;
import dravetra.crypto.ECC_Curve_W25519;
import dravetra.crypto.ECC_Curve_X25519;

import java.math.BigInteger;
import java.util.HashMap;

public class ECC_KeyGen {
    
    /**
     * Holds one curve per accepted name, and the keys are the same three names ECC_KeyPair accepts
     * when it parses a serialized pair.
     */
    private static HashMap<String,ECC_Curve> curves = new HashMap<String,ECC_Curve>();
    
    static {
        curves.put("X25519",ECC_KeyGen.getCurve_X25519());
        curves.put("W25519",ECC_KeyGen.getCurve_W25519());
        curves.put("Secp256k1",ECC_KeyGen.getCurve_Secp256k1());
    }
    
    // Curve25519 curve
    protected static ECC_Curve getCurve_X25519() 
    {
        return new ECC_Curve_X25519();
    }
    
    // Edwards25519 curve parameters; no curve object is built for it
    protected static ECC_Curve getCurve_E25519() 
    {
        BigInteger p    = new BigInteger("7FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFED",16);
        BigInteger c = new BigInteger("37095705934669439343138083508754565189542113879843219016388785533085940283555");
        
        BigInteger a = new BigInteger("01",16);
    
        BigInteger n    = new BigInteger("1000000000000000000000000000000014DEF9DEA2F79CD65812631A5CF5D3ED",16);
        BigInteger Gx   = new BigInteger("15112221349535400772501151409588531511454012693041857206046113283949847762202");
        BigInteger Gy   = new BigInteger("46316835694926478169428394003475163141307993866256225615783033603165251855960");
    
        return null;
    }
    
    // Wei25519 (birational equivalnet to X25519, simular to (short) Weiestrass curve form)
    protected static ECC_Curve getCurve_W25519() 
    {
        return new ECC_Curve_W25519();
    }
    
    // Secp256k1 curve
    protected static ECC_Curve getCurve_Secp256k1() 
    {
        return new ECC_Curve_Secp256k1();
    }

    public static ECC_KeyPair generateKeyPair(String name) throws NullPointerException,IllegalArgumentException
    {
        ECC_Curve curve;
        if (name==null) 
        {
            throw new NullPointerException("name");
        }
        
        // The lookup is exact and case-sensitive, so a name such as "secp256k1" fails here with
        // IllegalArgumentException.
        if ((curve=curves.get(name))==null) 
        {
            throw new IllegalArgumentException("name");
        }
        
        // The secret comes from the curve's own random source, and the constructor then derives
        // the public point and rejects a zero secret.
        return new ECC_KeyPair(curve,curve.getRandomSecret());
    }

    public static ECC_KeyPair generateKeyPair() throws NullPointerException,IllegalArgumentException
    {
        return generateKeyPair("Secp256k1");
    }
}
