/*
 * Reads a password and hands it, the key file path and an optional qualified name to
 * ECC_KeyPair.install.
 */
package dravetra.program.v4;

import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.util.PasswordReader;

public class ECC_KeyPair_install {

    public static void usage() {
        
        System.out.println("");
        System.out.println("Usage: java dravetra.program.v4.ECC_KeyPair_install <file-name> [qualified-name]\n");
        System.out.println("");

        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

        PasswordReader reader = new PasswordReader();

        // Computed before the length check; with no arguments it is null, and usage() then exits
        // with status 1.
        String qualifiedName = args.length <= 1 ? null : args[1];

        if (args.length < 1) {
            usage();
        }

        String password = reader.getPassword("Password");
        ECC_KeyPair.install(qualifiedName, args[0], password);
    }
}
