/*
 * Holds an elliptic-curve key pair, converts it to and from a length-prefixed byte layout, and
 * keeps per-qualifier caches of numbered key versions on disk and in memory. Key files are hex
 * text. install decrypts one with a password, reads its version from the first two bytes,
 * re-encrypts it under a key hashed from the host's address and stores it under a version-numbered
 * path, raising a version marker file. load(qualifier) then reads that marker, decrypts the newest
 * version and every older one it can, and fills the two static maps that update, getFromVersion,
 * getSize and getLastVersion read. Those methods throw NullPointerException for a qualifier that
 * load has not seen.
 */
package dravetra.crypto.v4;

import dravetra.crypto.ECC_Curve;
import dravetra.crypto.ECC_Curve_Secp256k1;
import dravetra.crypto.ECC_Curve_W25519;
import dravetra.crypto.ECC_Curve_X25519;
import dravetra.crypto.ECC_Point;
import dravetra.crypto.Seed;
import dravetra.crypto.Sha1;
import dravetra.util.Arrays;
import dravetra.util.Convert;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class ECC_KeyPair {

    private ECC_Curve curve        = null;
    private BigInteger privateKey  = null;
    private ECC_Point publicPoint  = null;
    /**
     * Serialized as the first two bytes, big-endian, and the static registry files and looks up
     * pairs by this number.
     */
    private short version          = 0;
    // =========================================================
    private final static String UNQUALIFIED_KEYPAIR = "__UNQUALIFIED_KEYPAIR__";

    /**
     * Maps a qualifier, or UNQUALIFIED_KEYPAIR when none is given, to a map from the decimal
     * version string to the pair. It is filled by load and update.
     */
    private static Map<String,Map<String,ECC_KeyPair>> keyPairs = new HashMap<String,Map<String,ECC_KeyPair>>();
    /**
     * Maps a qualifier to the highest version seen. load sets it from the marker file and update
     * only raises it.
     */
    private static Map<String,Integer> lastVersions = new HashMap<String,Integer>();
    
    public ECC_KeyPair(ECC_Curve ecc,BigInteger privateKey)
    {
        this.curve=ecc;
        initWithPrivate(privateKey);
    }
    
    /**
     * Parses the layout written by toByteArray and getPublic: two bytes of big-endian version,
     * then four fields, each a one-byte length and that many bytes. The fields are the curve name,
     * the private key, and the public x and y as signed big-endian integers. For example 00 03, 06
     * 'X25519', 01 05, 00, 00 gives version 3 on X25519 with private key 5, and since x and y are
     * empty the public point is computed from the key.
     */
    public ECC_KeyPair(byte m[],int off,int len) throws IllegalArgumentException 
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(m,off,len);
        BigInteger x_component = null;
        BigInteger y_component = null;
        
        try {
            version = (short)((bais.read()&0x00FF)<<8 | bais.read()&0x00FF); 
            
                            byte[] name_bytes = new byte[bais.read()&0x00FF];
                            bais.read(name_bytes,0,name_bytes.length);
                            // An unknown name throws IllegalArgumentException from curveFor, which
                            // builds a new curve object on each call instead of using ECC_KeyGen's
                            // table.
                            curve = curveFor(new String(name_bytes));
                            
                            byte[] k = new byte[bais.read()&0x00FF];
                            bais.read(k,0,k.length);
                            // A zero-length key field makes the BigInteger constructor throw
                            // NumberFormatException, so even public-only data carries a key byte;
                            // getPublic writes a single zero.
                            privateKey = new BigInteger(k);
                            
                            byte[] x = new byte[bais.read()&0x00FF];
                            if (x.length>0) {
                                bais.read(x,0,x.length);
                                x_component = new BigInteger(x);
                            }
                            
                            byte[] y = new byte[bais.read()&0x00FF];
                            if (y.length>0) {
                                bais.read(y,0,y.length);
                                y_component = new BigInteger(y);
                            }
            // Both coordinates must be present to use the stored point, and initWithPrivate is
            // then skipped. That is why a public-only pair whose key is zero parses without the
            // zero-key exception.
            if (x_component!=null && y_component!=null)
            {
                publicPoint = new ECC_Point(x_component,y_component,BigInteger.ONE);
            }
            else
            {
                // used when this is a private key only keypair
                initWithPrivate(privateKey);
            }
            
        } finally {
            try { bais.close(); } catch (Exception ign) { /*ign*/ }
        }
    }
    
    private ECC_Curve curveFor(String s) throws IllegalArgumentException
    {
             if (s.equals("X25519"))    { return new ECC_Curve_X25519(); }
        else if (s.equals("W25519"))    { return new ECC_Curve_W25519(); }
        else if (s.equals("Secp256k1")) { return new ECC_Curve_Secp256k1(); }
        else throw new IllegalArgumentException(s);
    }
    
    /**
     * Sets the private key and recomputes the public point as the key times the generator on the
     * affine form of the curve. The curve field must already be set, which both constructors
     * ensure before calling this.
     */
    public void initWithPrivate(BigInteger privateKey) throws IllegalArgumentException
    {
        this.privateKey = privateKey;
        
        if (privateKey.equals(BigInteger.ZERO))
        {
            throw new IllegalArgumentException("keypair zero private");
        }
        
        // the public point Q = dG where d is the private key, and G is the curve generator point
        // assume privateKey is d
        // calculate Q = dG
        
        ECC_Curve my_ec = curve.affine_curve();
        
        publicPoint = my_ec.scalarMultiply(my_ec.G(),privateKey);
    }
    
    public ECC_Curve getCurve()
    {
        return this.curve;
    }
    
    public ECC_Point getPublicPoint()
    {
        return this.publicPoint;
    }
    
    /**
     * Acts as a setter that also returns the value it stored.
     */
    public short version(short s)
    {
        this.version = s;
        return s;
    }
    public short version()
    {
        return this.version;
    }

    /**
     * Writes the private form: the version, the curve's own bytes, and the private key with a
     * one-byte length. Two zero lengths follow, so the parser sees empty x and y and rebuilds the
     * public point from the key. A 256-bit key whose top bit is set serializes to 33 bytes, the
     * first being a zero sign byte.
     */
    public byte[] toByteArray() 
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        try {
            baos.write((version >> 8) & 0xFF);
            baos.write((version >> 0) & 0xFF);
            
                            byte[] name_bytes = curve.toByteArray();
                            baos.write(name_bytes,0,name_bytes.length);
                            
                            byte[] k = privateKey.toByteArray();
                            baos.write(k.length&0x00FF);
                            baos.write(k,0,k.length);
                            
                            baos.write(0);  // just to maintain consistency with the 
                            baos.write(0);  // /getPublic formatted byte array below
            
            return baos.toByteArray();
            
        } finally {
            try { baos.close(); } catch (Exception ign) { /*ign*/ }
        }
    }

    /**
     * Writes the public form in the same layout, with a private key of zero (encoded as length 1
     * and one zero byte) followed by the public point's x and y. Parsing it gives a pair whose
     * privateKey is zero.
     */
    public byte[] getPublic() 
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buff;

        try {
            baos.write((version >> 8) & 0xFF);
            baos.write((version >> 0) & 0xFF);
            
            buff = curve.toByteArray();
            baos.write(buff,0,buff.length);
            
            // this is a public only key pair    
            buff = BigInteger.ZERO.toByteArray();
            baos.write(buff.length&0x00FF);
            baos.write(buff,0,buff.length);

            buff = publicPoint.x().toByteArray();
            baos.write(buff.length&0x00FF);
            baos.write(buff,0,buff.length);

            buff = publicPoint.y().toByteArray();
            baos.write(buff.length&0x00FF);
            baos.write(buff,0,buff.length);
            
            return baos.toByteArray();
            
        } finally {
            try { baos.close(); } catch (Exception ign) { /*ign*/ }
        }
    }
    
    /**
     * Derives the symmetric key for stored key files as SHA-1 over two fixed 16-byte salts and the
     * text form of the local host address. A file written by install therefore decrypts with this
     * key only where the same salts and the same address are seen. If InetAddress.getLocalHost
     * reports a different address, the derived key differs from the one used for earlier stored
     * versions.
     */
    private static byte[] machineKey() throws IOException,NoSuchAlgorithmException
    {
        Sha1 sha1   = new Sha1();
        // placeholder salt, replace with the deployment value
        byte[] info = {0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        sha1.update(info,0,info.length);
        // placeholder salt, replace with the deployment value
        info = new byte[]{0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
        sha1.update(info,0,info.length);
        info = InetAddress.getLocalHost().getHostAddress().getBytes();
        sha1.update(info,0,info.length);
        return sha1.digest();
    }
    
    private static File fileFor(int version) throws NullPointerException,IOException
    {
        return fileFor(null,version);
    }
    
    /**
     * Builds the storage path under the directory named in the X8BYTE_HOME environment variable:
     * home, the directory named by seq, then "2", an optional qualifier directory, and last the
     * version number, or "v" for the marker file that holds the newest version. For example,
     * qualifier "a" and version 3 end in 2/a/3. A missing variable throws NullPointerException,
     * and the value remotehost returns null, which load(qualifier) treats as nothing stored
     * locally.
     */
    private static File fileFor(String qualifier,int version) throws NullPointerException,IOException
    {
        String x8BYTE_HOME = "X8BYTE_HOME";
        String home = System.getenv(x8BYTE_HOME);
        if (home==null) throw new NullPointerException(x8BYTE_HOME);
        if ("remotehost".equals(home)) return null;
        
        String path=null;
        byte[] seq = {0x2E,0x78,0x38};
        
        path=home + File.separator + new String(seq) + File.separator + "2" + File.separator;
        
        if (qualifier!=null) {
            path = path + qualifier + File.separator;
            File qualifier_dir = new File(path);
            // mkdir creates only one level and returns false without throwing when the parents are
            // missing. install's later mkdirs on the file's parent covers that case.
            if (!qualifier_dir.exists()) {
                qualifier_dir.mkdir();
            }
        }
        
        if (version==-1) {
            path = path + "v";
        } else {
            path = path + String.valueOf(version);
        }
        
        return new File(path);
    }
    
    public static void install(String file,String passwd) throws IOException,NoSuchAlgorithmException
    {
        install(null,file,passwd);
    }
    
    /**
     * Imports a password-protected key file into local storage. After the hex is decrypted with
     * the password, the first two bytes give the version n; for example bytes 00 07 give 7. The
     * plaintext is then re-encrypted under machineKey and written as hex to the file for n,
     * replacing any earlier file for that version.
     */
    public static void install(String qualifier,String file,String passwd) throws IOException,NoSuchAlgorithmException
    {
        RandomAccessFile raf = new RandomAccessFile(file,"r");
        byte[] keydata = new byte[(int)raf.length()];
        raf.readFully(keydata,0,keydata.length);
        raf.close();
        
        // strip trailing whitespace before decoding the hex text
        int i;
        // Skips every trailing byte with value 32 or less (spaces, newlines, control bytes). i
        // ends on the last byte to keep, or at -1 for an all-blank file.
        for (i=keydata.length-1;i>=0 && keydata[i]<=32;i--) { }
        keydata = Convert.unhexify(new String(keydata,0,i+1));
        
        Seed seed  = new Seed(passwd.getBytes());
        byte[] decrypted = new byte[keydata.length];
        int decryptedLen = seed.decrypt(keydata,0,keydata.length,decrypted,0);                
        
        // A result of -1 means the data did not decrypt, so nothing is written and the marker is
        // untouched.
        if (decryptedLen==-1) throw new IOException("keypair install decrypt");
        
        int n = (decrypted[0]&0xff)<<8 | decrypted[1]&0xff;
        
        seed = new Seed(machineKey());
        keydata = seed.encrypt(decrypted,0,decryptedLen);

        
        File keypair_file = fileFor(qualifier,n);
        keypair_file.getParentFile().mkdirs();
        
        FileOutputStream fos = new FileOutputStream(keypair_file);
        
        fos.write(Convert.hexify(keydata).getBytes());

        fos.close();
        
        // record the last installed version, which only rises
        File vFile = fileFor(qualifier,-1);
        // A missing marker counts as version 0, so the first install of any positive version
        // creates it. Installing an older version leaves the marker alone.
        int lastVersionNo = 0;
        if (vFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(vFile));
            try {
                lastVersionNo = Integer.parseInt(br.readLine().trim());
            } finally {
                br.close();
            }
        }
        if (lastVersionNo<n) {
            fos = new FileOutputStream(vFile);
            fos.write(String.valueOf(n).getBytes());
            fos.close();
        }
    }
    
    private static ECC_KeyPair loadKeyPair(int version) throws IOException,NoSuchAlgorithmException
    {
        return loadKeyPair(null,version);
    }
    
    /**
     * Reads and decrypts one stored version with the machine key. A missing file throws
     * FileNotFoundException from RandomAccessFile, and the decrypted length goes straight to the
     * parser.
     */
    private static ECC_KeyPair loadKeyPair(String qualifier,int version) throws IOException,NoSuchAlgorithmException
    {
        byte[] data = null;
        
        RandomAccessFile raf  = new RandomAccessFile(fileFor(qualifier,version),"r");
        data = new byte[(int)raf.length()];
        raf.readFully(data,0,data.length);
        raf.close();

        // strip trailing whitespace before decoding the hex text
        int i;
        for (i=data.length-1;i>=0 && data[i]<=32;i--) { }
        data = Convert.unhexify(new String(data,0,i+1));
        
        Seed seed = new Seed(machineKey());
        byte[] buffer = new byte[data.length];
        int len=seed.decrypt(data,0,data.length,buffer,0);
        return new ECC_KeyPair(buffer,0,len);
    }
    
    /**
     * Reads a password-encrypted hex key file directly, without touching local storage or the
     * static registry. The version in the data is kept on the pair but not recorded anywhere.
     */
    public static ECC_KeyPair load(String file,String passwd) throws IOException,NoSuchAlgorithmException
    {
        RandomAccessFile raf  = new RandomAccessFile(file,"r");
        byte[] data = new byte[(int)raf.length()];
        raf.readFully(data,0,data.length);
        raf.close();
        
        // strip trailing whitespace before decoding the hex text
        int i;
        for (i=data.length-1;i>=0 && data[i]<=32;i--) { }
        data = Convert.unhexify(new String(data,0,i+1));
        
        // first load and decrypt our default key pair
        Seed seed = new Seed(passwd.getBytes());
        byte[] buffer = new byte[data.length];
        int len=seed.decrypt(data,0,data.length,buffer,0);

        if (len==-1) throw new IOException("keypair load decrypt");
        
        return new ECC_KeyPair(buffer,0,len);
    }
    
    public static ECC_KeyPair load() throws IOException,NoSuchAlgorithmException,NullPointerException
    {    
        return load(null);
    }
        
    /**
     * Fills the registry for one qualifier from local storage and returns its newest pair. It
     * first makes sure both maps have an entry, so later calls for this qualifier find them even
     * when it returns null because X8BYTE_HOME is remotehost. The marker must exist and start with
     * a number, and the newest version must load or the exception propagates. Older versions, from
     * n-1 down to 1, are tried and skipped on any failure, so a marker of 3 loads 3, then 2 and 1,
     * and version 0 is never loaded.
     */
    public static ECC_KeyPair load(String qualifier) throws IOException,NoSuchAlgorithmException,NullPointerException
    {
        // maps are keyed by the placeholder name, files by the original qualifier
        String key = qualifier==null ? UNQUALIFIED_KEYPAIR : qualifier;
	  
	Map<String,ECC_KeyPair> versionKeyPair;
	 
	if ((versionKeyPair=keyPairs.get(key))==null) {
            versionKeyPair = new HashMap<String,ECC_KeyPair>();
            keyPairs.put(key,versionKeyPair);
	}
	  
        Integer lastVersion;
	if ((lastVersion=lastVersions.get(key))==null) {
            lastVersion = new Integer(0);
            lastVersions.put(key,lastVersion);
	}

	  int lastVersionNo;
	  
	File vFile;
        if ((vFile=fileFor(qualifier,-1))==null) return null;
                    
        BufferedReader br=new BufferedReader(new FileReader(vFile));	  
        try {
            // The marker value replaces whatever last version was cached before, even one that
            // update had raised higher.
            lastVersion=new Integer(lastVersionNo=Integer.parseInt(br.readLine().trim()));
            lastVersions.put(key,lastVersion);
        } finally {
            br.close();
        }

        ECC_KeyPair keyPair = loadKeyPair(qualifier,lastVersionNo);
	versionKeyPair.put(String.valueOf(lastVersionNo),keyPair);

        for (int i=lastVersionNo-1;i>0;i--) {
            try {
                    keyPair = loadKeyPair(qualifier,i);
                    versionKeyPair.put(String.valueOf(i),keyPair);
            } catch (Exception _e) {/*ign*/}
        }
		
	// Passing -1 asks getFromVersion for the pair at the cached last version, which was just
	// loaded.
	return getFromVersion(qualifier,-1);
    }
    
    public static ECC_KeyPair update(byte m[],int off,int len) throws IllegalArgumentException
    {
        return update(null,m,off,len);
    }
    
    /**
     * Adds a serialized pair to the registry under its own version, replacing any pair with that
     * number, and raises the cached last version if the new one is higher. The qualifier must have
     * been loaded first; otherwise the map lookups return null, and unboxing throws
     * NullPointerException after the data is parsed.
     */
    public static ECC_KeyPair update(String qualifier,byte m[],int off,int len) throws IllegalArgumentException
    {
        if (qualifier==null) {
            qualifier = UNQUALIFIED_KEYPAIR;
        }
        Map<String,ECC_KeyPair> versionKeyPair = keyPairs.get(qualifier);
        Integer max_version = lastVersions.get(qualifier);
        ECC_KeyPair new_version=new ECC_KeyPair(m,off,len);
        short v;
        if ((v=new_version.version())>max_version.intValue())
        {
            max_version = new Integer(v);
            lastVersions.put(qualifier,max_version);
        }
        versionKeyPair.put(String.valueOf(v),new_version);
        
        return new_version;
    }
    
    /**
     * y_compressed holds a leading selector byte and then x, from which get_y recovers y. A fresh
     * random u gives uG, which is added to the decoded point. The characters of hex_mid, read as
     * one unsigned big-endian integer, are inverted modulo q, multiplied by the sum's x and then
     * by the private key, and u is added, all modulo q.
     */
    public ECC_Point keygen(String hex_mid,byte[] y_compressed) 
    {
        BigInteger d = this.privateKey;    
        
        ECC_Curve ecc_my = curve.affine_curve();

        byte[] x_bytes= Arrays.copyOfRange(y_compressed,1,y_compressed.length);

        BigInteger x = new BigInteger(1,x_bytes);
        BigInteger y = ecc_my.get_y(y_compressed[0],x);
            
        ECC_Point p1 = new ECC_Point(x,y,BigInteger.ONE);
        
        BigInteger u = ecc_my.getRandomInteger();
        ECC_Point p2 = ecc_my.scalarMultiply(ecc_my.G(),u);        

        ECC_Point mid_point = ecc_my.addPoint(p2,p1);        
        
        BigInteger p = new BigInteger(1,hex_mid.getBytes());
        // modInverse throws ArithmeticException when the value shares a factor with q, for example
        // when it is zero modulo q.
        p = p.modInverse(ecc_my.q());
        
        BigInteger s = mid_point.x();
        
        p = p.multiply(s).mod(ecc_my.q());
        
        BigInteger k = d.multiply(p).mod(ecc_my.q());
        
        BigInteger t = k.add(u).mod(ecc_my.q());
        
        // Unlike the other points built in this class, z is zero here. x holds the scalar t, and y
        // holds the sum's compressed encoding read as a signed integer instead of a coordinate.
        return new ECC_Point(t,new BigInteger(mid_point.compress()),BigInteger.ZERO);
    }
    
    public static int getLastVersion()
    {
        return getLastVersion(null);
    }
    
    /**
     * Throws NullPointerException if load has not yet run for the qualifier, because the cached
     * value is unboxed directly.
     */
    public static int getLastVersion(String qualifier)
    {
        if (qualifier==null) {
            qualifier = UNQUALIFIED_KEYPAIR;
        }
        Integer max_version = lastVersions.get(qualifier);
        return max_version.intValue();
    }
    
    public static int getSize()
    {
        return getSize(null);
    }
    
    /**
     * Counts the versions held in memory, which can be fewer than the last version when older
     * files failed to load.
     */
    public static int getSize(String qualifier)
    {
        if (qualifier==null) {
            qualifier = UNQUALIFIED_KEYPAIR;
        }
        Map<String,ECC_KeyPair> currentKeyPairs = keyPairs.get(qualifier);

        return currentKeyPairs.size();
    }
    
    public static ECC_KeyPair getFromVersion(int i) throws NullPointerException
    {
        return getFromVersion(null,i);
    }
    /**
     * Returns the cached pair for version i, where -1 means the last version. Values above the
     * last version or below -1 throw NullPointerException with a message such as "keypair version:
     * 5> 3". A version in range that is not in the map, such as one whose file failed to load,
     * returns null.
     */
    public static ECC_KeyPair getFromVersion(String qualifier,int i) throws NullPointerException
    {
        if (qualifier==null) {
            qualifier = UNQUALIFIED_KEYPAIR;
        }
        Map<String,ECC_KeyPair> currentKeyPairs = keyPairs.get(qualifier);
        
        int lastVersion = lastVersions.get(qualifier).intValue();
        
        if (i>lastVersion) {
            String msg = "keypair version: " + String.valueOf(i + "> " + lastVersion);
            throw new NullPointerException(msg);
        }
        
        if (i<-1) {
            String msg = "keypair version: " + String.valueOf(i + "< " + -1);
            throw new NullPointerException(msg);
        }
        
        if (i==-1) {
            return currentKeyPairs.get(String.valueOf(lastVersion));
        } else {
            return currentKeyPairs.get(String.valueOf(i));
        }
    }
    
    /**
     * Returns the inverse of k times (h + r·d), all modulo q, where d is the private key and q is
     * the order reported by the affine curve. k must be invertible modulo q, or modInverse throws
     * ArithmeticException.
     */
    public BigInteger ecds0(BigInteger k,BigInteger r,BigInteger h) 
    {
        ECC_Curve ecc_my = this.curve.affine_curve();
        
        return k.modInverse(ecc_my.q()).multiply(h.add(r.multiply(privateKey))).mod(ecc_my.q());
    }
    
    /**
     * Returns the inverse of s times (r·W + h·G), with the inverse taken modulo q. Multiplying the
     * point sum by the inverse gives the same point as adding (h/s)G and (r/s)W. It uses no
     * private data, so a public-only pair works.
     */
    public ECC_Point ecdv0(BigInteger s,BigInteger h,BigInteger r,ECC_Point W) 
    {
        ECC_Curve ecc_my = this.curve.affine_curve();
        
        BigInteger w = s.modInverse(ecc_my.q());
        ECC_Point v = ecc_my.addPoint(ecc_my.scalarMultiply(W,r),ecc_my.scalarMultiply(ecc_my.G(),h));
        return ecc_my.scalarMultiply(v,w);
    }
}
