/*
 * Stand-in for the security token service, which cannot be had here. It serves the SOAP 1.2 port
 * that STS-1.2.wsdl describes and issues a SAML 2.0 assertion with a proof key for every
 * well-formed WS-Trust 1.3 Issue request. It does not authenticate the requester: the WSDL
 * carries no security policy, so requests are not signed. Every answer is computed from the
 * request it answers.
 */
package au.gov.selreto.stubs;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.bind.DatatypeConverter;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.BindingType;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Provider;
import javax.xml.ws.Service;
import javax.xml.ws.ServiceMode;
import javax.xml.ws.WebServiceProvider;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in security token service.
 */
@WebServiceProvider(serviceName = "SecurityTokenService", portName = "S007SecurityTokenServiceEndpoint",
        targetNamespace = "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice")
@ServiceMode(Service.Mode.PAYLOAD)
@BindingType(SOAPBinding.SOAP12HTTP_BINDING)
public class SecurityTokenServiceStandIn implements Provider<Source>
{

    /** The address main serves at when none is given. */
    public static final String DEFAULT_ADDRESS = "http://localhost:8089/sts";

    private static final String WST = "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
    private static final String WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String WSI = "http://schemas.xmlsoap.org/ws/2005/05/identity";
    private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    private final SecureRandom random = new SecureRandom();
    private final String issuer;
    private HttpServer server;
    private Endpoint endpoint;

    private SecurityTokenServiceStandIn(String issuer)
    {
        this.issuer = issuer;
    }

    /**
     * Starts a stand-in serving at the given address on this machine.
     *
     * @param address An http address such as http://localhost:8089/sts; port 0 takes a free port
     * @return The running stand-in
     * @throws java.io.IOException When the address cannot be bound
     */
    public static SecurityTokenServiceStandIn start(String address) throws java.io.IOException
    {
        URI uri = URI.create(address);
        HttpServer server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        SecurityTokenServiceStandIn sts = new SecurityTokenServiceStandIn(
                "http://" + uri.getHost() + ":" + server.getAddress().getPort() + uri.getPath());
        sts.server = server;
        sts.endpoint = Endpoint.create(sts);
        sts.endpoint.publish(server.createContext(uri.getPath()));
        server.start();
        return sts;
    }

    /**
     * @return The address the stand-in serves at
     */
    public String getAddress()
    {
        return issuer;
    }

    /**
     * Stops serving.
     */
    public void stop()
    {
        endpoint.stop();
        server.stop(0);
    }

    /**
     * Serves until the process is stopped.
     *
     * @param args The address to serve at; {@link #DEFAULT_ADDRESS} when none is given
     * @throws Exception When the stand-in cannot start
     */
    public static void main(String[] args) throws Exception
    {
        SecurityTokenServiceStandIn sts = start(args.length > 0 ? args[0] : DEFAULT_ADDRESS);
        System.out.println("Stand-in security token service at " + sts.getAddress());
        Thread.currentThread().join();
    }

    /**
     * Answers a RequestSecurityToken with a RequestSecurityTokenResponseCollection.
     */
    @Override
    public Source invoke(Source request)
    {
        try
        {
            DOMResult result = new DOMResult();
            TransformerFactory.newInstance().newTransformer().transform(request, result);
            Node node = result.getNode();
            Element rst = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
            return new DOMSource(issue(rst));
        }
        catch (SOAPFaultException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Document issue(Element rst) throws Exception
    {
        String appliesTo = text(rst, "*", "Address");
        if (appliesTo.isEmpty())
        {
            throw senderFault("The request has no AppliesTo address");
        }
        int keySize;
        try
        {
            keySize = Integer.parseInt(text(rst, WST, "KeySize"));
        }
        catch (NumberFormatException e)
        {
            keySize = 0;
        }
        if (keySize <= 0 || keySize % 8 != 0)
        {
            throw senderFault("KeySize must be a positive multiple of 8: " + text(rst, WST, "KeySize"));
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String created = format.format(DatatypeConverter.parseDateTime(text(rst, WSU, "Created")).getTime());
        String expires = format.format(DatatypeConverter.parseDateTime(text(rst, WSU, "Expires")).getTime());
        String assertionId = "_" + UUID.randomUUID();
        byte[] proofKey = new byte[keySize / 8];
        random.nextBytes(proofKey);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element rstr = add(add(doc, WST, "trust:RequestSecurityTokenResponseCollection", null),
                WST, "trust:RequestSecurityTokenResponse", null);
        add(rstr, WST, "trust:TokenType", text(rst, WST, "TokenType"));
        Element lifetime = add(rstr, WST, "trust:Lifetime", null);
        add(lifetime, WSU, "wsu:Created", created);
        add(lifetime, WSU, "wsu:Expires", expires);

        Element assertion = add(add(rstr, WST, "trust:RequestedSecurityToken", null), SAML, "saml:Assertion", null);
        assertion.setAttribute("ID", assertionId);
        assertion.setAttribute("IssueInstant", format.format(new Date()));
        assertion.setAttribute("Version", "2.0");
        add(assertion, SAML, "saml:Issuer", issuer);
        Element conditions = add(assertion, SAML, "saml:Conditions", null);
        conditions.setAttribute("NotBefore", created);
        conditions.setAttribute("NotOnOrAfter", expires);
        add(add(conditions, SAML, "saml:AudienceRestriction", null), SAML, "saml:Audience", appliesTo);
        NodeList actAs = rst.getElementsByTagNameNS(WST, "ActAs");
        if (actAs.getLength() > 0)
        {
            Element advice = add(assertion, SAML, "saml:Advice", null);
            for (Node child = actAs.item(0).getFirstChild(); child != null; child = child.getNextSibling())
            {
                advice.appendChild(doc.importNode(child, true));
            }
        }
        Element statement = add(assertion, SAML, "saml:AttributeStatement", null);
        NodeList claims = rst.getElementsByTagNameNS("*", "ClaimType");
        for (int i = 0; i < claims.getLength(); i++)
        {
            Element claim = (Element) claims.item(i);
            Element attribute = add(statement, SAML, "saml:Attribute", null);
            attribute.setAttribute("Name", claim.getAttribute("Uri"));
            attribute.setAttributeNS(WSI, "i:Optional", claim.getAttribute("Optional"));
        }

        Element reference = add(add(rstr, WST, "trust:RequestedAttachedReference", null),
                WSSE, "wsse:SecurityTokenReference", null);
        add(reference, WSSE, "wsse:KeyIdentifier", assertionId).setAttribute("ValueType",
                "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLID");
        add(add(rstr, WST, "trust:RequestedProofToken", null), WST, "trust:BinarySecret",
                Base64.getEncoder().encodeToString(proofKey));
        return doc;
    }

    private static Element add(Node parent, String namespace, String name, String text)
    {
        Document doc = parent instanceof Document ? (Document) parent : parent.getOwnerDocument();
        Element element = doc.createElementNS(namespace, name);
        if (text != null)
        {
            element.setTextContent(text);
        }
        parent.appendChild(element);
        return element;
    }

    private static String text(Element parent, String namespace, String localName)
    {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    private static SOAPFaultException senderFault(String reason) throws SOAPException
    {
        return new SOAPFaultException(SOAPFactory.newInstance(SOAPConstants.SOAP_1_2_PROTOCOL)
                .createFault(reason, SOAPConstants.SOAP_SENDER_FAULT));
    }

}
