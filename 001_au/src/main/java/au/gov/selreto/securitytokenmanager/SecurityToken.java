package au.gov.selreto.securitytokenmanager;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * A security token issued by the STS: the SAML assertion, its proof token, its expiry time and
 * the assertion's ID. The serialised form keeps the assertion as XML text; the DOM node is
 * rebuilt from it when a token read back from a file is asked for it.
 */
public class SecurityToken implements Serializable
{

    private static final long serialVersionUID = 1L;

    private transient Node assertion;
    private final String assertionXml;
    private final String proofToken;
    private final Date expiryTime;
    private final String assertionId;
    private String cacheKey;

    /**
     * @param assertion The assertion element of the STS response
     * @param proofToken The proof token, base64 encoded
     * @param expiryTime The time the token expires
     * @param assertionId The ID of the assertion
     */
    public SecurityToken(Node assertion, String proofToken, Date expiryTime, String assertionId)
    {
        this.assertion = assertion;
        this.assertionXml = toXml(assertion);
        this.proofToken = proofToken;
        this.expiryTime = expiryTime;
        this.assertionId = assertionId;
    }

    /**
     * @param minutesBeforeExpires Minutes before the expiry time at which the token counts as
     * expired
     * @return true once the time now is at or past the expiry time less the given minutes
     */
    public boolean isExpired(int minutesBeforeExpires)
    {
        return !new Date().before(new Date(expiryTime.getTime() - minutesBeforeExpires * 60000L));
    }

    /**
     * @return The time the token expires
     */
    public Date getExpiryTime()
    {
        return expiryTime;
    }

    /**
     * @return The proof token, base64 encoded
     */
    public String getProofTokenAsString()
    {
        return proofToken;
    }

    /**
     * @return The assertion element as XML text
     */
    public String getAssertionAsString()
    {
        return assertionXml;
    }

    /**
     * @return The assertion as a DOM node
     */
    public synchronized Node getAssertionAsXML()
    {
        if (assertion == null && assertionXml != null)
        {
            try
            {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                assertion = factory.newDocumentBuilder()
                        .parse(new ByteArrayInputStream(assertionXml.getBytes(StandardCharsets.UTF_8)))
                        .getDocumentElement();
            }
            catch (Exception e)
            {
                throw new IllegalStateException("Cannot rebuild the assertion from its XML", e);
            }
        }
        return assertion;
    }

    /**
     * @return The ID of the assertion
     */
    public String getAssertionId()
    {
        return assertionId;
    }

    /**
     * @return The cache key of the request the token was issued for, kept with it in a file
     */
    String getCacheKey()
    {
        return cacheKey;
    }

    void setCacheKey(String cacheKey)
    {
        this.cacheKey = cacheKey;
    }

    /**
     * @return The assertion ID, expiry time, proof token and assertion
     */
    @Override
    public String toString()
    {
        return "Assertion ID: " + assertionId + "\nExpiry time: " + expiryTime + "\nProof token: " + proofToken
                + "\nAssertion: " + assertionXml;
    }

    private static String toXml(Node node)
    {
        if (node == null)
        {
            return null;
        }
        try
        {
            StringWriter sw = new StringWriter();
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot write the assertion as XML", e);
        }
    }

}
