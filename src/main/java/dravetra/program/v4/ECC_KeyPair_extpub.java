/*
 * Loads a password-protected key pair and prints, as hex, its public part: the version, the
 * curve's bytes and the public point's bytes, laid out so another reader can parse them back.
 */
package dravetra.program.v4;

import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.Convert;
import dravetra.util.PasswordReader;

import java.io.ByteArrayOutputStream;

public class ECC_KeyPair_extpub {

    public static void usage() {
        
        System.out.println("");
        System.out.println("Usage: java dravetra.program.v4.ECC_KeyPair_extpub <file-name>\n");
        System.out.println("");

        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

        PasswordReader reader = new PasswordReader();

        if (args.length != 1) {
            usage();
        }

        String password = reader.getPassword("Password");
        ECC_KeyPair keyPair = ECC_KeyPair.load(args[0], password);

        byte[] key = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Layout: 2-byte version, g bytes, 1-byte length of H, H bytes
        try {
            // The version goes out big-endian: version 258 gives byte 0x01 then 0x02.
            baos.write((keyPair.version() >> 8) & 0xff);
            baos.write((keyPair.version() >> 0) & 0xff);

            // g starts with the length byte of the curve's name, so a reader can find H's length
            // byte.
            byte[] g = keyPair.getCurve().toByteArray();
            baos.write(g, 0, g.length);

            byte[] h = keyPair.getPublicPoint().toByteArray();
            // The point's length takes a single byte, ahead of its bytes.
            baos.write(h.length & 0xff);
            baos.write(h, 0, h.length);

            key = baos.toByteArray();
        }
        finally {
            // Closing a ByteArrayOutputStream has no effect, so any exception here is ignored and
            // the assembled bytes stay usable.
            try {
                baos.close();
            }
            catch (Exception e) {
            }
        }

        System.out.println(Convert.hexify(key));
    }
}
