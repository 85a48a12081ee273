/*
 * Drives the command-line programs end to end. run starts each main class in a child JVM on the
 * test's classpath, feeds it standard input, collects standard output and leaves the exit code in
 * a field. Every test gets a fresh temporary folder as working directory and as X8BYTE_HOME, so
 * relative key files and that home directory belong to one test. line picks values out of the
 * printed output.
 */
package dravetra.program.v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dravetra.crypto.ECC_Curve_Secp256k1;
import dravetra.crypto.v4.ECC_KeyPair;
import dravetra.safestamp.v4.SafestampClient;
import dravetra.safestamp.v4.SafestampServer;
import dravetra.util.Convert;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs each program as a user does: a child JVM, the password on its standard input.
public class ProgramsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exit code of the latest run. Callers read it right after run returns, before the next run
     * overwrites it.
     */
    private int exit;

    private String run(String stdin,String main,String... args) throws Exception
    {
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp",System.getProperty("java.class.path"),main));
        command.addAll(List.of(args));
        // Standard error is discarded, so prompts printed there do not mix into the output the
        // tests parse.
        ProcessBuilder pb = new ProcessBuilder(command).directory(tmp.getRoot()).redirectError(ProcessBuilder.Redirect.DISCARD);
        pb.environment().put("X8BYTE_HOME",tmp.getRoot().getPath());
        Process process = pb.start();
        OutputStream in = process.getOutputStream();
        in.write(stdin.getBytes());
        // Closing stdin ends the input, so a program reading a line without a console sees end of
        // stream after it.
        in.close();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(process.getInputStream().readAllBytes());
        exit = process.waitFor();
        return out;
    }

    private void keyGen(String curve,String version,String file) throws Exception
    {
        // The arguments are curve name, key version and output file, and the password comes on
        // stdin.
        run("pw\n","dravetra.program.v4.ECC_KeyGen_main",curve,version,file);
        assertEquals(0,exit);
    }

    /**
     * Returns the rest of the first line that starts with prefix, or null when none does. For
     * "v=7" and prefix "v=" it returns "7".
     */
    private static String line(String out,String prefix)
    {
        for (String line : out.split("\n")) {
            if (line.startsWith(prefix)) return line.substring(prefix.length());
        }
        return null;
    }

    @Test
    public void keyGenThenShow() throws Exception
    {
        keyGen("X25519","7","k.hex");
        String out = run("pw\n","dravetra.program.v4.ECC_KeyPair_show","k.hex");
        assertEquals("7",line(out,"v="));
        assertTrue(line(out,"H=").startsWith("("));

        // A wrong password must give a nonzero exit and print no H line.
        out = run("wrong\n","dravetra.program.v4.ECC_KeyPair_show","k.hex");
        assertNotEquals(0,exit);
        assertEquals(null,line(out,"H="));
    }

    @Test
    public void extpubPrintsVersionCurveAndH() throws Exception
    {
        keyGen("Secp256k1","258","k.hex");
        String out = run("pw\n","dravetra.program.v4.ECC_KeyPair_extpub","k.hex").trim();

        byte[] h = ECC_KeyPair.load(new File(tmp.getRoot(),"k.hex").getPath(),"pw").getPublicPoint().toByteArray();
        // Expected output in hex: version 258 as the bytes 01 02, the curve's length-prefixed
        // name, one byte with the length of H's serialized form, then that form.
        assertEquals("0102" + Convert.hexify(new ECC_Curve_Secp256k1().toByteArray())
                     + Convert.hexify(new byte[]{(byte)h.length}) + Convert.hexify(h),out);
    }

    @Test
    public void installThenTestLoad() throws Exception
    {
        keyGen("Secp256k1","1","k1.hex");
        keyGen("Secp256k1","2","k2.hex");
        keyGen("W25519","3","k3.hex");
        // the higher version first: installing a lower one after it keeps the last version
        run("pw\n","dravetra.program.v4.ECC_KeyPair_install","k2.hex");
        assertEquals(0,exit);
        run("pw\n","dravetra.program.v4.ECC_KeyPair_install","k1.hex");
        run("pw\n","dravetra.program.v4.ECC_KeyPair_install","k3.hex","node");
        assertEquals(0,exit);

        // testLoad gets no password on stdin and must still report from the installed keys.
        String out = run("","dravetra.program.v4.ECC_KeyPair_testLoad");
        assertEquals(0,exit);
        assertTrue(out.contains("The last key version is '2'."));
        assertTrue(out.contains("Total 2 of keys are installed."));
        // The H that testLoad prints for the last version must be k2's.
        assertEquals(line(run("pw\n","dravetra.program.v4.ECC_KeyPair_show","k2.hex"),"H="),line(out,"H="));

        // Only k3 was installed under the node qualifier.
        out = run("","dravetra.program.v4.ECC_KeyPair_testLoad","node");
        assertTrue(out.contains("The last key version is '3'."));
        assertTrue(out.contains("Total 1 of keys are installed."));
        assertEquals(line(run("pw\n","dravetra.program.v4.ECC_KeyPair_show","k3.hex"),"H="),line(out,"H="));
    }

    @Test
    public void safestampKeyBuilderPrintsCredentials() throws Exception
    {
        // With --passwd, the printed credential is opened below with the same pw the builder read
        // from stdin.
        String out = run("pw\n","dravetra.safestamp.v4.SafestampKeyBuilder","--server","--version=3","--passwd");
        SafestampServer server = SafestampServer.getInstance("builder").withCredential(line(out,"Credential: "),"pw");
        SafestampClient client = new SafestampClient().withCredential(line(out,"PublicKey: "));
        assertEquals("stamped",client.getMessage(server.getSignature("stamped")));

        // With no options, the builder prints its usage text.
        assertTrue(run("","dravetra.safestamp.v4.SafestampKeyBuilder").contains("Usage:"));
    }
}
