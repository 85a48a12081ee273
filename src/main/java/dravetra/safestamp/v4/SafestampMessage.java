/*
 * Error message texts with built-in English defaults, which can be replaced by entries from a
 * resource bundle looked up by constant name.
 */
package dravetra.safestamp.v4;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public enum SafestampMessage {
	key_id_is_null						("Key id is null"),
	key_id_too_long						("Key id too long"),
	key_version_is_not_positive			("Key version is not a positive number"),
	key_string_is_null					("Key string is null"),
	key_password_is_invalid				("Invalid key password"),
	key_decryption_failed				("Key decription failed"),
	key_bytes_invalid_format			("Invalid key bytes"),
	key_derivation_failed				("Key derivation failed"),

	credential_is_null					("Credential is null"),
	credential_invalid_format			("Invalid credential string"),
	credential_id_not_found				("Id not found in the credential string"),
	credential_version_not_found		("Version not found in the credential sting"),
	credential_key_not_found			("Key not found in the credential sting"),
	
	stamp_id_is_null					("Stamp id is null"),
	message_is_null						("Message is null"),
	message_too_long					("Message too long"),
	signature_is_null					("Signature is null"),
	
	sign_failed							("Sign failed"),
	verify_failed						("Verify failed"),
	unsupported_charset					("Unsupported charset"),
	
	eol									("");
	
	private static ResourceBundle bundle = null;
	private String text = null;
	
	static {
		// The bundle is loaded only when the default locale's language is not English; any load
		// failure leaves bundle null, so value() falls back to the built-in text.
		if ("en".equals(Locale.getDefault().getLanguage()) == false &&
			bundle == null) {
			
			try {
				bundle = PropertyResourceBundle.getBundle("eightbyte/safestamp/v4/lang/SafestampMessage", Locale.getDefault());
			} catch (Exception e) {
				bundle = null;
			}
		}
	}
	
	SafestampMessage(String text) {
		this.text = text;
	}
	
	public String value() {
		if (bundle == null) {
			return this.text;
		}
		else {
			String msg = bundle.getString(name());
			
			if (msg == null) {
				return this.text;
			} else {
				try {
					// Takes the entry's ISO-8859-1 bytes and decodes them as UTF-8, turning UTF-8
					// text that was read one byte per char back into real characters; on failure
					// the default text is returned.
					return new String(msg.getBytes("iso-8859-1"), "utf-8");
				} catch (Exception e) {
					return this.text;
				}
			}
		}
	}
}
