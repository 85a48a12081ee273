/*
 * Hashes a whole byte array in one call with a JDK SHA-256 MessageDigest, which resets after each
 * digest and returns 32 bytes.
 */
package dravetra.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// SHA-256
public class Sha2 {

    private MessageDigest md;

    public Sha2() throws NoSuchAlgorithmException
    {
        this.md = MessageDigest.getInstance("SHA-256");
    }

    public byte[] digest(byte[] b)
    {
        return md.digest(b);
    }
}
