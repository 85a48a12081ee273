/*
 * Wraps a JDK SHA-1 MessageDigest. Input may be fed with update any number of times, then digest
 * returns the 20-byte hash and resets it.
 */
package dravetra.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1 {

    private MessageDigest md;

    public Sha1() throws NoSuchAlgorithmException
    {
        this.md = MessageDigest.getInstance("SHA-1");
    }

    public void update(byte[] b,int off,int len)
    {
        md.update(b,off,len);
    }

    public byte[] digest()
    {
        return md.digest();
    }
}
