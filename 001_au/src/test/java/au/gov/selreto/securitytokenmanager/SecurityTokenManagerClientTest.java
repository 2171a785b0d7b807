/*
 * Drives SecurityTokenManagerClient against a SecurityTokenServiceStandIn and checks what comes
 * back. Class setup starts the service, writes two properties files into a temporary folder and
 * points system properties at them, so each new client uses VANguardSTSClient with a 256-bit key,
 * a 30-minute lifetime, one configured claim and an ActAs template. The tests inspect the returned
 * assertion, proof token and expiry, the token cache and token file, and which exception type each
 * failure becomes. Two tests replace the service: one with an STSClient that blocks inside issue,
 * one with an HTTP server that always answers a SOAP fault.
 */
package au.gov.selreto.securitytokenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;
import au.gov.selreto.stubs.SecurityTokenServiceStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Token requests through SecurityTokenManagerClient against the stand-in token service, with the
 * sample credential of 002_test.
 */
public class SecurityTokenManagerClientTest
{

    /**
     * Namespace used to look up assertion children by namespace and local name.
     */
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
    private static final String APPLIES_TO = "https://service.example/api";

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SecurityTokenServiceStandIn sts;
    private static PrivateKey privateKey;
    private static X509Certificate[] chain;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        // The bound address is read back with getAddress below rather than taken from this string.
        sts = SecurityTokenServiceStandIn.start("http://localhost:0/sts");
        String prefix = "au.gov.selreto.securitytokenmanager.";
        // The @{party} placeholder in the ActAs template is filled from the pairs given to
        // setActAs in configuredAndAdditionalClaimsAndActAsReachTheAssertion.
        System.setProperty(prefix + "VANguardSTSClient.properties", write("sts.properties",
                prefix + "VANguardSTSClient.vg_endpoint", sts.getAddress(),
                prefix + "VANguardSTSClient.key_size", "256",
                prefix + "VANguardSTSClient.ttl", "30",
                prefix + "VANguardSTSClient.claims", "a",
                prefix + "VANguardSTSClient.actAsTokenString",
                "<wst:ActAs xmlns:wst=\"http://docs.oasis-open.org/ws-sx/ws-trust/200512\"><Party>@{party}</Party></wst:ActAs>"));
        // A one-minute margin: a 30-minute token stays reusable from the cache until about 29
        // minutes after issue.
        System.setProperty(prefix + "properties", write("securitytokenmanager.properties",
                prefix + "impl_class", VANguardSTSClient.class.getName(),
                prefix + "minutes_before_expires", "1"));

        // The path is relative, so the tests must run with the module directory as the working
        // directory; the first credential in the key store supplies the chain and key.
        try (FileInputStream in = new FileInputStream("../002_test/keystore/keystore.xml"))
        {
            ABRCredential credential = new ABRKeyStore(in).getCredentials().get(0);
            chain = credential.getCertificateChain();
            privateKey = credential.getPrivateKey("Password1".toCharArray());
        }
    }

    /**
     * Arguments alternate key and value; an odd count throws at keysAndValues[i + 1]. The returned
     * path is what the system properties are set to.
     */
    private static String write(String name, String... keysAndValues) throws Exception
    {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2)
        {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        File file = new File(folder.getRoot(), name);
        try (FileWriter out = new FileWriter(file))
        {
            properties.store(out, null);
        }
        return file.getPath();
    }

    @AfterClass
    public static void stopStandIn()
    {
        sts.stop();
        // Cleared so that later test classes in the same JVM do not read these files.
        System.clearProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties");
        System.clearProperty("au.gov.selreto.securitytokenmanager.properties");
    }

    @Before
    public void clearCache()
    {
        new SecurityTokenManagerClient().clearAllTokensInCache();
    }

    private static SecurityToken token(SecurityTokenManagerClient client, String appliesTo, String claims)
            throws STMException
    {
        return client.getSecurityIdentityToken(appliesTo, claims, privateKey, chain);
    }

    private static NodeList saml(SecurityToken token, String localName)
    {
        return ((Element) token.getAssertionAsXML()).getElementsByTagNameNS(SAML, localName);
    }

    @Test
    public void issuesTokenForAppliesToWithConfiguredKeySizeAndLifetime() throws Exception
    {
        // Taken before the request, so the measured lifetime includes the round trip, which the
        // 5000 ms tolerance below absorbs.
        long start = System.currentTimeMillis();
        SecurityToken token = token(new SecurityTokenManagerClient(), APPLIES_TO, null);

        assertEquals(APPLIES_TO, saml(token, "Audience").item(0).getTextContent());
        assertEquals(((Element) token.getAssertionAsXML()).getAttribute("ID"), token.getAssertionId());
        // The proof token is a base64 key: 32 decoded bytes times 8 gives the configured 256.
        assertEquals(256, Base64.getDecoder().decode(token.getProofTokenAsString()).length * 8);
        long lifetime = token.getExpiryTime().getTime() - start;
        // The configured ttl of 30 minutes is 1,800,000 ms.
        assertTrue("lifetime " + lifetime, Math.abs(lifetime - 30 * 60000L) < 5000);
    }

    @Test
    public void configuredAndAdditionalClaimsAndActAsReachTheAssertion() throws Exception
    {
        SecurityTokenManagerClient client = new SecurityTokenManagerClient();
        Map<String, String> pairs = new HashMap<>();
        pairs.put("party", "11000002568");
        client.setActAs("", pairs);

        // Claims are separated by a semicolon, and a :MANDATORY suffix marks a claim required, so
        // urn:claim:b expects Optional="false" while the configured claim a and urn:claim:c expect
        // "true", in that order.
        NodeList attributes = saml(token(client, APPLIES_TO, "urn:claim:b:MANDATORY;urn:claim:c"), "Attribute");

        assertEquals(3, attributes.getLength());
        String[] names = {"a", "urn:claim:b", "urn:claim:c"};
        String[] optional = {"true", "false", "true"};
        for (int i = 0; i < names.length; i++)
        {
            Element attribute = (Element) attributes.item(i);
            assertEquals(names[i], attribute.getAttribute("Name"));
            assertEquals(optional[i], attribute.getAttributeNS("http://schemas.xmlsoap.org/ws/2005/05/identity", "Optional"));
        }
        // The party value put into the ActAs template is expected back as the text of the Advice
        // element.
        assertEquals("11000002568", saml(token(client, APPLIES_TO + "/actas", null), "Advice").item(0).getTextContent());
    }

    @Test
    public void cachedTokenIsReusedUntilInsideThePrematureExpiryMargin() throws Exception
    {
        SecurityTokenManagerClient client = new SecurityTokenManagerClient();
        String first = token(client, APPLIES_TO, null).getProofTokenAsString();
        // Same service and claims, so the cached token comes back with the same proof token.
        assertEquals(first, token(client, APPLIES_TO, null).getProofTokenAsString());

        // A 30-minute margin equals the whole lifetime: isExpired(30) compares now with expiry
        // minus 30 minutes, about the issue time, so the cached token counts as expired and a new
        // one is issued.
        client.setPrematureExpires(30);
        String renewed = token(client, APPLIES_TO, null).getProofTokenAsString();
        assertNotEquals(first, renewed);

        client.setPrematureExpires(1);
        // With the margin back to one minute the renewed token has about 29 minutes left, so
        // clearing expired tokens keeps it.
        client.clearExpiredTokensInCache();
        assertEquals(renewed, token(client, APPLIES_TO, null).getProofTokenAsString());

        client.clearAllTokensInCache();
        assertNotEquals(renewed, token(client, APPLIES_TO, null).getProofTokenAsString());
    }

    @Test
    public void serialisedTokenIsWrittenAndReadBackFromTheFileSet() throws Exception
    {
        File file = new File(folder.getRoot(), "client-token.ser");
        // This constructor sets the file that tokens are written to and read from.
        SecurityTokenManagerClient client = new SecurityTokenManagerClient(file);
        client.setSerialiseToken(true);

        String proof = token(client, APPLIES_TO, null).getProofTokenAsString();
        assertEquals(proof, SecurityTokenManagerUtils.readSerialisedToken(file).getProofTokenAsString());

        client.clearAllTokensInCache();
        // The cache is empty, yet the same proof token returns, so it came from the file.
        assertEquals(proof, token(client, APPLIES_TO, null).getProofTokenAsString());

        // The file holds the token for APPLIES_TO, so another service gets a token of its own.
        String other = APPLIES_TO + "/other";
        assertEquals(other, saml(token(client, other, null), "Audience").item(0).getTextContent());
    }

    /**
     * An STSClient that holds its request until the test lets it go.
     */
    public static class HeldSTSClient implements STSClient
    {
        /**
         * entered tells the test that issue has begun; release lets issue return.
         */
        static final CountDownLatch entered = new CountDownLatch(1);
        static final CountDownLatch release = new CountDownLatch(1);

        @Override
        public SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey key, Certificate[] chain)
                throws STMException
        {
            entered.countDown();
            try
            {
                release.await();
            }
            catch (InterruptedException e)
            {
                throw new STMException(e);
            }
            // A null assertion leaves the assertion XML null, which this test never reads.
            return new SecurityToken(null, "held", new Date(System.currentTimeMillis() + 3600000L), "_held");
        }
    }

    @Test
    public void clearingTheCacheWaitsForATokenBeingStored() throws Exception
    {
        String key = "au.gov.selreto.securitytokenmanager.properties";
        String settings = System.getProperty(key);
        // key.replace turns the key into the impl_class setting. The original value is restored
        // right after construction, so the test relies on the client reading impl_class while it
        // is constructed.
        System.setProperty(key, write("held.properties", key.replace("properties", "impl_class"), HeldSTSClient.class.getName()));
        SecurityTokenManagerClient client = new SecurityTokenManagerClient();
        System.setProperty(key, settings);

        Thread request = new Thread(() -> {
            try
            {
                token(client, APPLIES_TO, null);
            }
            catch (STMException e)
            {
                throw new IllegalStateException(e);
            }
        });
        request.start();
        // Blocks until issue is in progress, so both clears start while a token request is still
        // open.
        HeldSTSClient.entered.await();
        Thread clearAll = new Thread(client::clearAllTokensInCache);
        Thread clearExpired = new Thread(client::clearExpiredTokensInCache);
        clearAll.start();
        clearExpired.start();
        clearAll.join(500);
        clearExpired.join(500);
        // Both clearing threads must still be blocked 500 ms after starting for the test to pass.
        boolean waited = clearAll.isAlive() && clearExpired.isAlive();
        // Released before the assertion so that every thread can finish and the joins below
        // return.
        HeldSTSClient.release.countDown();
        request.join();
        clearAll.join();
        clearExpired.join();
        assertTrue("clearing ran while a token was being stored", waited);
    }

    @Test
    public void requestErrorsBecomeSenderAndGeneralExceptions() throws Exception
    {
        SecurityTokenManagerClient client = new SecurityTokenManagerClient();
        // An empty appliesTo is expected to come back as a Sender fault.
        assertThrows(STMSenderException.class, () -> token(client, "", null));
        // A null private key fails before any fault from the service; the exact class is checked
        // because assertThrows also accepts any subclass.
        STMException e = assertThrows(STMException.class,
                () -> client.getSecurityIdentityToken(APPLIES_TO, null, null, chain));
        assertEquals(STMException.class, e.getClass());
    }

    @Test
    public void unreachableEndpointIsACommunicationError() throws Exception
    {
        int port;
        // Binding port 0 takes a free port; closing the socket leaves nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        SecurityTokenManagerClient client = new SecurityTokenManagerClient();
        ((VANguardSTSClient) client.getImplementingClass()).setEndpoint("http://localhost:" + port + "/sts");
        assertThrows(STMCommunicationException.class, () -> token(client, APPLIES_TO, null));
    }

    @Test
    public void receiverAndTimeoutFaultsAreTold() throws Exception
    {
        STMReceiverException receiver = assertThrows(STMReceiverException.class,
                () -> tokenFromFault("Receiver", "The service is unavailable"));
        assertEquals("The service is unavailable", receiver.getReasonText());
        // The code is still Receiver, but a reason mentioning a timeout is expected to give
        // STMTimeoutException instead.
        assertThrows(STMTimeoutException.class, () -> tokenFromFault("Receiver", "The backend timed out"));
    }

    /**
     * Asks for a token at an HTTP server that answers every request with the given SOAP 1.2 fault.
     */
    private static SecurityToken tokenFromFault(String code, String reason) throws Exception
    {
        // A SOAP 1.2 fault; code and reason are put in without escaping, so they must not contain
        // XML markup.
        byte[] fault = ("<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\"><env:Body><env:Fault>"
                + "<env:Code><env:Value>env:" + code + "</env:Value></env:Code>"
                + "<env:Reason><env:Text xml:lang=\"en\">" + reason + "</env:Text></env:Reason>"
                + "</env:Fault></env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/sts", exchange -> {
            // The request body is read in full before the answer is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            // HTTP 500 carries the fault, with the exact body length as Content-Length.
            exchange.sendResponseHeaders(500, fault.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(fault);
            }
        });
        server.start();
        try
        {
            SecurityTokenManagerClient client = new SecurityTokenManagerClient();
            ((VANguardSTSClient) client.getImplementingClass()).setEndpoint(
                    "http://localhost:" + server.getAddress().getPort() + "/sts");
            return token(client, APPLIES_TO, null);
        }
        finally
        {
            // Stopped in finally with no delay, including when the expected exception passes
            // through.
            server.stop(0);
        }
    }

}
