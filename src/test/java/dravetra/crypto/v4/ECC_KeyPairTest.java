/*
 * Exercises ECC_KeyPair and ECC_KeyGen: key generation by curve name, byte round trips, the keygen
 * equation, ECC_Profile text round trips, and installing, loading and updating keys kept under a
 * qualifier. Key files are written as the hex text of Seed-encrypted key bytes, the form that
 * install reads with its password.
 */
package dravetra.crypto.v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import dravetra.crypto.ECC_Curve;
import dravetra.crypto.ECC_Curve_Secp256k1;
import dravetra.crypto.ECC_Curve_W25519;
import dravetra.crypto.ECC_Curve_X25519;
import dravetra.crypto.ECC_Point;
import dravetra.crypto.Seed;
import dravetra.util.Convert;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;

import org.junit.Test;

public class ECC_KeyPairTest {

    @Test
    public void generateKeyPairByCurveName()
    {
        String[] names = {"Secp256k1","W25519","X25519"};
        ECC_Curve[] curves = {new ECC_Curve_Secp256k1(),new ECC_Curve_W25519(),new ECC_Curve_X25519()};
        for (int i=0;i<names.length;i++) {
            ECC_KeyPair keyPair = ECC_KeyGen.generateKeyPair(names[i]);
            // written with the private key only, read back with H recomputed from it
            byte[] b = keyPair.toByteArray();
            ECC_KeyPair read = new ECC_KeyPair(b,0,b.length);
            // ECC_Curve has no equals, so curves are compared by their length-prefixed name bytes.
            assertArrayEquals(curves[i].toByteArray(),read.getCurve().toByteArray());
            assertEquals(keyPair.getPublicPoint(),read.getPublicPoint());
        }
        assertThrows(IllegalArgumentException.class,() -> ECC_KeyGen.generateKeyPair("P256"));
        assertThrows(NullPointerException.class,() -> ECC_KeyGen.generateKeyPair(null));
    }

    @Test
    public void keygenSatisfiesItsEquation()
    {
        ECC_KeyPair keyPair = ECC_KeyGen.generateKeyPair("Secp256k1");
        ECC_Curve c = keyPair.getCurve();
        // p1 is a random multiple of G and reaches keygen in compressed form.
        ECC_Point p1 = c.scalarMultiply(c.G(),c.getRandomInteger());
        String hex_mid = "0a1b2c3d";

        ECC_Point v = keyPair.keygen(hex_mid,p1.compress());

        // v.y() holds a compressed point as an integer. Its top byte is the nonzero prefix with
        // the high bit clear, so toByteArray adds no sign byte and m[0] is that prefix.
        byte[] m = v.y().toByteArray();
        BigInteger mx = new BigInteger(1,java.util.Arrays.copyOfRange(m,1,m.length));
        ECC_Point M = new ECC_Point(mx,c.get_y(m[0],mx),BigInteger.ONE);
        // p is the inverse of hex_mid's characters read as an unsigned integer, times mx, mod q.
        // The eight ASCII bytes are used, not the four bytes the hex spells.
        BigInteger p = new BigInteger(1,hex_mid.getBytes()).modInverse(c.q()).multiply(mx).mod(c.q());
        // t·G + p1 = p·H + M
        assertEquals(c.addPoint(c.scalarMultiply(keyPair.getPublicPoint(),p),M),
                     c.addPoint(c.scalarMultiply(c.G(),v.x()),p1));
    }

    @Test
    public void profileRoundTrip()
    {
        // A negative r and a version above 255 check that the sign and the full short survive the
        // text form.
        ECC_Profile profile = new ECC_Profile("node-7",new BigInteger("123456789abcdef",16),BigInteger.valueOf(-42),(short)300);
        ECC_Profile read = new ECC_Profile(profile.toString());
        assertEquals("node-7",read.identifier());
        assertEquals(profile.p(),read.p());
        assertEquals(profile.r(),read.r());
        assertEquals(300,read.version());
    }

    @Test
    public void updateRaisesTheLastVersion() throws Exception
    {
        // A qualifier unique to this run keeps its installed keys apart from those of other tests.
        String qualifier = "update" + System.nanoTime();
        ECC_KeyPair keyPair = ECC_KeyGen.generateKeyPair("W25519");
        keyPair.version((short)1);
        byte[] b = keyPair.toByteArray();
        File file = File.createTempFile("keypair",".hex");
        file.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(file);
        // Writes the key file in the form install expects: hex text of the key bytes
        // Seed-encrypted under the password.
        fos.write(Convert.hexify(new Seed("pw".getBytes()).encrypt(b,0,b.length)).getBytes());
        fos.close();
        ECC_KeyPair.install(qualifier,file.getPath(),"pw");

        assertEquals(keyPair.getPublicPoint(),ECC_KeyPair.load(qualifier).getPublicPoint());
        assertEquals(1,ECC_KeyPair.getLastVersion(qualifier));

        ECC_KeyPair next = ECC_KeyGen.generateKeyPair("W25519");
        next.version((short)2);
        b = next.getPublic();
        // update receives only the bytes from getPublic, yet the stored key must still carry
        // next's public point.
        ECC_KeyPair updated = ECC_KeyPair.update(qualifier,b,0,b.length);

        assertEquals(2,ECC_KeyPair.getLastVersion(qualifier));
        // Version -1 selects the last version, and the object stored there is the same one update
        // returned.
        assertSame(updated,ECC_KeyPair.getFromVersion(qualifier,-1));
        assertEquals(next.getPublicPoint(),updated.getPublicPoint());
        assertThrows(NullPointerException.class,() -> ECC_KeyPair.getFromVersion(qualifier,3));
    }

    @Test
    public void installRefusesAWrongPassword() throws Exception
    {
        // A fixed secret makes the key deterministic, so only the password varies.
        ECC_KeyPair keyPair = new ECC_KeyPair(new ECC_Curve_Secp256k1(),BigInteger.valueOf(12345));
        byte[] b = keyPair.toByteArray();
        File file = File.createTempFile("keypair",".hex");
        file.deleteOnExit();
        Files.writeString(file.toPath(),Convert.hexify(new Seed("pw".getBytes()).encrypt(b,0,b.length)));

        // Under the wrong password the file cannot be read back, and install reports this as an
        // IOException.
        assertThrows(IOException.class,() -> ECC_KeyPair.install("wrongPassword",file.getPath(),"wrong"));
    }
}
