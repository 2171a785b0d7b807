package au.gov.selreto.securitytokenmanager.test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient;
import au.gov.selreto.stubs.SecurityTokenServiceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * The console programs, run with the sample keystore and settings against the stand-in token
 * service.
 */
public class ProgramsTest {

    private static final String STS_PROPERTIES = "au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties";
    /**
     * The arguments are the service address, keystore path, credential alias, key password, and an
     * empty fifth argument. ARGS[0] is expected back as the assertion's Audience.
     */
    private static final String[] ARGS =
        {"https://service.example/api", "keystore/keystore.xml", "ABRD:11000002568_TESTUSER01", "Password1", ""};

    /**
     * A class rule, so the rewritten settings file lasts for every test in the class, not just
     * one.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SecurityTokenServiceStandIn sts;

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Port 0 takes a free port; getAddress then reports the port that was actually bound.
        sts = SecurityTokenServiceStandIn.start("http://localhost:0/sts");
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream("config/sts.properties")) {
            properties.load(in);
        }
        // Only the endpoint is replaced, and the other settings are kept. The relative path means
        // the tests must run from the module's directory.
        properties.setProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.vg_endpoint", sts.getAddress());
        File file = folder.newFile("sts.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        }
        System.setProperty(STS_PROPERTIES, file.getPath());
    }

    @AfterClass
    public static void stopStandIn() {
        sts.stop();
        System.clearProperty(STS_PROPERTIES);
        System.clearProperty("au.gov.selreto.securitytokenmanager.properties");
    }

    @Before
    public void clearCache() {
        new SecurityTokenManagerClient().clearAllTokensInCache();
    }

    /**
     * Runs a program and returns what it printed: standard output, then standard error.
     */
    private static String[] run(ThrowingRunnable program) throws Throwable {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        // The saved streams are restored in finally, so a failing program still leaves the console
        // working for later tests.
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {outBytes.toString(), errBytes.toString()};
    }

    @Test
    public void stmTestPrintsProofTokenAssertionAndSamlId() throws Throwable {
        String out = run(() -> STMTest.main(ARGS))[0];

        assertTrue(out, Pattern.compile("Proof Token:\n[A-Za-z0-9+/=]{44}\n").matcher(out).find());
        Matcher id = Pattern.compile("SAML ID:\n(_\\S+)\n").matcher(out);
        assertTrue(out, id.find());
        assertTrue(out, out.contains("Assertion:\n<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\""
            + id.group(1) + "\""));
        assertTrue(out, out.contains("<saml:Audience>" + ARGS[0] + "</saml:Audience>"));
    }

    @Test
    public void tokenSerializationWritesTheTokenFileThenReadsItBack() throws Throwable {
        String home = System.getProperty("user.home");
        // Points the home directory at the temporary folder so the .token file is written there.
        // The finally block restores it for other tests.
        System.setProperty("user.home", folder.getRoot().getPath());
        try {
            assertTrue(run(() -> TokenSerialization.main(ARGS))[0].contains("Token file does not exist on file system"));
            assertTrue(new File(folder.getRoot(), ".token").isFile());

            // The second run finds the file the first run wrote and compares it with the token it
            // holds.
            String out = run(() -> TokenSerialization.main(ARGS))[0];
            assertTrue(out, out.contains("Token file matches serialised object"));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    @Test
    public void stmTestThreadedPrintsItsHelp() throws Throwable {
        // "/?" asks for the program's help text rather than a token.
        String out = run(() -> STMTest_Threaded.main(new String[] {"/?"}))[0];
        assertTrue(out, out.startsWith("Program Name: STMTest_Threaded"));
    }

    @Test
    public void wrongKeystorePasswordEndsInAnErrorNamingTheCause() throws Throwable {
        String[] args = ARGS.clone();
        args[3] = "not the password";
        String[] printed = run(() -> STMTest.main(args));

        // The message comes from the credential's failed key decryption. No proof token may be
        // printed after it.
        assertTrue(printed[1], printed[1].contains("wrong password"));
        assertFalse(printed[0], printed[0].contains("Proof Token"));
    }
}
