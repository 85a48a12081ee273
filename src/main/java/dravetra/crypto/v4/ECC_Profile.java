/*
 * Holds a profile record made of an identifier, three integers n, p and r, and a version, and
 * converts it to and from a compact byte form and its hex text. The identifier and each integer
 * are written as a one-byte length and then their bytes, integers in signed big-endian form,
 * followed by a two-byte big-endian version. The byte constructor reads the same order back, and
 * the String constructor and toString add hex at both ends.
 */
package dravetra.crypto.v4;

import dravetra.util.Arrays;
import dravetra.util.Convert;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

public class ECC_Profile {

    protected String identifier = null;
    /**
     * Only the byte and hex constructors set n. The four-argument constructor leaves it at zero,
     * which serializes as a length byte of 1 and one zero byte.
     */
    protected BigInteger n      = BigInteger.ZERO;
    protected BigInteger p      = null;
    protected BigInteger r      = null;
    protected short version     = -1;

    
    public ECC_Profile(String identifier,BigInteger p,BigInteger r,short version) 
    {
        this.identifier = identifier;
        this.p = p;
        this.r = r;
        this.version = version;
    }
    
    /**
     * Parses the layout written by toByteArray; for example 02 'a' 'b' 01 00 01 07 01 09 gives
     * identifier "ab", n 0, p 7 and r 9, with the version read from the next two bytes. An empty
     * length for n, p or r makes BigInteger throw NumberFormatException.
     */
    public ECC_Profile(byte b[]) throws NullPointerException
    {
        int i = 0;

        if (b==null) throw new NullPointerException("m");
        
        // each field is a one byte length followed by its bytes
        int len = b[i++]&0x00FF;

        this.identifier = new String(b,i,len);
        i+=len;
        
        len = b[i++]&0x00FF;
        this.n = new BigInteger(Arrays.copyOfRange(b,i,i+len));
        i+=len;
        
        len = b[i++]&0x00FF;
        this.p = new BigInteger(Arrays.copyOfRange(b,i,i+len));
        i+=len;
        
        len = b[i++]&0x00FF;
        this.r = new BigInteger(Arrays.copyOfRange(b,i,i+len));
        i+=len;
        
        this.version = Convert.bytes2Short(b,i); i+=2;
    }
    
    public ECC_Profile(String sb) throws NullPointerException
    {
        this(Convert.unhexify(sb));
    }
    
    public String identifier()
    {
        return this.identifier;
    }
    
    public BigInteger n()
    {
        return this.n;
    }
    
    public BigInteger p()
    {
        return this.p;
    }
    
    public BigInteger r()
    {
        return this.r;
    }   
    
    public short version()
    {
        return this.version;
    }
    
    /**
     * Lengths are masked to one byte, so each field must stay under 256 bytes for the byte
     * constructor to read it back.
     */
    public byte[] toByteArray() throws NullPointerException
    {
        byte[] buffer;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            buffer = identifier.getBytes();
            baos.write(buffer.length&0x00FF);
            baos.write(buffer,0,buffer.length);
            
            buffer = n.toByteArray();
            baos.write(buffer.length&0x00FF);
            baos.write(buffer,0,buffer.length);
            
            buffer = p.toByteArray();
            baos.write(buffer.length&0x00FF);
            baos.write(buffer,0,buffer.length);
            
            buffer = r.toByteArray();
            baos.write(buffer.length&0x00FF);
            baos.write(buffer,0,buffer.length);
            
            baos.write((version >> 8) & 0xFF);
            baos.write((version >> 0) & 0xFF);

    	    buffer=baos.toByteArray();
            
        } finally {
            try { baos.close(); } catch (Exception ign) { /*ign*/ }
        }
        
        return buffer;
    }

    @Override
    public String toString() throws NullPointerException
    {
        return Convert.hexify(this.toByteArray());
    }
}
