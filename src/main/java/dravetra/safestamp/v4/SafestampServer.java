/*
 * Signs messages into self-contained Base64 stamps and verifies them, using one or more versioned
 * keys loaded from hex credentials. Instances are kept per qualifier in a static registry.
 * setCredential records each key under its version and tracks the highest one, which the
 * getSignature overloads without a version use. Every getSignature overload funnels into the
 * four-argument form, which signs the raw bytes, builds the header and optionally gzips the body;
 * getMessage reverses that layout and checks the signature with the key named in the stamp.
 */
package dravetra.safestamp.v4;

import dravetra.crypto.Base64;
import dravetra.util.Convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SafestampServer {
	private static final String DEFAULT_INSTANCE_KEY = "__UNQUALIFIED_SAFESTAMP_SERVER__";
	private static final int MAX_MESSAGE_LENGTH = 65535;
	/**
	 * Registry shared by all callers; access goes through the synchronized getInstance, so two
	 * threads asking for the same qualifier get one instance.
	 */
	private static Map<String, SafestampServer> instances = new HashMap<String, SafestampServer>();
	
	private String qualifier = null;
	/**
	 * Highest version loaded so far; it stays 0 until a credential is set, and until then the
	 * version-less getSignature overloads find no key and fail with KEY_NOT_FOUND.
	 */
	private int latestVersion = 0;
	private Map<String, SafestampKey> keys;
	
	protected SafestampServer() {
		this(null);
	}
	
	protected SafestampServer(String qualifier) {
		this.qualifier = qualifier;
		this.keys = new HashMap<String, SafestampKey>();
	}
	
	public static SafestampServer getInstance() {
		return getInstance(null);
	}
	
	public static synchronized SafestampServer getInstance(String qualifier) {
		// A null qualifier shares the default slot, so getInstance() and getInstance(null) return
		// the same object.
		String key = (qualifier == null ? DEFAULT_INSTANCE_KEY : qualifier);
		
		SafestampServer instance = instances.get(key);
		
		if (instance == null) {
			instance = new SafestampServer(qualifier);
			instances.put(key, instance);
		}
		
		return instance;
	}
	public SafestampServer withCredential(String credential) throws SafestampException {
		return withCredential(credential, null);
	}
	
	public SafestampServer withCredential(String credential, String password) throws SafestampException {
		setCredential(credential, password);
		
		return this;
	}
	
	public void setCredential(String credential) throws SafestampException {
		setCredential(credential, null);
	}
	
	public void setCredential(String credential, String password) throws SafestampException {
		byte[] credentialBytes = Convert.unhexify(credential);

		// Each call loads exactly one key; loading a key with an existing version replaces it, and
		// latestVersion only grows.
		SafestampKey key = new SafestampKey(credentialBytes, password);
		
		int version = key.getVersion();
		
		if (this.latestVersion < version) {
			this.latestVersion = version;
		}
		
		this.keys.put(String.valueOf(version), key);
	}
	
	private SafestampKey findKey(int version) {
		return this.keys.get(String.valueOf(version));
	}
		
	public String getPublicKey(int version) throws SafestampException {
		SafestampKey key = this.keys.get(String.valueOf(version));
		if (key == null) {
			// An unknown version is reported as INVALID_ARG with the credential_is_null text.
			throw new SafestampException(SafestampError.INVALID_ARG, SafestampMessage.credential_is_null);
		}
		
		return key.getPublicKey();
	}
	
	public String getPublicKeys() {
		List<String> publicKeys = getPublicKeysAsList();
		
		StringBuffer sb = new StringBuffer();
		
		// Each entry already starts with its own 2-byte length, so the joined string can be split
		// again; the order follows HashMap iteration, not version.
		for (String publicKey : publicKeys) {
			sb.append(publicKey);
		}
		
		return sb.toString();
	}
	
	public List<String> getPublicKeysAsList() {
		List<String> publicKeys = new ArrayList<String>();
		
		Iterator<String> it = this.keys.keySet().iterator();
		
		while (it.hasNext()) {
			publicKeys.add(this.keys.get(it.next()).getPublicKey());
		}
		
		return publicKeys;
	}
	
	public String getSignature(String message) throws SafestampException {
		return getSignature(message, false);
	}
	

	public String getSignature(String message, SafestampCharset charset) throws SafestampException {
		return getSignature(message, charset, false);
	}
	
	public String getSignature(byte[] messageBytes, SafestampCharset charset) throws SafestampException {
		return getSignature(this.latestVersion, messageBytes, charset);
	}
	
	public String getSignature(int version, byte[] messageBytes, SafestampCharset charset) throws SafestampException {
		return getSignature(version, messageBytes, charset, false);
	}
	
	public String getSignature(String message, boolean compress) throws SafestampException {
		return getSignature(message, SafestampCharset.UTF8, compress);
	}
	
	public String getSignature(String message, SafestampCharset charset, boolean compress) throws SafestampException {
		try {
			byte[] messageBytes = charset.encode(message);		
			
			return getSignature(messageBytes, charset, compress);			
		} catch (UnsupportedEncodingException e) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.unsupported_charset);
		}
	}
	
	public String getSignature(byte[] messageBytes, SafestampCharset charset, boolean compress) throws SafestampException {
		return getSignature(this.latestVersion, messageBytes, charset, compress);
	}
	
	public String getSignature(int version, byte[] messageBytes, SafestampCharset charset, boolean compress) throws SafestampException {
		if (messageBytes == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.message_is_null);
		}
		
		// The limit applies to the uncompressed bytes and matches the inflation cap in getMessage.
		if (messageBytes.length > MAX_MESSAGE_LENGTH) {
			throw new SafestampException(SafestampError.INVALID_ARG, SafestampMessage.message_too_long);
		}
		
		// get Key
		SafestampKey key = this.findKey(version);
		if (key == null) {
			throw new SafestampException(SafestampError.KEY_NOT_FOUND, SafestampMessage.sign_failed);
		}
		
		// Signing happens on the uncompressed bytes before any header is written, so the stamp's
		// signature always covers the plain message.
		byte[] sigA = key.sign(messageBytes);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ByteArrayOutputStream baos_2 = null;
		
		try {
			// set signature
			baos.write(sigA.length & 0xff);		
			baos.write(sigA, 0, sigA.length);
			
			byte[] flag = new byte[2];
			// set charset & compression flag
			flag[0] = (byte)(charset.value() & 0x07);
			if (compress == true) {
				flag[0] |= 0x80;
			}
			baos.write(flag, 0, 1);
			
			// set version
			flag[0] = (byte)((key.getVersion() >> 8) & 0xff);
			flag[1] = (byte)((key.getVersion() >> 0) & 0xff);
			baos.write(flag, 0, 2);
			
			if (compress == true) {
				baos_2 = new ByteArrayOutputStream();
				// compress
				GZIPOutputStream gos = new GZIPOutputStream(baos_2);
				
				gos.write(messageBytes, 0, messageBytes.length);
				
				// finish writes the gzip trailer, so baos_2 holds a complete stream before it is
				// appended.
				gos.finish();
				
				gos.close();
				
				baos.write(baos_2.toByteArray());			
			}
			else {
				baos.write(messageBytes, 0, messageBytes.length);
			}
			
			return Base64.encode(baos.toByteArray());
		} catch (Exception e) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.sign_failed, e);
		}
		finally {
			try { baos.close(); } catch (Exception e) { }
			try { baos_2.close(); } catch (Exception e) { }
		}
	}
	
	public String getMessage(String signature) throws SafestampException {
		if (signature == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.signature_is_null);
		}
		
		byte[] signatureBytes = Base64.decode(signature);
		
		ByteArrayInputStream bais = new ByteArrayInputStream(signatureBytes);
		ByteArrayInputStream bais_2 = null;
		GZIPInputStream gzis = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		// signature
		byte[] sigA;
		
		// version
		int version;
		// message
		byte[] msgB;
		// charset
		SafestampCharset charset;
		
		try {
			// read signature 
			int sigASize = (bais.read() & 0xff);
			sigA = new byte[sigASize];
			bais.read(sigA, 0, sigA.length);
			
			byte[] flag = new byte[2];
			// read charset & compression flag
			bais.read(flag, 0, 1);
			// An unknown charset code throws UnsupportedEncodingException, which is reported below
			// as unsupported_charset.
			charset = SafestampCharset.getCharset(flag[0] & 0x07);
			boolean compressed = (flag[0] & 0x80) == 0x80 ? true : false;
			
			// read version
			bais.read(flag, 0, 2);
			version = ((flag[0] & 0xff) << 8) | (flag[1] & 0xff);
			
			msgB = new byte[bais.available()];
			bais.read(msgB, 0, msgB.length);
			
			if (compressed == true) {
				bais_2 = new ByteArrayInputStream(msgB);
				
				gzis = new GZIPInputStream(bais_2);
				
				// decompress
				byte[] tmp = new byte[256];
				int bytesRead;
	
				while((bytesRead = gzis.read(tmp, 0, tmp.length)) != -1) {
					// Stops inflating once the output would exceed MAX_MESSAGE_LENGTH; like other
					// failures in this block, it surfaces as INTERNAL_ERROR with verify_failed.
					if (baos.size() + bytesRead > MAX_MESSAGE_LENGTH) {
						throw new SafestampException(SafestampError.INVALID_ARG, SafestampMessage.message_too_long);
					}
					baos.write(tmp, 0, bytesRead);
				}
				
				try { bais.close(); } catch (Exception e) { }
				
				gzis.close();
				
				msgB = baos.toByteArray();
			}
		} catch (UnsupportedEncodingException e1) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, 
					SafestampMessage.unsupported_charset);
		} catch (Exception e2) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, 
					SafestampMessage.verify_failed);
		} finally {
			try { baos.close(); } catch (Exception e) { }
			try { bais.close(); } catch (Exception e) { }
			try { bais_2.close(); } catch (Exception e) { }
			try { gzis.close(); } catch (Exception e) { }
		}
		
		// get Key
		SafestampKey key = this.findKey(version);
		if (key == null) {
			throw new SafestampException(SafestampError.KEY_NOT_FOUND, SafestampMessage.verify_failed);
		}
		
		// verify hashes the inflated bytes, which are the bytes that were signed; the text is
		// decoded with the stamped charset only after verify succeeds.
		if (key.verify(msgB, sigA)) {
			try {
				return charset.decode(msgB);
			} catch (UnsupportedEncodingException e) { 
				throw new SafestampException(SafestampError.INTERNAL_ERROR, 
						SafestampMessage.unsupported_charset);
			}
		}
		
		// A signature that parses but does not match is reported as INVALID_ARG.
		throw new SafestampException(SafestampError.INVALID_ARG, 
				SafestampMessage.verify_failed);
	}
}
