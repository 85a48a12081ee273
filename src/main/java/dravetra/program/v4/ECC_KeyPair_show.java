/*
 * Loads a key pair from the given file with a password read from the user and prints its version
 * and public point H.
 */
package dravetra.program.v4;

import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.PasswordReader;

public class ECC_KeyPair_show {

    public static void usage() {
        
        System.out.println("");
        System.out.println("Usage: java dravetra.program.v4.ECC_KeyPair_show <file-name>\n");
        System.out.println("");

        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

        PasswordReader reader = new PasswordReader();

        // Arguments beyond the file name are ignored; with none, usage() exits with status 1.
        if (args.length < 1) {
            usage();
        }

        String password = reader.getPassword("Password");
        ECC_KeyPair keyPair = ECC_KeyPair.load(args[0], password);

        System.out.println("v=" + keyPair.version());
        System.out.println("H=" + keyPair.getPublicPoint().toString());
    }
}
