/*
 * Maps the numeric charset codes carried in a stamp's flag byte to Java charset names, and encodes
 * or decodes message text with them; a code other than 1 or 2 is rejected with
 * UnsupportedEncodingException.
 */
package dravetra.safestamp.v4;

import java.io.UnsupportedEncodingException;

public enum SafestampCharset {
	UTF8(1), 
	EUCKR(2);

	private static final String UTF8_NAME = "UTF-8";
	private static final String EUCKR_NAME = "EUC-KR";

	private int value;

	SafestampCharset(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	/**
	 * Looks up the constant by its wire code; the signature readers pass the low three bits of the
	 * flag byte here, so codes 0 and 3 to 7 fail.
	 */
	public static SafestampCharset getCharset(int value) throws UnsupportedEncodingException {
		if (value == UTF8.value()) {
			return UTF8;
		}
		if (value == EUCKR.value()) {
			return EUCKR;
		}
		throw new UnsupportedEncodingException("unsupported charset");
	}

	/**
	 * Returns the message's bytes in this charset. decode goes from bytes back to a string.
	 */
	public byte[] encode(String message) throws UnsupportedEncodingException {
		if (this == UTF8) {
			return message.getBytes(UTF8_NAME);
		}
		if (this == EUCKR) {
			return message.getBytes(EUCKR_NAME);
		}
		throw new UnsupportedEncodingException("unsupported charset");
	}

	public String decode(byte[] bytes) throws UnsupportedEncodingException {
		if (this == UTF8) {
			return new String(bytes, UTF8_NAME);
		}
		if (this == EUCKR) {
			return new String(bytes, EUCKR_NAME);
		}
		throw new UnsupportedEncodingException("unsupported charset");
	}
}
