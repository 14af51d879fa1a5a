/*
 * Each test starts an in-memory LDAP directory on localhost, writes a module's properties file
 * under a temporary root, and runs LDAPConnection in a child JVM. The child's working directory is
 * the "run" folder inside that root, so the program's relative path ../<module>/... lands on the
 * file written here. The child's merged output is read in full, checked to end with the usage
 * block, then searched for expected messages. The server is shut down after every test.
 */
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Scanner;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Runs LDAPConnection in a child JVM, as a user does, against an in-memory LDAP server on localhost.
 */
public class LDAPConnectionTest {

    private static final String PASSWORD = "s3cret-pw";
    private static final String NL = System.getProperty("line.separator");
    private static final String DASHES =
        "-----------------------------------------------------------------------------";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryDirectoryServer server;
    private File workDir;

    @Before
    public void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=com", PASSWORD);
        // Port 0 lets the server pick a free port; getListenPort later gives the real one for the
        // provider URL and the assertions.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig(
            "default", InetAddress.getByName("localhost"), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.startListening();
        // Being a direct child of the temporary root, workDir turns "../Good" into the folder
        // writeModule creates.
        workDir = tmp.newFolder("run");
    }

    @After
    public void stopServer() {
        server.shutDown(true);
    }

    /** Writes ../pModule/config/.../InitialContextEnvironment.properties as seen from workDir. */
    private void writeModule(String pModule, String pProperties) throws Exception {
        File f = new File(tmp.getRoot(), pModule + LDAPConnection.ENV_PATH);
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        // The three fixed keys come first, and pProperties is appended last, so passing an empty
        // string leaves securityCredentials absent.
        w.write(new StringBuffer("providerURL=ldap://localhost:").append(server.getListenPort()).
                append("\nsecurityAuthentication=simple\nsecurityPrincipal=cn=admin,dc=example,dc=com\n").
                append(pProperties).toString());
        w.close();
    }

    /** Runs the program with stdout and stderr merged and checks that the usage text comes last. */
    private String run(String pModule) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-classpath", new File("target/classes").getAbsolutePath(), "LDAPConnection");
        if (pModule != null) {
            pb.command().add(pModule);
        }
        Process p = pb.directory(workDir).redirectErrorStream(true).start();
        // The "\A" delimiter reads the whole stream as one token; draining it before waitFor keeps
        // the child from blocking on a full pipe.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        p.waitFor();
        // Passing out as the message prints the child's whole output when the check fails; the
        // expected block uses the platform line separator.
        assertTrue(out, out.endsWith(new StringBuffer(DASHES).append(NL).append("Usage:").append(NL).
                                     append("\tjava -classpath ./ldap.jar LDAPConnection <module>").
                                     append(NL).append(DASHES).append(NL).toString()));
        return out;
    }

    @Test
    public void connectsWithGoodCredentials() throws Exception {
        writeModule("Good", "securityCredentials=" + PASSWORD + "\n");
        String out = run("Good");
        assertTrue(out, out.contains(new StringBuffer("\tproviderURL: ldap://localhost:").
                                     append(server.getListenPort()).append(NL).
                                     append("\tsecurityAuthentication: simple").append(NL).
                                     append("\tsecurityPrincipal: cn=admin,dc=example,dc=com").append(NL).
                                     append("\tsecurityCredentials: ********").append(NL).toString()));
        // The credential must appear only as asterisks, never in clear text.
        assertFalse(out, out.contains(PASSWORD));
        assertTrue(out, out.contains("Successfully Created Context:"));
    }

    @Test
    public void reportsEachError() throws Exception {
        writeModule("Wrong", "securityCredentials=wrong\n");
        String out = run("Wrong");
        assertTrue(out, out.contains("Bad Username and/or Password"));

        // No file is written for this module, so the program reports the missing path.
        out = run("Missing");
        assertTrue(out, out.contains("File ../Missing/config/atg/dynamo/security/" +
                                     "InitialContextEnvironment.properties Does Not Exist!"));

        writeModule("NoCredentials", "");
        // With no securityCredentials entry, the child's output is expected to contain a
        // NullPointerException.
        out = run("NoCredentials");
        assertTrue(out, out.contains("The following Error Occured"));
        assertTrue(out, out.contains("java.lang.NullPointerException"));

        // With no module argument, an ArrayIndexOutOfBoundsException is expected, still followed
        // by the usage text.
        out = run(null);
        assertTrue(out, out.contains("The following Error Occured"));
        assertTrue(out, out.contains("java.lang.ArrayIndexOutOfBoundsException"));
    }
}
