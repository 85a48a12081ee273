/*
 * Generates an elliptic-curve key pair for the curve named in the first argument, tags it with the
 * version in the second, and writes it to the file in the third, encrypted with a password read
 * before generation and stored as hex text.
 */
package dravetra.program.v4;

import dravetra.crypto.Seed;
import dravetra.crypto.v4.ECC_KeyGen;
import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.Convert;
import dravetra.util.PasswordReader;
import dravetra.util.StopWatch;

import java.io.File;
import java.io.FileOutputStream;

public class ECC_KeyGen_main {

    public static void usage() {
        System.out.println("");
        System.out.println("Usage: java dravetra.program.v4.ECC_KeyGen_main <curve-name> <version> <file-name>\n");
        System.out.println("");

        // Exits with status 1, so main never reaches the argument reads with fewer than three
        // arguments.
        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

        PasswordReader reader = new PasswordReader();
        StopWatch watch = new StopWatch();

        if (args.length < 3) {
            usage();
        }

        String password = reader.getPassword("Password");

        watch.start();
        ECC_KeyPair keyPair = ECC_KeyGen.generateKeyPair(args[0]);
        keyPair.version(Short.parseShort(args[1]));
        watch.stop();

        // Encrypt the serialized key pair with the password and store it hex-encoded
        byte[] um = keyPair.toByteArray();
        byte[] em = new Seed(password.getBytes()).encrypt(um, 0, um.length);

        FileOutputStream fos = new FileOutputStream(new File(args[2]));
        fos.write(Convert.hexify(em).getBytes());
        fos.close();
    }
}
