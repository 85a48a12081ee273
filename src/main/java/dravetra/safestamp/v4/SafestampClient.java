/*
 * Verifies Base64 stamps made by SafestampServer.getSignature and returns the message text they
 * carry. setCredential must be called first: it splits a hex credential into length-prefixed keys
 * and files each one under its version. getMessage then parses the stamp header, inflates the body
 * if it is flagged as compressed, and picks the key named by the header's version. It hands the
 * bytes to SafestampKey.verify and decodes them with the stamped charset only after that check
 * passes.
 */
package dravetra.safestamp.v4;

import dravetra.crypto.Base64;
import dravetra.util.Convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class SafestampClient {
	
	private static final int MAX_MESSAGE_LENGTH = 65535;
	
	/**
	 * Keys indexed by the decimal string of their version; a later key with the same version
	 * replaces the earlier one.
	 */
	private Map<String, SafestampKey> keys;
	
	public SafestampClient() {
		this.keys = new HashMap<String, SafestampKey>();
	}
	
	public SafestampClient withCredential(String credential) throws SafestampException {
		setCredential(credential);
		
		return this;
	}
	
	public void setCredential(String credential) throws SafestampException {
		byte[] credentialBytes = Convert.unhexify(credential);
		
		// each key is prefixed with its 2-byte big-endian length
		int len;
		for (int i = 0; i < credentialBytes.length; i += 2 + len) {
			// For example, prefix bytes 0x00 0x41 give len 65, the key is read from i + 2, and the
			// loop then moves i forward by 67 to the next prefix.
			len = (((credentialBytes[i + 0] & 0xff) << 8) | (credentialBytes[i + 1] & 0xff)); 
			
			SafestampKey key = new SafestampKey(credentialBytes, i + 2, len);
			
			int version = key.getVersion();
			
			this.keys.put(String.valueOf(version), key);
		}
	}
	
	private SafestampKey findKey(int version) {
		return this.keys.get(String.valueOf(version));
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
			
			byte [] flag = new byte[2];
			// read charset & compression flag
			bais.read(flag, 0, 1);
			// The low three bits of the flag byte carry the charset code and the top bit the
			// compression flag, so 0x81 means UTF-8 compressed.
			charset = SafestampCharset.getCharset(flag[0] & 0x07);
			boolean compressed = (flag[0] & 0x80) == 0x80 ? true : false;
			
			// read version
			bais.read(flag, 0, 2);
			version = ((flag[0] & 0xff) << 8) | (flag[1] & 0xff);
			
			// Everything after the 1 + sigASize + 3 header bytes is the message body.
			msgB = new byte[bais.available()];
			bais.read(msgB, 0, msgB.length);
			
			if (compressed == true) {
				bais_2 = new ByteArrayInputStream(msgB);
				
				gzis = new GZIPInputStream(bais_2);
				
				// decompress
				byte[] tmp = new byte[256];
				int bytesRead;
	
				while((bytesRead = gzis.read(tmp, 0, tmp.length)) != -1) {
					// Caps the inflated size at MAX_MESSAGE_LENGTH, the same limit the server
					// applies before signing; this exception is caught below like any other
					// failure here and reported as verify_failed.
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
		
		
		SafestampKey key = findKey(version);
		if (key == null) {
			throw new SafestampException(SafestampError.KEY_NOT_FOUND, SafestampMessage.verify_failed);
		}
		
		// The signature covers the uncompressed bytes, so verification runs after inflation and
		// before charset decoding.
		if (key.verify(msgB, sigA)) {
			try {
				return charset.decode(msgB);
			} catch (UnsupportedEncodingException e) { 
				throw new SafestampException(SafestampError.INTERNAL_ERROR, 
						SafestampMessage.unsupported_charset);
			}
		}
		
		throw new SafestampException(SafestampError.INVALID_ARG, 
				SafestampMessage.verify_failed);
	}
}
