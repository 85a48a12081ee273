/*
 * Loads an installed key pair by an optional qualified name, with no password prompt, and prints
 * the last installed key version, the number of installed keys and the loaded pair's public point
 * H.
 */
package dravetra.program.v4;

import dravetra.crypto.ECC_Point;
import dravetra.crypto.v4.ECC_KeyPair;

public class ECC_KeyPair_testLoad {

    public static void usage() {
        
        System.out.println("");
        System.out.println("Usage: java dravetra.program.v4.ECC_KeyPair_testLoad [qualified-name]\n");
        System.out.println("");

        System.exit(1);
    }

    public static void main(String[] args) throws Exception {

        // No argument gives null, and every ECC_KeyPair lookup below gets that same value.
        String qualifiedName = args.length == 0 ? null : args[0];
        ECC_KeyPair keyPair = ECC_KeyPair.load(qualifiedName);

        System.out.println("");
        System.out.println("The last key version is '" + ECC_KeyPair.getLastVersion(qualifiedName) + "'.");
        System.out.println("Total " + ECC_KeyPair.getSize(qualifiedName) + " of keys are installed.");
        System.out.println("");

        ECC_Point h = keyPair.getPublicPoint();
        System.out.println("H=" + h.toString());

        System.out.println("");
    }
}
