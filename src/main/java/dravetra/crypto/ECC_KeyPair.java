/*
 * Holds three curve scalars d0–d2 and their points H0–H2 on a named curve, together with a version
 * number and an opaque data payload. The byte constructors parse a length-prefixed layout,
 * toByteArray writes it, and getPublic writes the same layout with the scalars zeroed.
 * Password-encrypted hex files are decrypted by load(String,String) and install, and install
 * re-encrypts them with a host-derived key so that loadVersion, loadFile and the loaders can read
 * them from a store under an environment-variable directory. A static map shared by every
 * instance, together with lastVersion, caches parsed pairs, so load(...) or update(...) must fill
 * it before getFromVersion or lookup return anything. The instance methods sign, verify, agree
 * keys, keyed-hash and derive per-node pairs from the scalars.
 */
package dravetra.crypto;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ECC_KeyPair
{
	/**
	 * The curve that all point arithmetic goes through; most methods use g.affine_curve(), but
	 * generate's H1 and ecdh, ecdh0 and ecdh1 call g directly.
	 */
	private ECC_Curve g;
	
	/**
	 * Scalars; in the constructors a zero scalar leaves its matching point unset.
	 */
	private BigInteger d0;
	private BigInteger d1;
	private BigInteger d2;

	private	int version = 0;
	
	/**
	 * Points matching d0..d2; compact parsing and the four-argument constructor compute each one
	 * as its scalar times affine.G(), otherwise they are taken as given.
	 */
	private	ECC_Point H0;
	private	ECC_Point H1;
	private	ECC_Point H2;
	
	/**
	 * Payload serialized with a four-byte length; null and empty both write length zero, and both
	 * parse back as null.
	 */
	private byte[] data = null;
	
	/**
	 * Cache shared by every instance. load() and update(byte[],...) key it by decimal version such
	 * as "3"; load(String,boolean) and update(String,...) key it by lookupName's name-plus-version
	 * form.
	 */
	private static HashMap<String, ECC_KeyPair> keyMap = new HashMap();
	/**
	 * Highest version the loaders and update have seen; getFromVersion rejects larger versions and
	 * resolves -1 to this one.
	 */
	private static int lastVersion = 0;
		
	/**
	 * Derives each point from a nonzero scalar by multiplying the affine generator, so a zero
	 * scalar leaves that point null. A null argument raises NullPointerException naming the
	 * parameter.
	 */
	public ECC_KeyPair(ECC_Curve g, BigInteger d0, BigInteger d1, BigInteger d2)	throws NullPointerException
	{
		this.g	=	g;

		if(g == null)	throw new NullPointerException	("g");

		this.d0	=	d0;

		if(d0 == null)	throw new NullPointerException	("d0");

		this.d1	=	d1;

		if(d1 == null)	throw new NullPointerException	("d1");		
		
		this.d2	=	d2;

		if(d2 == null)	throw new NullPointerException	("d2");		

		ECC_Curve affine = g.affine_curve();
				
		if(!d0.equals(BigInteger.ZERO)) H0 = affine.scalarMultiply(affine.G(), d0);
		if(!d1.equals(BigInteger.ZERO)) H1 = affine.scalarMultiply(affine.G(), d1);		
		if(!d2.equals(BigInteger.ZERO)) H2 = affine.scalarMultiply(affine.G(), d2);	
	}	

	/**
	 * The delegated constructor first computes points from the scalars, then all three are
	 * overwritten, so the supplied points win even when they are null.
	 */
	public ECC_KeyPair(ECC_Curve g, BigInteger d0, BigInteger d1, BigInteger d2, ECC_Point H0, ECC_Point H1, ECC_Point H2)	throws NullPointerException
	{
		this(g, d0, d1, d2);

		this.H0	=	H0;	
		this.H1	=	H1;
		this.H2	=	H2;
	}
	
	public ECC_KeyPair(byte[] data, int offset, int length) throws IllegalArgumentException
	{
		this(true, data, offset, length);
	}
	
	/**
	 * Field order must match toByteArray: a four-byte version, a length byte and the curve name,
	 * three length-prefixed two's-complement scalars, a four-byte data length and the data, then,
	 * only when compact is false, nine length-prefixed coordinates x, y, z for H0, H1 and H2.
	 */
	public ECC_KeyPair(boolean compact, byte[] data, int offset, int length) throws IllegalArgumentException
	{
		ByteArrayInputStream bs = new ByteArrayInputStream(data, offset, length);
		
		try
		{
			/** version */
			
			version = (bs.read() & 255) << 24;
			// With the line above, the version is assembled most significant byte first, so bytes
			// 00 00 01 02 give 258.
			version |= (bs.read() & 255) << 16;	
			version |= (bs.read() & 255) << 8;
			version |= (bs.read() & 255) << 0;
			
			/** g */
			
			byte[] dummy = new byte [bs.read() & 255];
			
			bs.read(dummy, 0, dummy.length);
			
			// The name must be one that curveByName accepts, or IllegalArgumentException ends the
			// parse.
			g = curveByName(new String(dummy));
			
			/** d0 */
			
			dummy = new byte [bs.read() & 255];			
			
			bs.read(dummy, 0, dummy.length);

			// new BigInteger(byte[]) reads two's-complement big-endian, matching
			// BigInteger.toByteArray on the writing side, so the sign survives the round trip.
			d0 = new BigInteger(dummy);		
			
			/** d1 */
			
			dummy = new byte [bs.read() & 255];			
			
			bs.read(dummy, 0, dummy.length);

			d1 = new BigInteger(dummy);
			
			/** d2 */
			
			dummy = new byte [bs.read() & 255];
			
			bs.read(dummy, 0, dummy.length);

			d2 = new BigInteger(dummy);
			
			/** data */
			
			int dummyLen = (bs.read() & 255) << 24;
			
			// The data length uses the same big-endian assembly; bytes 00 00 01 00 give 256.
			dummyLen |= (bs.read() & 255) << 16;
			dummyLen |= (bs.read() & 255) << 8;
			dummyLen |= (bs.read() & 255) << 0;
			
			if(dummyLen > 0)
			{
				data = new byte[dummyLen];
				
				bs.read(data, 0, data.length);
			}
			else
			{
				data = null;
			}
			
			
			if(!compact)
			{
				/** H0 */

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				BigInteger x = new BigInteger(dummy);

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				BigInteger y = new BigInteger(dummy);
				
				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				BigInteger z = new BigInteger(dummy);
				
				H0 = new ECC_Point(x, y, z);				
							
				/** H1 */

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				x = new BigInteger(dummy);

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				y = new BigInteger(dummy);
				
				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				z = new BigInteger(dummy);
				
				H1 = new ECC_Point(x, y, z);
				
				/** H2 */

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				x = new BigInteger(dummy);

				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				y = new BigInteger(dummy);
				
				dummy = new byte [bs.read() & 255];
				bs.read(dummy, 0, dummy.length);
				z = new BigInteger(dummy);
				
				H2 = new ECC_Point(x, y, z);
			}
			else
			{
				// Compact input carries no points, so they are recomputed from the scalars; zero
				// scalars, as getPublic writes, leave their points null.
				ECC_Curve affine = g.affine_curve();

				if(!d0.equals(BigInteger.ZERO)) H0 = affine.scalarMultiply(affine.G(), d0);
				if(!d1.equals(BigInteger.ZERO)) H1 = affine.scalarMultiply(affine.G(), d1);
				if(!d2.equals(BigInteger.ZERO)) H2 = affine.scalarMultiply(affine.G(), d2);
			}
		}
		
		finally
		{
			try
			{
				bs.close();
			}
			
			catch(Exception ex)
			{
				
			}
		}
	}

	/**
	 * Any name other than the three listed raises IllegalArgumentException with the name as its
	 * message.
	 */
	private ECC_Curve curveByName(String name) throws IllegalArgumentException
	{
		if(name.equals("X25519")) return new ECC_Curve_X25519();
		
		if(name.equals("W25519")) return new ECC_Curve_W25519();

		if(name.equals("Secp256k1")) return new ECC_Curve_Secp256k1();
		
		throw new IllegalArgumentException(name);
	}

	public ECC_Curve g()
	{
		return	g;
	}
	
	public ECC_Point H0()
	{
		return H0;
	}
	
	public ECC_Point H1()
	{
		return H1;
	}
	
	public ECC_Point H2()
	{
		return H2;
	}
	
	public int version()
	{
		return version;
	}
	
	public int version(int version)
	{
		// generate uses this setter to copy this pair's version into the pairs it derives.
		return this.version = version;
	}
	
	public byte[] data()
	{
		return data;
	}
	
	public byte[] data(byte[] data)
	{
		// Stores the caller's array reference as it is.
		return this.data = data;
	}

	/**
	 * Reads name's default-charset bytes as a signed integer and requires it to equal d0, which
	 * holds for pairs that generate made from the same name. It returns name, the separator and
	 * the version, e.g. "node/3" on Unix for version 3. On a mismatch it throws
	 * IllegalArgumentException, which makes the loaders skip that file.
	 */
	public String lookupName(String name)
	{
		if(!new BigInteger(name.getBytes()).equals(d0))
		{
			throw new IllegalArgumentException	("node name not matched");
		}

		StringBuffer result = new StringBuffer(name);
		
		result.append(File.separator);
		result.append(String.valueOf(version));
		
		return result.toString();
	}

	/**
	 * Returns an empty list when homeDirectory returns null or the directory cannot be listed. An
	 * unset environment variable propagates NullPointerException from homeDirectory.
	 */
	public ArrayList<String> lookupSiblings(String name)
	{
		ArrayList<String> result = new ArrayList();
		
		String home = homeDirectory();
		
		File[] filez = home == null ? null : new File(home).listFiles();
		
		if(filez == null)
		{
			return result;
		}
				
		for(int c = 0; c < filez.length; c++)
		{
			if(filez [c].isDirectory())
			{
				if(!filez [c].getName().equals(name))
				{
					result.add(filez [c].getName());
				}
			}
		}		
		
		return result;
	}
	
	/**
	 * Scalars and data are always written; the three points are written only when compact is
	 * false, which then requires all of them to be non-null. Each scalar and coordinate has a
	 * one-byte length prefix, so its encoding must fit in 255 bytes.
	 */
	public byte[] toByteArray(boolean compact)
	{		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		try
		{
			/** version */

			byte[] dummy = Convert.int2Bytes(version);		
					
			bs.write(dummy, 0, dummy.length);			
			
			/** g */
			
			dummy = g.toByteArray();
			
			bs.write(dummy, 0, dummy.length);
			
			/** d0 */
			
			dummy = d0.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** d1 */
			
			dummy = d1.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** d2 */
			
			dummy = d2.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** data */
			
			dummy = Convert.int2Bytes(data == null ? 0 : data.length);
	
			bs.write(dummy, 0, dummy.length);	
			
			if(data != null)
			{
				bs.write(data, 0, data.length);

			}			
			
			if(!compact)
			{
				/** H0 */
				
				dummy = H0.x().toByteArray();
	
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H0.y().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H0.z().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				/** H1 */
				
				dummy = H1.x().toByteArray();
	
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H1.y().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H1.z().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				/** H2 */
				
				dummy = H2.x().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H2.y().toByteArray();
	
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
				
				dummy = H2.z().toByteArray();
				
				bs.write(dummy.length & 255);		
				bs.write(dummy, 0, dummy.length);
			}

			return bs.toByteArray();
		}
		
		finally
		{		
			try
			{
				bs.close();
			}
			
			catch(Exception ex)
			{				
				
			}
		}
	}
	
	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * Writes the non-compact layout with every scalar replaced by zero; BigInteger.ZERO encodes as
	 * the single byte 0, so each scalar takes two bytes (length 1, value 0). All three points must
	 * be non-null. Parse the output with compact false, because compact parsing would recompute
	 * the points from the zero scalars and leave them null.
	 */
	public byte[] getPublic()
	{		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();

		try
		{
			/** version */
			
			byte[] dummy = Convert.int2Bytes(version);		
			
			bs.write(dummy, 0, dummy.length);
			
			/** g */
			
			dummy = g.toByteArray();
			
			bs.write(dummy, 0, dummy.length);
			
			/** d0 */
			
			dummy = BigInteger.ZERO.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** d1 */
			
			dummy = BigInteger.ZERO.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** d2 */
			
			dummy = BigInteger.ZERO.toByteArray();
			
			bs.write(dummy.length & 255);
			bs.write(dummy, 0, dummy.length);
			
			/** data */
			
			dummy = Convert.int2Bytes(data == null ? 0 : data.length);
	
			bs.write(dummy, 0, dummy.length);	
			
			if(data != null)
			{
				bs.write(data, 0, data.length);

			}
			
			/** H0 */
			
			dummy = H0.x().toByteArray();

			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H0.y().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H0.z().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			/** H1 */
			
			dummy = H1.x().toByteArray();

			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H1.y().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H1.z().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			/** H2 */
			
			dummy = H2.x().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H2.y().toByteArray();

			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);
			
			dummy = H2.z().toByteArray();
			
			bs.write(dummy.length & 255);		
			bs.write(dummy, 0, dummy.length);

			return bs.toByteArray();
		}
		
		finally
		{		
			try
			{
				bs.close();
			}
			
			catch(Exception ex)
			{				
				
			}
		}		
	}
	
	/**
	 * The digest covers two fixed 16-byte blocks and then the local host's address text, so the
	 * key changes whenever that address changes. Files that install wrote then no longer decrypt
	 * to the same plaintext in loadVersion or loadFile.
	 */
	private static byte[] hostKey() throws IOException, NoSuchAlgorithmException
	{
		Sha1 sha1 = new	Sha1();
		
		// placeholder salt
		byte[] dummy = new byte[] {		
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
				};
		
		sha1.update(dummy,0,dummy.length);
		
		// placeholder salt
		dummy = new byte[] {
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
				0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0
				};
		
		sha1.update(dummy, 0, dummy.length);
		
		dummy = InetAddress.getLocalHost().getHostAddress().getBytes();
		
		sha1.update(dummy, 0, dummy.length);
		
		return sha1.digest();
	}
	
	/**
	 * An unset X8BYTE_HOME raises NullPointerException, and the value "remotehost" returns null,
	 * which callers treat as having no local store. Otherwise the result appends two fixed
	 * subdirectory levels and a trailing separator, so file names can be concatenated directly.
	 */
	private static String homeDirectory()
	{
		String result;
		
		result = System.getenv	("X8BYTE_HOME");
		
		if(result == null)
		{
			throw new NullPointerException("X8BYTE_HOME");
		}
		
		if("remotehost".equals(result))
		{
			return null;
		}
		
		result	+=	File.separator	+	new	String	(new byte[] {'.','x','8'});
		result	+=	File.separator	+	new	String	(new byte[] {'2'});
		result	+=	File.separator;	
		
		return result;
	}
	
	/**
	 * A version of -1 selects the fixed file that holds the current version number; any other
	 * value uses its decimal text, so 7 maps to root + "7". Returns null when homeDirectory does.
	 */
	private static File fileForVersion(int version)
	{
		String	dirName;

		if((dirName = homeDirectory()) == null)
		{
			return null;
		}
		
		String filName;
		
		if(version == -1)
		{
			filName	=	dirName	+	(char)0x76;//"v";
		}

		else
		{
			filName	=	dirName	+	String.valueOf(version);
		}

		return new File(filName);
	}
	
	public static ECC_KeyPair load(String filePathName, String password) throws IOException, NoSuchAlgorithmException
	{	
		return load(true, filePathName, password);
	}
	
	/**
	 * The file holds hex text, which is unhexified and then decrypted with a Seed keyed by the
	 * password bytes. A result of -1 becomes IOException("corrupt"); otherwise only the decrypted
	 * prefix of that length is parsed. Nothing is added to keyMap.
	 */
	public static ECC_KeyPair load(boolean compact, String filePathName, String password) throws IOException, NoSuchAlgorithmException
	{
		RandomAccessFile fin = new RandomAccessFile(filePathName, "r");
		
		byte[] dummy = new byte[(int)fin.length()];
		
		fin.readFully(dummy, 0, dummy.length);
		fin.close();
		
		dummy = Convert.unhexify(new String(dummy));
			
		Seed seed1 = new Seed(password.getBytes());
		
		byte[] buf1	=	new byte[dummy.length];
		int buf1len	=	seed1.decrypt(dummy, 0, dummy.length, buf1, 0);
		
		if(buf1len == -1)
		{
			throw new IOException("corrupt");
		}
		
		return new ECC_KeyPair(compact, buf1, 0, buf1len);
	}
	
	/**
	 * Decrypts as load(String,String) does, then re-encrypts the plaintext with the host key and
	 * writes it as hex to the file for its version, where load() finds it.
	 */
	public static void install(String filePathName, String password) throws IOException, NoSuchAlgorithmException
	{
		RandomAccessFile fin = new RandomAccessFile(filePathName, "r");
		
		byte[] dummy = new byte[(int)fin.length()];
		
		fin.readFully(dummy, 0, dummy.length);
		fin.close();
		
		dummy = Convert.unhexify(new String(dummy));
			
		Seed seed1 = new Seed(password.getBytes());
		
		byte[] buf1	=	new byte[dummy.length];
		int buf1len	=	seed1.decrypt(dummy, 0, dummy.length, buf1, 0);
		
		if(buf1len == -1)
		{
			throw new IOException("corrupt");
		}
		
		// The first four plaintext bytes are the serialized version, so the target file is named
		// without parsing the whole pair.
		int ver1 = Convert.bytes2Int(buf1, 0);
		
		Seed seed2 = new Seed(hostKey());
		
		byte[] buf2	=	seed2.encrypt(buf1, 0, buf1len);
		
		File fil1	= fileForVersion(ver1);
		
		FileOutputStream fou = new FileOutputStream(fil1);
		
		fou.write(Convert.hexify(buf2).getBytes());
		fou.close();
	}
	
	/**
	 * Parsing supplies the version and, through lookupName, checks that nodeName matches d0. The
	 * file goes to root + nodeName + separator + version, which load(String,boolean) scans. The
	 * nodeName directory must already exist, or FileOutputStream throws FileNotFoundException.
	 */
	public static void install(String nodeName, String filePathName, String password) throws IOException, NoSuchAlgorithmException
	{
		RandomAccessFile fin = new RandomAccessFile(filePathName, "r");
		
		byte[] dummy = new byte[(int)fin.length()];
		
		fin.readFully(dummy, 0, dummy.length);
		fin.close();
		
		dummy = Convert.unhexify(new String(dummy));
			
		Seed seed1 = new Seed(password.getBytes());
		
		byte[] buf1	=	new byte[dummy.length];
		int buf1len	=	seed1.decrypt(dummy, 0, dummy.length, buf1, 0);
		
		if(buf1len == -1)
		{
			throw new IOException("corrupt");
		}
		
		ECC_KeyPair kyp1 = new ECC_KeyPair(buf1, 0, buf1.length);
		
		File fil1 = new File(homeDirectory() + kyp1.lookupName(nodeName));
		
		Seed seed2 = new Seed(hostKey());
		
		byte[] buf2	=	seed2.encrypt(buf1, 0, buf1len);
		
		FileOutputStream fou = new FileOutputStream(fil1);
		
		fou.write(Convert.hexify(buf2).getBytes());
		fou.close();	
	}
	
	private static ECC_KeyPair loadPublic(int version) throws IOException, NoSuchAlgorithmException
	{
		return loadVersion(true, version);
	}
	
	/**
	 * Decrypts with the host key instead of a password and parses as many bytes as decrypt
	 * reports.
	 */
	private static ECC_KeyPair loadVersion(boolean compact, int version) throws IOException, NoSuchAlgorithmException	
	{		
		RandomAccessFile fin = new RandomAccessFile(fileForVersion(version), "r");
		
		byte[] dummy = new byte[(int)fin.length()];
		
		fin.readFully(dummy, 0, dummy.length);
		fin.close();
		
		dummy = Convert.unhexify(new String(dummy));
		
		Seed seed1 = new Seed(hostKey());
		
		byte[] buf	=	new byte[dummy.length];
		int buflen	=	seed1.decrypt(dummy, 0, dummy.length, buf, 0);
		
		return new ECC_KeyPair(compact, buf, 0, buflen);
	}
	
	/**
	 * Same steps as loadVersion, but for an explicit file, as used when scanning a node directory.
	 */
	private static ECC_KeyPair loadFile(boolean compact, File file) throws IOException, NoSuchAlgorithmException	
	{		
		RandomAccessFile fin = new RandomAccessFile(file, "r");
		
		byte[] dummy = new byte[(int)fin.length()];
		
		fin.readFully(dummy, 0, dummy.length);
		fin.close();
		
		dummy = Convert.unhexify(new String(dummy));
		
		Seed seed1 = new Seed(hostKey());
		
		byte[] buf	=	new byte[dummy.length];
		int buflen	=	seed1.decrypt(dummy, 0, dummy.length, buf, 0);
		
		return new ECC_KeyPair(compact, buf, 0, buflen);
	}
	
	public static ECC_KeyPair load()	throws IOException, NoSuchAlgorithmException, NullPointerException
	{
		return load(true);
	}
	
	/**
	 * Reads the current version from the first line of the file named for -1 and loads that
	 * version, letting any failure propagate. Every lower version down to 1 is then tried, and
	 * missing or unreadable ones are skipped silently. With current version 3, keys "3", "2" and
	 * "1" are attempted and the pair under "3" is returned. With no local store it sets
	 * lastVersion to 0 and returns null.
	 */
	public static ECC_KeyPair load(boolean compact)	throws IOException, NoSuchAlgorithmException, NullPointerException
	{
		File filCur;

		if((filCur = fileForVersion(-1)) == null)
		{
			lastVersion = 0;
			
			return null;
		}

		BufferedReader bufCur = new BufferedReader(new FileReader(filCur));
		
		try
		{
			String verCur = bufCur.readLine();

			// A non-numeric line raises NumberFormatException; the finally block closes the reader
			// in either case.
			lastVersion	=	Integer.parseInt(verCur.trim());
		}
		
		finally
		{
			bufCur.close();
		}
		
		keyMap.put(String.valueOf(lastVersion), loadVersion(compact, lastVersion));
		
		int ver = lastVersion - 1;
		
		while(ver > 0)
		{
			try
			{
				keyMap.put(String.valueOf(ver), loadVersion(compact, ver));			
			}
			
			catch (Exception ete)
			{
				
			}
			
			ver--;
		}
				
		return getFromVersion(-1);
	}
	
	/**
	 * Files that fail to decrypt, fail to parse, or whose d0 does not match fileName are skipped.
	 * lastVersion rises to the highest version loaded. The returned pair is the last one loaded in
	 * listFiles order, which File leaves unspecified, so it need not be the newest; it is null
	 * when none load.
	 */
	public static ECC_KeyPair load(String fileName, boolean compact)	throws IOException, NoSuchAlgorithmException, NullPointerException
	{
		File filCur;

		if(!(filCur = new File(homeDirectory() + fileName)).exists())
		{
			throw new IOException("not exists");
		}
		
		if(!filCur.isDirectory())
		{
			throw new IOException("not directory");
		}
		
		File[] files;
		
		if((files = filCur.listFiles()) == null)
		{
			throw new IOException("empty directory");
		}
		
		ECC_KeyPair kyp1 = null;
		
		for(int i = 0; i < files.length; i++)
		{
			try
			{
				ECC_KeyPair kyp2 = loadFile(compact, files[i]);
				
				keyMap.put(kyp2.lookupName(fileName), kyp2);
				
				kyp1 = kyp2;
				
				if(lastVersion < kyp1.version())
				{
					lastVersion = kyp1.version();
				}
			}
			
			catch(Exception ete)
			{
				
			}
		}
		
		return kyp1;
	}
	
	public static ECC_KeyPair update(byte[] data, int offset, int length) throws IllegalArgumentException
	{		
		return update(true, data, offset, length);
	}
	
	/**
	 * Caching under the decimal version replaces any pair already stored for that version.
	 */
	public static ECC_KeyPair update(boolean compact, byte[] data, int offset, int length) throws IllegalArgumentException
	{		
		ECC_KeyPair kyp = new ECC_KeyPair(compact, data, offset, length);
		
		int ver = kyp.version();
		
		if(ver > lastVersion)
		{
			lastVersion = ver;
		}
		
		keyMap.put(String.valueOf(ver), kyp);
		
		return kyp;
	}
	
	/**
	 * Caches under lookupName(nodeKey), so a pair whose d0 does not match nodeKey raises
	 * IllegalArgumentException and is not stored.
	 */
	public static ECC_KeyPair update(String nodeKey, boolean compact, byte[] data, int offset, int length) throws IllegalArgumentException
	{		
		ECC_KeyPair kyp = new ECC_KeyPair(compact, data, offset, length);
		
		int ver = kyp.version();
		
		if	(ver	>	lastVersion)
		{
			lastVersion = ver;
		}
		
		keyMap.put(kyp.lookupName(nodeKey), kyp);
		
		return kyp;
	}
	
	public static int getLastVersion()
	{
		return lastVersion;
	}
	
	public static int getSize()
	{
		return keyMap.size();
	}
	
	/**
	 * Versions above lastVersion or below -1 raise NullPointerException; for example, 6 with
	 * lastVersion 5 gives the message "6> 5". A version in range that was never cached returns
	 * null.
	 */
	public static ECC_KeyPair getFromVersion(int version) throws NullPointerException
	{
		if(version > lastVersion)
		{
			throw new NullPointerException(String.valueOf(version + "> " + lastVersion));
		}
		
		if(version < -1)
		{
			throw new NullPointerException(String.valueOf(version + "> -1"));
		}
		
		if(version == -1)
		{
			return keyMap.get(String.valueOf(lastVersion));
		}
		
		return keyMap.get(String.valueOf(version));
	}
	
	/**
	 * Keys are built as lookupName builds them: "node" with version 2 looks up "node", the
	 * separator and "2".
	 */
	public static ECC_KeyPair getFromVersion(String lookupName, int version) throws NullPointerException
	{
		if(version	>	lastVersion)
		{
			throw new NullPointerException(String.valueOf(version + "> " + lastVersion));
		}
		
		if(version < -1)
		{
			throw new NullPointerException(String.valueOf(version + "> -1"));
		}
		
		if(version == -1)
		{
			return keyMap.get(lookupName + File.separator + String.valueOf(lastVersion));
		}
		
		return keyMap.get(lookupName + File.separator + String.valueOf(version));
	}

	public static Set<String> keySet()
	{
		// HashMap.keySet is a live view, so later loads and updates show through it.
		return keyMap.keySet();
	}
	
	public static ECC_KeyPair lookup(String lookupName)
	{
		return keyMap.get(lookupName);
	}
	
	public ECC_KeyPair generate(String nodeName) throws NullPointerException, NoSuchAlgorithmException, IOException
	{
		return generate(nodeName, null, null);
	}
	
	/**
	 * The derived d0 is the name's bytes as an integer, so lookupName(nodeName) accepts the
	 * result; its H0 is this pair's H0, not a point derived from that d0. d1 is dHash of the
	 * password bytes (or of the name when pwd is null) reduced mod g.q(), and H1 is that value
	 * times g.G(). When pwd is given, d1 is then replaced by the password as an integer, while H1
	 * keeps the hashed value.
	 */
	public ECC_KeyPair generate(String nodeName, String pwd, byte[] data) throws NullPointerException, NoSuchAlgorithmException, IOException
	{
		ECC_Curve affine = g.affine_curve();
		
		BigInteger nodeKey;
		
		if(nodeName	==	null)
		{
			throw new NullPointerException("node name");
		}
		
		nodeKey	=	new	BigInteger(nodeName.getBytes());
						
		BigInteger nodD0 = nodeKey;
		ECC_Point nodH0	= H0;		
		BigInteger d1 = pwd == null ? nodeKey : new	BigInteger(pwd.getBytes());
		BigInteger nodD1 = dHash(d1.toByteArray()).mod(g.q());
		ECC_Point nodH1	= g.scalarMultiply(g.G(),nodD1);
		
		if(pwd != null)
		{
			nodD1 = new BigInteger(pwd.getBytes());
		}
		
		// Here d2 = (d0 + h·(nodeKey mod q)) mod q and H2 = h·G, with h = dHash(nodeKey). For
		// example, q = 11, d0 = 4, h = 3 and nodeKey = 20 give (4 + 3·9) mod 11 = 9.
		BigInteger nodHash = dHash(nodeKey.toByteArray());
		BigInteger nodD2 = d0.add(nodHash.multiply(nodeKey.mod(affine.q()))).mod(affine.q());
		ECC_Point nodH2	= affine.scalarMultiply(affine.G(),nodHash);
				
		// The seven-argument constructor lets the computed H0, H1 and H2 replace the points
		// derived from the new scalars.
		ECC_KeyPair kyp = new ECC_KeyPair(g, nodD0, nodD1, nodD2, nodH0, nodH1, nodH2);

		kyp.version(version);
		
		if(data != null)
		{
			kyp.data(data);
		}
		
		return kyp;
	}
	
	/**
	 * A zero result cannot be told apart from a stored d0 that is itself zero.
	 */
	public BigInteger d0_ifNode(String nodeKey)
	{
		if(new BigInteger(nodeKey.getBytes()).equals(d0))
		{
			return d0;
		}
		
		return	BigInteger.ZERO;
	}
	
	/**
	 * Computes s = (h + r·d0)·k⁻¹ mod q. For example, q = 7, k = 3 (inverse 5), h = 2, r = 1 and
	 * d0 = 4 give 6·5 = 30 ≡ 2. If k has no inverse mod q, modInverse throws ArithmeticException.
	 */
	public BigInteger ecds0(BigInteger k, BigInteger r, BigInteger h) // ECDSA
	{
		ECC_Curve affine = g.affine_curve();
				
		return h.add(r.multiply(d0)).multiply(k.modInverse(affine.q())).mod(affine.q());
	}
	
	/**
	 * Same formula with d1 as the scalar.
	 */
	public BigInteger ecds1(BigInteger k, BigInteger r, BigInteger h) // ECDSA
	{
		ECC_Curve affine = g.affine_curve();
		
		return h.add(r.multiply(d1)).multiply(k.modInverse(affine.q())).mod(affine.q());
	}

	/**
	 * Same formula with d2 as the scalar.
	 */
	public BigInteger ecds2(BigInteger k, BigInteger r, BigInteger h) // ECDSA
	{
		ECC_Curve affine = g.affine_curve();

		return h.add(r.multiply(d2)).multiply(k.modInverse(affine.q())).mod(affine.q());
	}
	
	/**
	 * Returns s⁻¹·(r·Q + h·G). If s came from ecds0 with nonce k and Q = d0·G, this equals k·G,
	 * because (h + r·d0)·G·k/(h + r·d0) = k·G, so comparing it with r checks the signature.
	 */
	public ECC_Point ecdv(BigInteger s, BigInteger r, BigInteger h, ECC_Point Q)
	{
		ECC_Curve affine = g.affine_curve();
		
		return affine.scalarMultiply(affine.addPoint(affine.scalarMultiply(Q, r), affine.scalarMultiply(affine.G(), h)), s.modInverse(affine.q()));
	}
	
	public ECC_Point ecdv0(BigInteger s, BigInteger r, BigInteger H, ECC_Point Q)
	{
		// Only this pair's own H0 is accepted; any other Q returns ECC_Point.O without computing
		// anything.
		if(!H0.equals(Q)) return ECC_Point.O;

		ECC_Curve affine = g.affine_curve();

		return affine.scalarMultiply(affine.addPoint(affine.scalarMultiply(Q, r),
		
				affine.scalarMultiply(affine.G(), H)), s.modInverse(affine.q()));
	}	
	
	public ECC_Point ecdv1(BigInteger s, BigInteger r, BigInteger H, ECC_Point Q)
	{
		// Accepts only this pair's H1; any other Q returns ECC_Point.O.
		if(!H1.equals(Q)) return ECC_Point.O;

		ECC_Curve affine = g.affine_curve();

		return affine.scalarMultiply(affine.addPoint(affine.scalarMultiply(Q, r),
		
				affine.scalarMultiply(affine.G(), H)), s.modInverse(affine.q()));
	}
	
	public ECC_Point ecdv2(BigInteger s, BigInteger r, BigInteger H, ECC_Point Q)
	{
		// Accepts only this pair's H2; any other Q returns ECC_Point.O.
		if(!H2.equals(Q)) return ECC_Point.O;

		ECC_Curve affine = g.affine_curve();

		return affine.scalarMultiply(affine.addPoint(affine.scalarMultiply(Q, r),
		
				affine.scalarMultiply(affine.G(), H)), s.modInverse(affine.q()));
	}
		
	/**
	 * The scalar is chosen from d0: zero, as in pairs parsed from getPublic output, uses d1 on g;
	 * one uses d2 on the affine curve; any other value uses d0 on g.
	 */
	public ECC_Point ecdh(ECC_Point H) // ECDH
	{
		if(BigInteger.ZERO.equals(d0))
		{
			return g.scalarMultiply(H,d1);
		}
		
		if(BigInteger.ONE.equals(d0))
		{
			return g.affine_curve().scalarMultiply(H,d2);
		}
		
		return g.scalarMultiply(H,d0);
	}

	public ECC_Point ecdh0(ECC_Point H) // ECDH
	{
		return g.scalarMultiply(H,d0);
	}
	
	public ECC_Point ecdh1(ECC_Point H) // ECDH
	{
		return g.scalarMultiply(H,d1);
	}

	public ECC_Point ecdh2(ECC_Point H) // ECDH
	{
		return g.affine_curve().scalarMultiply(H,d2);
	}
	
	/**
	 * Keys one HmacSha1 with d1's bytes and, after a reset, with d2's bytes, and reads both
	 * outputs as non-negative integers n1 and n2. It returns n1·d1 + n2·d2 unreduced, so the
	 * result can exceed q until a caller such as generate reduces it.
	 */
	public BigInteger dHash(byte[] material)	throws NoSuchAlgorithmException
	{
		HmacSha1 hmac = new HmacSha1();
		
		hmac.init(d1.toByteArray());
		
		BigInteger n1 = new BigInteger	(1, hmac.doFinal(material));
		
		hmac.reset();
		
		hmac.init(d2.toByteArray());
		
		BigInteger n2 = new BigInteger	(1, hmac.doFinal(material));

		return n1.multiply(d1).add(n2.multiply(d2));
	}
	
	/**
	 * Unlike dHash, a single HmacSha1 is keyed by d1's bytes and fed d2's bytes before the
	 * material; the output is hex text.
	 */
	public String dHmac(byte[] material)	throws NoSuchAlgorithmException
	{
		HmacSha1 hmac = new HmacSha1();
		
		hmac.init(d1.toByteArray());
		hmac.update(d2.toByteArray());

		return Convert.hexify(hmac.doFinal(material));		
	}
	
	public boolean dHmacCmp(byte[] material, String value)	throws NoSuchAlgorithmException
	{
		// The comparison is an exact string match, so value must use the same letter case that
		// Convert.hexify produces.
		return dHmac(material).equals(value);		
	}
	
	/**
	 * Computes the same n1 and n2 as dHash but combines the points, giving n1·H1 + n2·H2. When H1
	 * and H2 are d1·G and d2·G, as the constructors compute them, the result equals
	 * dHash(material)·G.
	 */
	public ECC_Point pHash(byte[] material)	throws NoSuchAlgorithmException
	{
		ECC_Curve affine = g.affine_curve();
		
		HmacSha1 hmac = new HmacSha1();
		
		hmac.init(d1.toByteArray());
		
		BigInteger n1 = new BigInteger	(1, hmac.doFinal(material));
		
		hmac.reset();
				
		hmac.init(d2.toByteArray());
				
		BigInteger n2 = new BigInteger	(1, hmac.doFinal(material));

		return affine.addPoint(affine.scalarMultiply(H1,n1),affine.scalarMultiply(H2,n2));	
	}
}
