/*
 * Runs one request for a security identity token from the command line and prints what comes back.
 * main takes its settings from up to five arguments, then lets the file read by loadProperties
 * replace the target, keystore and alias. It loads the signing credential and may add two act-as
 * claim sets before the call. The returned assertion is printed as text and, through
 * prettyPrintFromDocument, as indented XML. loadProperties finds its file through the first of the
 * two system properties, so main sets them before calling it.
 */
package au.gov.selreto.securitytokenmanager.test;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.securitytokenmanager.SecurityToken;
import au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.test.util.Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Properties;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class STMTest {

    public static void main(String[] args) throws java.io.IOException {

        // Each argument falls back to a fixed default when fewer arguments are given, and a value
        // given on the command line can still be replaced by the properties file below.
        String appliesTo = (args.length>0)? args[0] : "https://test.sbr.gov.au/services";
        
        String ksFilename = (args.length>1)? args[1] : "keystore/keystore.xml";
        String keyAlias = (args.length>2)? args[2] : "ABRD:11000002568_TESTUSER01";
        String keyPassword = (args.length>3)? args[3] : "<keystore-password>";
        // An empty fifth argument means no additional claims (null), while a missing fifth
        // argument uses the shared default in DefaultConstants; for example, five arguments ending
        // in "" send null.
        String additionalClaims = (args.length>4)? (args[4].length()==0)? null: args[4]: DefaultConstants.ADDITIONAL_CLAIMS;        

        // initialize VANguardSTSClient.properties location for testing outside web application.
        if(System.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties")==null){
            // Set only when absent, so a value passed with -D on the java command line is kept.
            System.setProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties", "config/sts.properties");
        }
        System.out.println("Using: " + System.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties"));
        if(System.getProperty("au.gov.selreto.securitytokenmanager.properties")==null){
            System.setProperty("au.gov.selreto.securitytokenmanager.properties", "config/securitytokenmanager.properties");
        }
        System.out.println("Using: " + System.getProperty("au.gov.selreto.securitytokenmanager.properties"));

        Util util = new Util();

        // loadTestProperties
        Properties properties = loadProperties();
        // Both act-as values are needed; if either key is missing from the file, the request is
        // sent without act-as.
        String actAsValueSsid = properties.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClientSample.actAs.ssid");
        String actAsValueSecondParty = properties.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClientSample.actAs.secondparty");

        // Override/configure parameter values from property file
        String _appliesTo = properties.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClientSample.appliesTo");
        // The file wins over the arguments: a non-null value here replaces whatever args[0] or the
        // default supplied, and the same holds for the keystore and alias below.
        if (_appliesTo != null) appliesTo = _appliesTo;

        String _ksFilename = properties.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClientSample.keystore");
        if (_ksFilename != null) ksFilename = _ksFilename;

        String _keyAlias = properties.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClientSample.alias");
        if (_keyAlias != null) keyAlias = _keyAlias;

        try {

            ABRKeyStore keyStore = util.getKeystore(ksFilename);
            
            // an alias of "null" selects the first credential in the keystore
            if (keyAlias.equals("null")) { 
                // The alias found replaces keyAlias so that getCredential below looks the
                // credential up by its real name, opened with the same keyPassword.
                ABRCredential cred = keyStore.getCredentials().get(0); 
                keyAlias = cred.alias();                
            } 

            ABRCredential credential = util.getCredential(keyStore, keyAlias, keyPassword);

            X509Certificate[] certificateChain = credential.getCertificateChain();
            // The one password unlocks both the credential lookup and the private key.
            PrivateKey privateKey = credential.getPrivateKey(keyPassword.toCharArray());

            SecurityTokenManagerClient stmclient = new SecurityTokenManagerClient();

            System.out.println("Using appliesTo=" + appliesTo);
            System.out.println();

            if (actAsValueSsid != null && actAsValueSecondParty != null) {
                // Using ActAS
                System.out.println("Using actAsValueSsid=" + actAsValueSsid + "; actAsValueSecondParty=" + actAsValueSecondParty);

                // Two separate maps go into two setActAs calls: the first carries a fresh random
                // id and the credential's ABN as first party, the second the ssid and second party
                // read from the file.
                HashMap<String,String> nvs1 = new HashMap<String,String>();
                nvs1.put("dg_OSPfor_id", UUID.randomUUID().toString());
                nvs1.put("dg_OSPfor_firstparty", credential.getABN());

                HashMap<String,String> nvs2 = new HashMap<String,String>();
                nvs2.put("dg_OSPfor_ssid", actAsValueSsid);
                nvs2.put("dg_OSPfor_secondparty", actAsValueSecondParty);

                stmclient.setActAs("", nvs1);
                stmclient.setActAs("", nvs2);
            }else{
                System.out.println("Not using actAs");
            }
            System.out.println();

           // The key and certificate chain from the keystore go to the client with the target and
           // claims; any failure lands in the catch below.
           SecurityToken response = stmclient.getSecurityIdentityToken(appliesTo, additionalClaims, privateKey, certificateChain);

            System.out.println("Proof Token:\n" + response.getProofTokenAsString() + "\n\nAssertion:\n" +
                response.getAssertionAsString() + "\n\nSAML ID:\n" + response.getAssertionId());

            Node node  = response.getAssertionAsXML();
            // The whole owner document of the assertion node is serialised, not only the node
            // itself.
            Document doc = node.getOwnerDocument();
            System.out.println("\nProof Token XML: \n" + prettyPrintFromDocument(doc));

            System.out.println("\n\n" + response.toString());

        } catch (Exception e) {
            // Fault exceptions print their reason text first; every exception then prints its
            // stack trace, and main returns normally.
            if(e instanceof STMFaultException){
                STMFaultException stme = (STMFaultException) e;
                System.out.println(stme.getReasonText());
            }
            e.printStackTrace();
        }
    }

    /**
     * Reads the file named by the same system property main sets, falling back to sts.properties
     * in the working directory only when that property is unset. main calls this before its try
     * block, so a missing or unreadable file ends main with an IOException. The stream is closed
     * even if load fails.
     */
    public static Properties loadProperties() throws IOException {
        Properties properties = new Properties();
        String propertiesFile =
        System.getProperty(
        "au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties",
        "sts.properties");
        try (FileInputStream in = new FileInputStream(propertiesFile)) {
            properties.load(in);
        }
        return properties;
    }
    
    public static String prettyPrintFromDocument(Document message) {
        try {
           // Finds a DOM Load and Save implementation in the registry and writes the document with
           // pretty-printing on into a StringWriter, whose text is returned.
           DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
           DOMImplementationLS impl = (DOMImplementationLS)
           registry.getDOMImplementation("LS");
           LSSerializer writer = impl.createLSSerializer();
           LSOutput output = impl.createLSOutput();
           StringWriter sw = new StringWriter();
           output.setEncoding("UTF-8");
           output.setCharacterStream(sw);
           writer.getDomConfig().setParameter("format-pretty-print", Boolean.TRUE);
           writer.write(message, output);
           return sw.toString();
       } catch (RuntimeException e) {
           // Unchecked exceptions pass through unchanged, and checked ones from the registry
           // lookup are wrapped, so the method needs no throws clause.
           throw e;
       } catch (Exception e) {
           throw new RuntimeException(e);
       }
    }
}
