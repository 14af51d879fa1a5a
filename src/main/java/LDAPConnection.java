/*
 * Checks that an LDAP directory can be reached and bound to, using settings read from a properties
 * file inside a module directory one level above the working directory. main takes the module name
 * from the first argument, loadProperties reads the file, and createEnvironment maps four of its
 * keys onto JNDI settings and echoes them. The resulting table goes to InitialDirContext, whose
 * construction opens the connection. Failures are split into file, credential and other errors,
 * and usage text follows every run.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

class LDAPConnection {

    /**
     * Resolved under the module directory, so module "Foo" gives
     * "../Foo/config/atg/dynamo/security/InitialContextEnvironment.properties".
     */
    public static final String ENV_PATH =
        "/config/atg/dynamo/security/InitialContextEnvironment.properties";
    protected static final String CTX_FACTORY =
        "com.sun.jndi.ldap.LdapCtxFactory";

    protected Properties loadProperties(String pModule) throws IOException {
        // look for InitialContextEnvironment.properties in the given module,
        // one directory up from where this is being run
        String path = new StringBuffer().append("../").append(pModule).
            append(ENV_PATH).toString();

        File f = new File(path);
        // A missing file becomes an IOException whose message names the full path, which main
        // prints on its own line.
        if (!f.exists()) {
            throw new IOException(new StringBuffer().append("File ").append(path).
                                  append(" Does Not Exist!").toString());
        }

        FileInputStream iStream = new FileInputStream(f);
        Properties p = new Properties();
        try {
            p.load(iStream);
        }
        finally {
            // Closing in finally releases the file handle even when load throws on malformed
            // input.
            iStream.close();
        }
        return p;
    }

    protected Hashtable createEnvironment(Properties pProperties) {

        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, CTX_FACTORY);

        // getProperty returns null for an absent key and Hashtable rejects null values, so all
        // four keys must exist or the put throws a NullPointerException, reported through main's
        // generic branch.
        env.put(Context.PROVIDER_URL, pProperties.getProperty("providerURL"));
        env.put(Context.SECURITY_AUTHENTICATION,
                pProperties.getProperty("securityAuthentication"));
        env.put(Context.SECURITY_PRINCIPAL,
                pProperties.getProperty("securityPrincipal"));
        env.put(Context.SECURITY_CREDENTIALS,
                pProperties.getProperty("securityCredentials"));

        System.out.println("-----------------------------------------------------------------------------");
        System.out.println("Using the following environment:");
        System.out.println(new StringBuffer("\tproviderURL: ").
                           append(env.get(Context.PROVIDER_URL)).toString());
        System.out.println(new StringBuffer("\tsecurityAuthentication: ").
                           append(env.get(Context.SECURITY_AUTHENTICATION)).toString());
        System.out.println(new StringBuffer("\tsecurityPrincipal: ").
                           append(env.get(Context.SECURITY_PRINCIPAL)).toString());
        // the credentials themselves are never printed
        System.out.println(new StringBuffer("\tsecurityCredentials: ").
                           append(env.get(Context.SECURITY_CREDENTIALS) == null ? null : "********").toString());
        System.out.println("-----------------------------------------------------------------------------");

        return env;
    }


    public static void main(String[] args) {
        try {
            LDAPConnection c = new LDAPConnection();
            // With no argument this throws ArrayIndexOutOfBoundsException, which lands in the
            // generic branch.
            Properties p = c.loadProperties(args[0]);
            Hashtable env = c.createEnvironment(p);

            DirContext ctx = new InitialDirContext(env);
            System.out.println("Successfully Created Context:");
            System.out.println(new StringBuffer("\t").append(ctx).toString());
        }
        catch (IOException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
        }
        catch (AuthenticationException e) {
            // This catch must stay ahead of the Exception catch, which would otherwise cover it.
            System.err.println("Bad Username and/or Password: ");
            e.printStackTrace();
        }
        catch (Exception e) {
            System.err.println("The following Error Occured: ");
            e.printStackTrace();
        }
        finally {
            // Runs after success and failure alike, so usage text always closes the output.
            System.out.println("-----------------------------------------------------------------------------");
            System.out.println("Usage:");
            System.out.println("\tjava -classpath ./ldap.jar LDAPConnection <module>");
            System.out.println("-----------------------------------------------------------------------------");
        }
    }

}
