package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.IWSTrust13Sync;
import com.microsoft.schemas.ws._2008._06.identity.securitytokenservice.SecurityTokenService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.soap.SOAPFaultException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.oasis_open.docs.ws_sx.ws_trust._200512.ObjectFactory;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenResponseCollectionType;
import org.oasis_open.docs.ws_sx.ws_trust._200512.RequestSecurityTokenType;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Implements a basic STS Client, using the VANguard service.
 */
public class VANguardSTSClient implements STSClient {
  /**
   * Class.toString() puts "class " before the name, so the logger name and the logged source class
   * include that word.
   */
  private static final String className = VANguardSTSClient.class.toString();
  private static final Logger logger =
    Logger.getLogger(VANguardSTSClient.className);
 
  /**
   * The properties variable holds the properties from the sts.properties 
   * file.
   */
  private Properties properties = null;

  /**
   * The calendar property holds the current date and time, and is used 
   * as the base on which to calculate the token lifetime. 
   */
  private Calendar calendar = null;

  /**
   * Format for a GMT date string; consistent in all environments. 
   */
  private final SimpleDateFormat dateFormat =
    new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Sets the default connection timeout, milliseconds 
   */
  private final int CONNECT_TIMEOUT = 60000;

  /**
   * Sets the default web service request timeout, milliseconds.
   */
  private final int REQUEST_TIMEOUT = 60000;

  /**
   * The file can be loaded from a location given by the system property. 
   */
  private static final String propertyFileKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties";

  /**
   * Default name of the properties file. 
   */
  private static final String propertyFileDefault = "sts.properties";

  // Each STS property has a corresponding key.
  private static final String vgKeySizeKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.key_size";
  private static final String vgTTLKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.ttl";
  private static final String vgClaimsKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.claims";
  private static final String vgEndpointKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.vg_endpoint";
  private static final String vgActAsKey =
      "au.gov.selreto.securitytokenmanager.VANguardSTSClient.actAsTokenString";
  private static final String vgWSDLKey =
    "au.gov.selreto.securitytokenmanager.VANguardSTSClient.WSDL";
  
  // Supported WSDL configurations
  private static final String WSDLVersion1Point2 = "STS-1.2";
  private static final String WSDLVersion1Point3 = "STS-1.3";
  
  // VANGuard WSDL file locations, relative to classloader path, should be within META-INF
  private static final String vg1Point2WSDLLocation = "/META-INF/wsdl/STS-1.2.wsdl";
  private static final String vg1Point3WSDLLocation = "/META-INF/wsdl/STS-1.3.wsdl";

  /**
   * Safe default if properties don't load.
   */
  private static final String vgWSDLKeyDefault = WSDLVersion1Point2;

  /**
   * The namespaceURI and localPart values are specific to the VANGuard SecurityToken service (STS). 
   * These are used for creating a QName value when creating a reference to VANGuard in the
   * getSecurityTokenService method.
   */
  private static final String namespaceURI =
    "http://schemas.microsoft.com/ws/2008/06/identity/securitytokenservice";
  private static final String localPart = "SecurityTokenService";

  /**
   * Sets the default key size to request from VANguard 
   */
  private static final String vgKeySizeKeyDefault = "512";

  /**
   * Sets the default time to live of the token. 
   */
  private static final String vgTTLKeyDefault = "30";

  /**
   * Sets the default connection location. 
   */
  private static final String vgEndpointKeyDefault = 
      "https://softwareauthorisations.acc.ato.gov.au/R3.0/S007v1.2/service.svc";
  
  // Request String for ActAs key value pairs, as a String for convenience
  private String vgActAsKeyDefault = null; 
  
  /**
   *  Convenience constants 
   */
  private final static String WST_REFERENCE =
    "http://docs.oasis-open.org/ws-sx/ws-trust/200512";
  private final static String WSP_REFERENCE =
    "http://schemas.xmlsoap.org/ws/2004/09/policy";
  private final static String WSU_REFERENCE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  private final static String WSI_REFERENCE =
    "http://schemas.xmlsoap.org/ws/2005/05/identity";
  private final static String WSA_REFERENCE =
    "http://www.w3.org/2005/08/addressing";
  private final static String WSE_REFERENCE =
    "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
  
  /**
   * The VANGuard WSDL configuration name, selecting the WSDL file in /META-INF
   */
  private String vgWSDL = null;

  // The values used for each key. If not yet set,
  // these will be loaded from properties. 
  private String vgKeySize = null;
  private String vgTTL = null;
  private String vgClaims = null;
  private String vgEndpoint = null;
  private String vgActAs = null;
  
  // The HashMap holding named values to be used to process the ActAs String
  private HashMap<String, String> vgActAsNVs = new HashMap<String, String>();
  
  public static JAXBContext jaxbContext;

  static {
    // Initialize JAXB
    try {
        // On failure the class cannot load, and the error tells why.
        jaxbContext = JAXBContext.newInstance("org.oasis_open.docs.ws_sx.ws_trust._200512");
    } catch (JAXBException e) {
        throw new ExceptionInInitializerError(e);
    }
  }
  
  
  
  /////////////////////////////////////////////
  // Setters that override existing properties from file
  
  public void setKeySize(String keysize)
  {
     vgKeySize = keysize;
  }
  

  public void setTTL(String ttl)
  { 
    vgTTL = ttl;
  }
  
  public void setEndpoint(String endpoint)
  { 
    vgEndpoint = endpoint;
  }
  
  /**
   * Assigns the 'ActAs' request parameters to be used in creating the VANGuard RST request.
   * actAsTokenString is a String containing the text of the RequestSecurityToken ActAs SecurityToken field
   * The token may contain @{field} format values to re-assign from the list of name-value pairs.
   * @param actAsTokenString
   * @param nameValuePairs
   */
  public void SetActAs(String actAsTokenString, Map<String,String> nameValuePairs) {
    final String methodName = "SetActAs";
    logger.entering(className, methodName);
    this.vgActAs = actAsTokenString;
    // Only an empty string falls back to the configured default. A null ActAs stays null, and then
    // no ActAs element is sent. The default itself is null unless the properties file sets it.
    if ("".equals(vgActAs))
      vgActAs = vgActAsKeyDefault;
    
    // Now set up delegate-type hashmap
    if (nameValuePairs == null)
    {
      // Clear the HashMap 
      vgActAsNVs.clear(); 
    }
    else
    {
      // Pairs are merged into those from earlier calls. Only a null map clears them. Putting a
      // null value over a key leaves that placeholder unreplaced, because null values are skipped
      // during substitution.
      for (Map.Entry<String, String> item: nameValuePairs.entrySet())
        vgActAsNVs.put(item.getKey(), item.getValue());
    }
    logger.exiting(className, methodName);
  }

  /**
   * The constructor loads the properties by calling the init method.
   */
  public VANguardSTSClient() {
    final String methodName = "VANguardSTSClient";
    logger.entering(className, methodName);
    // Load the properties from the sts.properties file. 
    init();
    logger.exiting(className, methodName);
  }

  /**
   * This method should be called any time an STS instance is created. It will 
   * then load the "sts.properties" file and set the internal variables
   * accordingly, to communicate with the STS. 
   */
  private void init() {
    final String methodName = "init";
    logger.entering(className, methodName);
    
    // Set the timezone on the date formatter to GMT. 
    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

    properties = new Properties();

    // Unless overridden, the name of the properties file 
    // is set here. 
    String propertiesFile = System.getProperty(propertyFileKey, 
                                               propertyFileDefault);

    // Any failure here, not only a missing file, leaves the properties empty, and every value
    // below then falls back to its default.
    // Try to load the properties file, and then log the 
    // results to CONFIG if successful. 
    try (FileInputStream in = new FileInputStream(propertiesFile)) {
      properties.load(in);

      if (logger.isLoggable(Level.CONFIG)) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        properties.list(new PrintStream(outStream));

        logger.logp(Level.CONFIG, className, methodName,
                    "Loaded "+propertiesFile+": \n" + outStream.toString());
      }
    } catch (Exception e) {
      // If the properties file cannot be found, the application will run 
      // using the default values specified here.  
      logger.logp(Level.CONFIG, className, methodName,
                  "Couldn't load properties file - running with defaults");
    }

    // Set the values from the default .properties file
    vgClaims = properties.getProperty(vgClaimsKey, "");
    // The constructor runs init, so values given to the setters afterwards override these.
    vgKeySize = properties.getProperty(vgKeySizeKey, vgKeySizeKeyDefault);
    vgTTL = properties.getProperty(vgTTLKey, vgTTLKeyDefault);
    vgEndpoint = properties.getProperty(vgEndpointKey, vgEndpointKeyDefault);

    // ActAs is held as a format String
    vgActAsKeyDefault = properties.getProperty(vgActAsKey, vgActAsKeyDefault);
    
    // Find WSDL Version; if not configured, use 1.2
    vgWSDL = properties.getProperty(vgWSDLKey,vgWSDLKeyDefault); 

    logger.exiting(className, methodName);
  }
  
  /**
   * Provide and return the 'Actas' string, complete, or null if not present
   */
  private String addActAs()
  {
    final String methodName = "addActAs";
    logger.entering(className, methodName);

    if (vgActAs == null || vgActAs.isEmpty())
    {
      logger.exiting(className, methodName);
      return null;
    }
   
    String actAs = vgActAs; // copy String
    
    // Read through hashmap, replacing any NVs in the existing format 
    // Skip null values
    for (Map.Entry<String, String> item: vgActAsNVs.entrySet())
      if (item.getValue() != null)
        actAs = actAs.replace("@{"+item.getKey()+"}", item.getValue());
      
    logger.exiting(className, methodName); 
    return actAs;
  }
  
  /**
   * This method will create and return a RequestSecurityToken document, which can then be 
   * sent to an STS, as required by the SAML 2.0 Protocol. It should be excluded from 
   * the interface. It is a private method. 
   * @param appliesTo the entity that a token will be created for. 
   * @param additionalClaims claims to add to those from the properties file.
   * @return a populated RequestSecurityToken request document. 
   * @throws STMException when the RST document cannot be built.
   */
  private RequestSecurityTokenType buildRSTDocument(String appliesTo, String additionalClaims) throws STMException {
    // Element failures are gathered in RSTErrors rather than thrown at once. An error from
    // creating the parser is thrown immediately.
    final String methodName = "buildRSTDocument";
    logger.entering(className, methodName);
    
    ArrayList<String> RSTErrors = new ArrayList<String>();
    
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    
    DocumentBuilder builder = null;
    try {
      // The same builder later parses the ActAs string, so this setting applies to that input too.
      // A parser that lacks the feature throws ParserConfigurationException, which aborts the
      // build.
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      builder = factory.newDocumentBuilder();
    } catch (ParserConfigurationException e) {
      logger.logp(Level.SEVERE, className, methodName, "Error building RST", e);
      STMException ex = new STMException("Error building RST document.",e);
      logger.throwing(className, methodName, ex);
      throw ex;
    }
    DOMImplementation implementation = builder.getDOMImplementation();
    Document document = implementation.createDocument(null, null, null);

    Element rootNode =
      document.createElementNS(WST_REFERENCE, "RequestSecurityToken");
    rootNode.setPrefix("wst");
    document.appendChild(rootNode);

    Element requestType =
      document.createElementNS(WST_REFERENCE, "RequestType");
    requestType.setTextContent(WST_REFERENCE + "/Issue");
    rootNode.appendChild(requestType);

    Element appliesToNode = null;
    try {
      appliesToNode = document.createElementNS(WSP_REFERENCE, "AppliesTo");
      appliesToNode.setPrefix("wsp");
      rootNode.appendChild(appliesToNode);
    } catch (DOMException e) {
      RSTErrors.add("<AppliesTo> " + e.getMessage());
    }
    
    Element endPointReference = null;
    try {
      endPointReference = document.createElement("EndpointReference");
      endPointReference.setAttribute("xmlns", WSA_REFERENCE);
      appliesToNode.appendChild(endPointReference);
    } catch (DOMException e) {
      if(appliesToNode == null){
        RSTErrors.add("<EndpointReference> There was an error with the <AppliesTo> tag, cannot add <EndpointReference>");
      }
      else{
        RSTErrors.add("<EndpointReference> " + e.getMessage());
      }
    }
    
    try {
      Element address = document.createElementNS(WSA_REFERENCE, "Address");
      address.setTextContent(appliesTo);
      endPointReference.appendChild(address);
    } catch (DOMException e) {
      RSTErrors.add("<Address> " + e.getMessage());
    }
    
    try {
      Element tokenType =
        document.createElementNS(WST_REFERENCE, "TokenType");
      tokenType.setTextContent("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
      rootNode.appendChild(tokenType);
    } catch (DOMException e) {
	    RSTErrors.add("<TokenType> " + e.getMessage());
    }
    
    // List of claims to include, if any
    String listOfClaims = vgClaims;
    // Without additional claims, only the configured claims are sent, which may mean none.
    if (additionalClaims == null || additionalClaims.length() == 0)
      ; // No additional claims - use the ones from the properties file
    else
    {
      // A ';' is inserted only when the configured list is not empty and doesn't already end with
      // one. For example, "x" plus "y" becomes "x;y", and "a:b;c" plus "d" becomes "a:b;c;d".
      if (vgClaims.length() > 0 && vgClaims.charAt(vgClaims.length()-1) != ';')
        listOfClaims += ";";
      listOfClaims += additionalClaims;
    }
    
    Element claims = null;
    try {
      claims = document.createElementNS(WST_REFERENCE, "Claims");
      claims.setAttribute("Dialect", WSI_REFERENCE);
      // This declares the "i" prefix that the ClaimType children use.
      claims.setAttribute("xmlns:i", WSI_REFERENCE);
      rootNode.appendChild(claims);
    } catch (DOMException e) {
      RSTErrors.add("<Claims> " + e.getMessage());
    }
   
    // String.split drops trailing empty entries, so a trailing ';' adds nothing. An empty entry
    // anywhere else ends the loop, and no claims after it are sent.
    String[] claimsArray = listOfClaims.split(";");
    for(int i = 0; i < claimsArray.length; i++){
      try {
        if(claimsArray[i].length() == 0){
          break;
        }
        else
        {
          String optionalClaim = "true";
          // Look for the 'mandatory' suffix at the end to make the claim mandatory
          if(claimsArray[i].toUpperCase().endsWith(":MANDATORY"))
          {
            optionalClaim = "false";
            // This strips the suffix case-insensitively: "urn:a:Mandatory" is sent as Uri "urn:a"
            // with Optional "false".
            claimsArray[i] = claimsArray[i].substring(0, claimsArray[i].lastIndexOf(":"));
          }
          Element claimType =
            document.createElementNS(WSI_REFERENCE, "ClaimType");
          claimType.setPrefix("i");
          claimType.setAttribute("Uri", claimsArray[i]);
          
          claimType.setAttribute("Optional", optionalClaim); // default is true
          
          claims.appendChild(claimType);
        }
      } catch (DOMException e) {
        RSTErrors.add("<ClaimType> " + e.getMessage());
      }
    }

    // The request lifetime starts from the time of this call.
    calendar = Calendar.getInstance();
    
    Element lifetime = null;
    try {
      lifetime = document.createElementNS(WST_REFERENCE, "Lifetime");
      rootNode.appendChild(lifetime);
    } catch (DOMException e) {
      RSTErrors.add("<Lifetime> " + e.getMessage());
    }
    
    Element created = document.createElementNS(WSU_REFERENCE, "Created");
    created.setPrefix("wsu");
    created.setAttribute("xmlns:wsu", WSU_REFERENCE);
    created.setTextContent(dateFormat.format(calendar.getTime()));
    lifetime.appendChild(created);

    // The calendar is shifted only after Created has been formatted, so this order is required.
    // The TTL is in minutes: a Created time of 10:00 with a TTL of "30" gives an Expires time of
    // 10:30.
    calendar.add(Calendar.MINUTE, Integer.parseInt(vgTTL));
    try {
      Element expires = document.createElementNS(WSU_REFERENCE, "Expires");
      expires.setPrefix("wsu");
      expires.setAttribute("xmlns:wsu", WSU_REFERENCE);
      expires.setTextContent(dateFormat.format(calendar.getTime()));
      lifetime.appendChild(expires);
    } catch (DOMException e) {
      RSTErrors.add("<Expires> " + e.getMessage());
    }
    
    try {
      Element keyType = document.createElementNS(WST_REFERENCE, "KeyType");
      keyType.setTextContent(WST_REFERENCE + "/SymmetricKey");
      rootNode.appendChild(keyType);
    } catch (DOMException e) {
      RSTErrors.add("<KeyType> " + e.getMessage());
    }
    
    try {
      Element keySize = document.createElementNS(WST_REFERENCE, "KeySize");
      keySize.setTextContent(vgKeySize);
      rootNode.appendChild(keySize);
    } catch (DOMException e) {
      RSTErrors.add("<KeySize> " + e.getMessage());
    }

    // Include the ACTAs statement
    try {
        String actAs = addActAs();
        if (actAs != null) {
            logger.logp(Level.FINE, className, methodName,
                        "====================================================");
            logger.logp(Level.FINE, className, methodName, actAs);
            logger.logp(Level.FINE, className, methodName,
                        "====================================================");
  
            {
              // The ActAs text is turned into UTF-8 bytes, the encoding the parser assumes. Because
              // DOCTYPE is disallowed, ActAs XML that contains one fails with SAXException and is
              // recorded as an RST error.
              Document d = builder.parse(new ByteArrayInputStream(actAs.getBytes(StandardCharsets.UTF_8)));
              // A node from the separately parsed ActAs document cannot be appended here directly.
              // It is deep-cloned and adopted into this document first.
              rootNode.appendChild(document.adoptNode(d.getDocumentElement().cloneNode(true)));
            }
        }
    } catch (DOMException e) {
        RSTErrors.add("<ActAs> " + e.getMessage());
    } catch (SAXException e) {
        RSTErrors.add("<ActAs> " + e.getMessage());
    } catch (IOException e) {
        RSTErrors.add("<ActAs> " + e.getMessage());
    }

    // All element failures are collected first, so a single exception lists every one of them,
    // numbered from 1.
    int errorCount = 1;
    if(!RSTErrors.isEmpty()){
      StringBuffer exceptionMessage = new StringBuffer();
      exceptionMessage.append("There were errors during creation of the RST message.\n");
      for(Iterator<String> iterator = RSTErrors.iterator(); iterator.hasNext(); ){
        exceptionMessage.append(Integer.toString(errorCount++)+". "+iterator.next()+"\n");
      }
      STMException e = new STMException(exceptionMessage.toString());
      logger.throwing(className, methodName, e);
      throw e;
    }
    
    if (logger.isLoggable(Level.FINE)) {
      logger.logp(Level.FINE, className, methodName,
                  "====================================================");
      logger.logp(Level.FINE, className, methodName, nodeToString(rootNode, false));
      logger.logp(Level.FINE, className, methodName,
                  "====================================================");
    }
    logger.exiting(className,methodName);
    
    try{
	    Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
	    @SuppressWarnings({ "unchecked", "rawtypes" })
		JAXBElement<RequestSecurityTokenType> requestTokenElement = (JAXBElement) unmarshaller.unmarshal( document );
	    
	    return requestTokenElement.getValue();
    } catch(JAXBException ex){
    	logger.throwing(className, methodName,ex);
    	throw new STMException(ex);
    }
  }

  /**
   * This private method extracts the required information from the response 
   * from the STS, and populates a SecurityToken object.
   * @param rstrct the response collection from the STS. 
   * @return a SecurityToken representation the provided XML token.
   * @throws XPathExpressionException
   * @throws ParseException
   * @throws STMException
   */
  private SecurityToken extractToken(RequestSecurityTokenResponseCollectionType rstrct) 
		  		throws XPathExpressionException, ParseException, STMException {
    final String methodName = "extractToken";
    logger.entering(className,methodName);

	Document doc = null;
	try {
		//convert RSTRCT object to a document
		Marshaller marshaller = jaxbContext.createMarshaller();  
	    // The marshaller writes into an empty DOM document so that XPath can run over the
	    // response.
	    marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
	    JAXBElement<RequestSecurityTokenResponseCollectionType> sbdmDoc = (new ObjectFactory()).createRequestSecurityTokenResponseCollection(rstrct);
	    
	      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	      factory.setNamespaceAware(true);
	      DocumentBuilder builder;
	      try
	      {
	        builder = factory.newDocumentBuilder();
	      }
	      catch (ParserConfigurationException e)
	      {
	        throw new RuntimeException("Failed to create XML Document", e);
	      }
	      doc = builder.newDocument();
	      marshaller.marshal(sbdmDoc,doc);
	  } catch (JAXBException ex) {
		  logger.throwing(className,methodName,ex);
		  throw new STMException(ex); 
      }
    
    XPathFactory xpFactory = XPathFactory.newInstance();
    XPath xpath = xpFactory.newXPath();

    // xpath is not namespace-aware by default. To make it namespace-aware, 
    // we need to set its namespace context.
    xpath.setNamespaceContext(new NamespaceContext() {

      // These prefixes exist only for the expressions below and need not match the prefixes used
      // in the response. Unknown prefixes resolve to null.
      public String getNamespaceURI(String prefix) {
        if ("wsu".equals(prefix)) return WSU_REFERENCE;
        else if ("trust".equals(prefix)) return WST_REFERENCE;
        else if ("SecurityTokenReference".equals(prefix)) return WSE_REFERENCE;
        else return null;
      }

      public String getPrefix(String namespaceURI) {
          // we don't need it 
          return null;
      }

      public Iterator<String> getPrefixes(String namespaceURI) {
          // we don't need it 
          return null;
      }

    });

    // the following is for namespace-aware
    // '*:e' matches any namespace while 'e' matches no namespace
    XPathExpression expr =
      xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:Lifetime/wsu:Expires/text()");
    // Only the first response in the collection is used. A missing node gives an empty string for
    // STRING results and null for NODE results.
    String timeStamp = (String) expr.evaluate(doc.getFirstChild(), XPathConstants.STRING);

    expr =
      xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedProofToken/trust:BinarySecret/text()");
    String proofToken = (String) expr.evaluate(doc.getFirstChild(), XPathConstants.STRING);

    expr =
      xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedSecurityToken/*[1]");
    Object rst = expr.evaluate(doc.getFirstChild(), XPathConstants.NODE);
   
    expr =
    	xpath.compile("//trust:RequestSecurityTokenResponseCollection/trust:RequestSecurityTokenResponse[1]/trust:RequestedAttachedReference[1]/SecurityTokenReference:SecurityTokenReference[1]");
    Object samlObj = expr.evaluate(doc.getFirstChild(), XPathConstants.NODE);
    // samlID is empty when there is no attached reference.
    String samlID = (samlObj != null) ? ((Node)samlObj).getTextContent() : "";
    logger.exiting(className, methodName);

    Date timestamp;

    try {
      timestamp = dateFormat.parse(timeStamp);
    } catch (Exception e) {
      // This retries a timestamp that has no fractional seconds, turning "...:00Z" into
      // "...:00.000Z" so it fits the pattern. An empty timestamp, which XPath returns when Expires
      // is missing, fails both parses and throws ParseException.
      timestamp = dateFormat.parse(timeStamp.replace("Z", ".000Z"));
    }
    
    return new SecurityToken((Node)rst, proofToken, timestamp, samlID);
  }

  /**
   * Obtains the SecurityTokenService record from the WSDL of the service, stored
   * within the classpath.
   * @return the SecurityTokenService referenced in the active WSDL.
   * @throws STMException
   */
  private SecurityTokenService getSecurityTokenService() throws STMException
  {
 
    // This name must match the service declared in the chosen WSDL.
    QName qname = new QName(namespaceURI, localPart);
 
    // Detect version of WSDL and use appropriate one
    URL res = null;
    // Only the exact strings "STS-1.2" and "STS-1.3" are accepted. getResource returns null when
    // the WSDL file is not on the classpath.
    if (vgWSDL.equals(WSDLVersion1Point2))
      res = SecurityTokenService.class.getResource(vg1Point2WSDLLocation);
    else if (vgWSDL.equals(WSDLVersion1Point3))
      res = SecurityTokenService.class.getResource(vg1Point3WSDLLocation);
    else 
      throw new STMException("Given WSDL configuration was not valid: " + vgWSDL);
 
    return new SecurityTokenService(res, qname);
  }

  /**
   * This issue method requests a security token from the VANguard STS
   * and returns it as a SecurityToken object. 
   * @param appliesTo
   * @param additionalClaims Additional claims required for this request that are dynamically populated
   * @return A populated SecurityToken object. 
   * @throws STMException
   */
  @Override
  public SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey initiatingPartyPrivateKey,
		  Certificate[] initiatingPartyCertificate) throws 
		  STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException, STMCommunicationException, STMException {
      final String methodName = "issue";
      logger.entering(className, methodName);

      try {
          if (appliesTo == null) {
              throw new IllegalArgumentException("null appliesTo arguement.");
          }
          // A null certificate array, an empty one, or a certificate that is not X.509 fails here
          // or at [0] below, and the failure surfaces as STMException.
          X509Certificate x509cert[] = new X509Certificate[initiatingPartyCertificate.length];
          for (int i = 0; i < initiatingPartyCertificate.length; i++) {
              x509cert[i] = (X509Certificate) initiatingPartyCertificate[i];
          }

          if (x509cert != null) {
              Calendar calendar = new GregorianCalendar();
              Date trialTime = calendar.getTime();
              // Check that the certificate is in date
              if (trialTime.after(x509cert[0].getNotAfter())) {
                  throw new STMException(
                          "The certificate has expired and cannot be used.");
              }
          }

          SecurityTokenService tokenService = getSecurityTokenService();
          
          IWSTrust13Sync s007SecurityTokenServiceEndpoint = tokenService.getS007SecurityTokenServiceEndpoint();
          Map<String, Object> requestContext = ((BindingProvider) s007SecurityTokenServiceEndpoint).getRequestContext();

          RequestSecurityTokenType request = buildRSTDocument(appliesTo, additionalClaims);

          // Only the first certificate is passed on with the private key.
          requestContext.put("certificate", x509cert[0]);
          requestContext.put("privatekey", initiatingPartyPrivateKey);
          requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, vgEndpoint);
          // These are JAX-WS reference implementation properties in milliseconds, and other
          // implementations ignore them. Both are set to one minute.
          requestContext.put("com.sun.xml.ws.request.timeout", REQUEST_TIMEOUT);
          requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);

          RequestSecurityTokenResponseCollectionType response = s007SecurityTokenServiceEndpoint.trust13Issue(request);
          
          SecurityToken token = extractToken(response);
          logger.exiting(className, methodName);
          return token;
      } catch (SOAPFaultException e) {
          SOAPFault fault = e.getFault();
          String faultString = fault.getFaultString();
          if (faultString != null && (faultString.toLowerCase().contains("time out") ||
                  faultString.toLowerCase().contains("timed out") || 
                  faultString.toLowerCase().contains("timeout")
                  || faultString.toLowerCase().contains("timedout"))) {

              STMTimeoutException ste = new STMTimeoutException(e);
              logVGError(methodName, ste);
              throw ste;
          } else if (fault.getFaultCode().toLowerCase().contains("sender")) {

              STMSenderException sse = new STMSenderException(fault);
              logVGError(methodName, sse);
              throw sse;

          } else if (fault.getFaultCode().toLowerCase().contains("receiver")) {

              STMReceiverException sre = new STMReceiverException(fault);
              logVGError(methodName, sre);
              throw sre;

          } else {

              STMFaultException sfe = new STMFaultException(fault);
              logVGError(methodName, sfe);
              throw sfe;

          }
      } catch (WebServiceException e) {
          // Timeout detection is a case-insensitive search of the message for four spellings. Any
          // other WebServiceException, including a null message, becomes a communication error.
          String msg = e.getMessage();
          if (msg != null
                  && (msg.toLowerCase().contains("time out")
                          || msg.toLowerCase().contains("timed out")
                          || msg.toLowerCase().contains("timeout") || msg
                              .toLowerCase().contains("timedout"))) {
              STMTimeoutException ste = new STMTimeoutException(e);
              logVGError(methodName, ste);
              throw ste;
          } else {
              // do generic communications error
              STMCommunicationException sce = new STMCommunicationException(e);
              logVGError(methodName, sce);
              throw sce;
          }
      } catch (Exception e){
    	  if(e instanceof SocketTimeoutException){
    		  STMTimeoutException ste = new STMTimeoutException(e);
	          logVGError(methodName, ste);
	          throw ste;
    	  }
    	  else{
    		  STMException stme = new STMException(e);
    		  logVGError(methodName, stme);
    		  throw stme;		  
    		  
    	  }
    	  
      }
  }
  
  /**
   * The error is logged at SEVERE with its stack trace, and also as a throwing record at FINER.
   */
  private void logVGError(String methodName, Throwable t)
  {
    logger.logp(Level.SEVERE, className, methodName,
                "Error calling VANguard web service.", t);
    logger.throwing(className, methodName, t);
  }
 

  /**
   * When simpleXml is false, the output is indented and keeps the XML declaration.
   */
  private String nodeToString(Node node, boolean simpleXml)
  {
	  final String methodName = "nodeToString";
	  logger.entering(className,methodName);
    StringWriter sw = new StringWriter();
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.INDENT, "yes");
      if (simpleXml)
      {
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        t.setOutputProperty(OutputKeys.INDENT, "no");
      }
      t.transform(new DOMSource(node), new StreamResult(sw));
    } catch (TransformerException te) {
      logger.logp(Level.SEVERE, className, methodName, 
                  "Error in Node->XML Transformation", te);
    }
    logger.exiting(className,methodName);
    return sw.toString();
  }
}
