/*
 * Checks Safestamp signing end to end. A server loaded with keys from SafestampKeyBuilder signs
 * messages into Base64 stamps, and both that server and a client holding only public keys recover
 * the message. The tests also cover refused stamps and arguments, password-encrypted credentials,
 * and choosing a key version.
 */
package dravetra.safestamp.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import dravetra.crypto.Base64;
import dravetra.crypto.Seed;
import dravetra.util.Convert;

import org.junit.Test;

public class SafestampTest {

	@Test
	public void signAndReadBack() throws Exception {
		SafestampServer server = SafestampServer.getInstance("readBack")
				.withCredential(SafestampKeyBuilder.server(1).build().toString());
		// The client receives every public key the server holds.
		SafestampClient client = new SafestampClient().withCredential(server.getPublicKeys());

		String utf8 = server.getSignature("plain text", SafestampCharset.UTF8, true);
		// getMessage takes no charset, so the EUC-KR case checks that both sides still decode the
		// same Korean text.
		String euckr = server.getSignature("안녕하세요", SafestampCharset.EUCKR, false);

		assertEquals("plain text", server.getMessage(utf8));
		assertEquals("plain text", client.getMessage(utf8));
		assertEquals("안녕하세요", server.getMessage(euckr));
		assertEquals("안녕하세요", client.getMessage(euckr));
	}

	@Test
	public void badStampsAndMessagesAreRefused() throws Exception {
		SafestampServer server = SafestampServer.getInstance("refused")
				.withCredential(SafestampKeyBuilder.server(1).build().toString());
		SafestampClient client = new SafestampClient().withCredential(server.getPublicKey(1));

		byte[] stamp = Base64.decode(server.getSignature("pay 10"));
		// Overwriting the stamp's last byte must break verification, reported through the error
		// message text.
		stamp[stamp.length - 1] = '9';
		SafestampException e = assertThrows(SafestampException.class, () -> client.getMessage(Base64.encode(stamp)));
		assertEquals(SafestampMessage.verify_failed.value(), e.getErrorMessage());

		// A null stamp yields the NULL_ARG error code rather than a NullPointerException.
		assertEquals(SafestampError.NULL_ARG, assertThrows(SafestampException.class, () -> client.getMessage(null)).getErrorCode());
		// 65536 bytes is more than the server accepts for one message.
		e = assertThrows(SafestampException.class, () -> server.getSignature(new byte[65536], SafestampCharset.UTF8));
		assertEquals(SafestampMessage.message_too_long.value(), e.getErrorMessage());
	}

	@Test
	public void passwordEncryptedCredential() throws Exception {
		// The built credential's hex becomes bytes, is Seed-encrypted under pw and re-hexed, the
		// form withCredential with a password reads.
		byte[] key = Convert.unhexify(SafestampKeyBuilder.server(1).build().toString());
		String credential = Convert.hexify(new Seed("pw".getBytes()).encrypt(key, 0, key.length));

		SafestampServer server = SafestampServer.getInstance("password").withCredential(credential, "pw");
		assertEquals("signed", server.getMessage(server.getSignature("signed")));
		assertThrows(SafestampException.class, () -> SafestampServer.getInstance("wrongPassword").withCredential(credential, "wrong"));
	}

	@Test
	public void signWithAChosenVersion() throws Exception {
		SafestampServer server = SafestampServer.getInstance("versions")
				.withCredential(SafestampKeyBuilder.server(1).build().toString())
				.withCredential(SafestampKeyBuilder.server(2).build().toString());
		SafestampClient client = new SafestampClient().withCredential(server.getPublicKey(1));

		// Version 1 is chosen explicitly even though version 2 is also loaded.
		String stamp = server.getSignature(1, "v1".getBytes(), SafestampCharset.UTF8);

		byte[] b = Base64.decode(stamp);
		// The stamp starts with a length byte n and n bytes, and the byte at 1 + n + 2 carries the
		// chosen version. With n = 6 that is index 9.
		assertEquals(1, b[1 + (b[0] & 0xff) + 2]);
		assertEquals("v1", client.getMessage(stamp));

		// a version that is not loaded is refused, not a NullPointerException
		String v2 = server.getSignature("v2");
		String v3 = SafestampServer.getInstance("version3")
				.withCredential(SafestampKeyBuilder.server(3).build().toString()).getSignature("v3");
		// The client holds only version 1's key, this server has no version 3, so each case must
		// fail with KEY_NOT_FOUND.
		assertEquals(SafestampError.KEY_NOT_FOUND, assertThrows(SafestampException.class, () -> client.getMessage(v2)).getErrorCode());
		assertEquals(SafestampError.KEY_NOT_FOUND, assertThrows(SafestampException.class, () -> server.getMessage(v3)).getErrorCode());
		assertEquals(SafestampError.KEY_NOT_FOUND, assertThrows(SafestampException.class, () -> server.getSignature(3, "v3".getBytes(), SafestampCharset.UTF8)).getErrorCode());
	}
}
