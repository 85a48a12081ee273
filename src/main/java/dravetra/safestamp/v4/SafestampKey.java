/*
 * Wraps one versioned elliptic-curve key pair and performs the signing and verification used by
 * SafestampServer and SafestampClient. Keys come either from serialized bytes, optionally
 * Seed-decrypted with a password, or from a freshly generated ECC_KeyPair. sign and verify both
 * hash the message with Sha2 and treat the digest as a positive BigInteger, so the two must see
 * identical message bytes.
 */
package dravetra.safestamp.v4;

import dravetra.crypto.ECC_Curve;
import dravetra.crypto.ECC_Point;
import dravetra.crypto.Seed;
import dravetra.crypto.Sha2;
import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.Arrays;
import dravetra.util.Convert;

import java.math.BigInteger;

public class SafestampKey {
	
	private ECC_KeyPair keyPair = null;
	
	public SafestampKey(byte[] keyBytes) throws SafestampException {
		this(keyBytes, null);
	}
	
	public SafestampKey(byte[] keyBytes, int keyOffset, int keyLen) throws SafestampException {
		this(keyBytes, keyOffset, keyLen, null);
	}
	
	public SafestampKey(byte[] keyBytes, String keyPasswd) throws SafestampException {
		this(keyBytes, 0, keyBytes.length, keyPasswd);
	}

	public SafestampKey(byte[] keyBytes, int keyOffset, int keyLen, String keyPasswd) throws SafestampException {
		if (keyBytes == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.credential_is_null);
		}
		
		// Copies only the requested slice, so a credential holding several length-prefixed keys
		// can be parsed in place.
		byte[] raw = Arrays.copyOfRange(keyBytes, keyOffset, keyOffset + keyLen);
		
		if (keyPasswd != null) {
			try {
				Seed seed = new Seed(keyPasswd.getBytes());
				
				byte[] tmp = new byte[raw.length];
				
				int len = seed.decrypt(raw, 0, raw.length, tmp, 0);
				
				// A non-positive plaintext length is taken as a wrong password.
				if (len <= 0) {
					throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.key_password_is_invalid);
				}
				
				raw = Arrays.copyOf(tmp, len);
			} catch (SafestampException e1) {
				// Rethrown unchanged so that the catch-all below does not turn the password error
				// into key_decryption_failed.
				throw e1;
			} catch (Exception e2) {
				throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.key_decryption_failed);
			}
		}
			
		try {			
			this.keyPair = new ECC_KeyPair(raw, 0, raw.length);
		} catch (Exception e) {
			throw new SafestampException(SafestampError.INVALID_ARG, SafestampMessage.key_bytes_invalid_format);
		}
	}
	
	public SafestampKey(ECC_KeyPair keyPair) {
		this.keyPair = keyPair;
	}
	
	public int getVersion() {
		return this.keyPair.version();
	}
	
	@Override
	public String toString() {
    	// Returns the hex of the serialized key pair; this is the credential string that
    	// SafestampKeyBuilder prints and setCredential parses back.
    	return Convert.hexify(this.keyPair.toByteArray());
	}
	
	protected byte[] sign(byte[] messageBytes) throws SafestampException {
		if (messageBytes == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.message_is_null);
		}
		
		try {
			Sha2 sha2 = new Sha2();
			
			byte[] encoded = sha2.digest(messageBytes);
			
			BigInteger integer = new BigInteger(1, encoded);
			
			ECC_Curve tmpCurve = this.keyPair.getCurve().affine_curve();
	        // A fresh random integer is drawn on each call, so signing the same message twice
	        // yields different signatures.
	        BigInteger e = tmpCurve.getRandomInteger();
	        
	        ECC_Point ePoint = tmpCurve.scalarMultiply(tmpCurve.G(), e);
	        
	        BigInteger s = this.keyPair.ecds0(e, ePoint.x(), integer);
			
	        // The signature is stored as a point whose first coordinate is s and whose second is
	        // the x coordinate of the random point; verify reads them back in that order.
	        ECC_Point sPoint = new ECC_Point(s, ePoint.x(), BigInteger.ONE);
	        
			return sPoint.toByteArray();
		} catch (Exception e) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.sign_failed, e);
		}
	}
	
	protected boolean verify(byte[] messageBytes, byte[] sigBytes) throws SafestampException {
		if (messageBytes == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.message_is_null);
		}
		
		if (sigBytes == null) {
			throw new SafestampException(SafestampError.NULL_ARG, SafestampMessage.signature_is_null);
		}
		
		try {
			Sha2 sha2 = new Sha2();
			
			byte[] encoded = sha2.digest(messageBytes);
			
			BigInteger integer = new BigInteger(1, encoded);
			
			ECC_Point sPoint = new ECC_Point(sigBytes, 0, sigBytes.length);
			
			ECC_Point ePoint = this.keyPair.ecdv0(sPoint.x(), integer, sPoint.y(), this.keyPair.getPublicPoint());
			
			// The signature is valid only when the point returned by ecdv0 has the same x
			// coordinate as the one stored in the signature.
			return sPoint.y().equals(ePoint.x());
		} catch (Exception e) {
			throw new SafestampException(SafestampError.INTERNAL_ERROR, SafestampMessage.verify_failed, e);
		}
	}
		
	public String getPublicKey() {
		byte[] bytes = this.keyPair.getPublic();
		
		// Prefixes the public bytes with their 2-byte big-endian length, so for 65 public bytes
		// the hex starts with 0041.
		byte[] pub = new byte[2 + bytes.length];
		
		pub[0] = (byte)(((bytes.length) >>> 8) & 0xff);
		pub[1] = (byte)(((bytes.length) >>> 0) & 0xff);
		
		System.arraycopy(bytes, 0, pub, 2, bytes.length);
		
		return Convert.hexify(pub);
	}
}
