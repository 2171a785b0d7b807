/*
 * Tests two things about SecurityToken: its expiry check with a safety margin in minutes, and a
 * round trip through SecurityTokenManagerUtils file serialisation. The token helper parses a
 * minimal SAML assertion and wraps it in a token that expires a chosen number of minutes from now.
 * The expiry test then checks isExpired against several margins. The round-trip test reads the
 * token back from a temporary file and compares every part.
 */
package au.gov.selreto.securitytokenmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SecurityTokenTest
{

    /**
     * Gives each test a fresh directory, removed afterwards, to hold the serialised token file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static SecurityToken token(long minutesFromNow) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A namespace-aware parse gives the element its namespace and local name, which the
        // round-trip test later compares as "Assertion".
        factory.setNamespaceAware(true);
        String xml = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_a1\">"
                + "<saml:Issuer>issuer</saml:Issuer></saml:Assertion>";
        Node assertion = factory.newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        // The expiry is now plus minutesFromNow × 60000 ms, so 30 gives 1,800,000 ms ahead. The
        // "_a1" passed as the assertion ID matches the element's ID attribute.
        return new SecurityToken(assertion, "cHJvb2Y=", new Date(System.currentTimeMillis() + minutesFromNow * 60000L), "_a1");
    }

    @Test
    public void tokenExpiresPrematurelyByTheMarginGiven() throws Exception
    {
        SecurityToken token = token(30);
        assertFalse(token.isExpired(0));
        // A 29-minute margin still leaves almost a minute. A 30-minute margin reaches the expiry,
        // because a few milliseconds have passed since the token was made.
        assertFalse(token.isExpired(29));
        assertTrue(token.isExpired(30));
        // A token that ended a minute ago counts as expired even with no margin.
        assertTrue(token(-1).isExpired(0));
    }

    @Test
    public void serialisedTokenReadsBackWithItsAssertion() throws Exception
    {
        SecurityToken token = token(30);
        File file = new File(folder.getRoot(), "token.ser");
        SecurityTokenManagerUtils.serialiseToken(token, file.getPath());

        SecurityToken copy = SecurityTokenManagerUtils.readSerialisedToken(file);
        Element assertion = (Element) copy.getAssertionAsXML();
        assertEquals("Assertion", assertion.getLocalName());
        assertEquals("_a1", assertion.getAttribute("ID"));
        assertEquals("issuer", assertion.getTextContent());
        assertEquals("_a1", copy.getAssertionId());
        assertEquals("cHJvb2Y=", copy.getProofTokenAsString());
        assertEquals(token.getExpiryTime(), copy.getExpiryTime());
        assertEquals(token.toString(), copy.toString());
    }

}
