package dravetra.crypto;

import dravetra.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

// The SEED block cipher with PKCS#7 padding.
public class Seed {

    private KeyParameter key;

    // key bytes of any length; the first 16 make the cipher key, zero-filled when fewer
    public Seed(byte[] key)
    {
        this.key = new KeyParameter(Arrays.copyOf(key,16));
    }

    private PaddedBufferedBlockCipher cipher(boolean forEncryption)
    {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SEEDEngine(),new PKCS7Padding());
        cipher.init(forEncryption,key);
        return cipher;
    }

    public byte[] encrypt(byte[] in,int off,int len)
    {
        PaddedBufferedBlockCipher cipher = cipher(true);
        byte[] out = new byte[cipher.getOutputSize(len)];
        int n = cipher.processBytes(in,off,len,out,0);
        try {
            n += cipher.doFinal(out,n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        return Arrays.copyOf(out,n);
    }

    // writes the plaintext into out and returns its length, or -1 where the padding does not check out
    public int decrypt(byte[] in,int off,int len,byte[] out,int outOff)
    {
        PaddedBufferedBlockCipher cipher = cipher(false);
        int n = cipher.processBytes(in,off,len,out,outOff);
        try {
            return n + cipher.doFinal(out,outOff+n);
        } catch (InvalidCipherTextException e) {
            return -1;
        }
    }
}
