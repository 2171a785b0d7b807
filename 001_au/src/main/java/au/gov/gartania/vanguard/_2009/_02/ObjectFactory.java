package au.gov.gartania.vanguard._2009._02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the au.gov.gartania.vanguard._2009._02
 * package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory
{

    private static final QName _BusinessContext_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "BusinessContext");
    private static final QName _STSFault_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "STSFault");
    private static final QName _BusinessContextAgencyReference_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "AgencyReference");
    private static final QName _BusinessContextVanguardReference_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "VanguardReference");
    private static final QName _BusinessContextTransactionId_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "TransactionId");
    private static final QName _BusinessContextEventCode_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "EventCode");
    private static final QName _BusinessContextEventDescription_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "EventDescription");
    private static final QName _BusinessContextUserAdvice_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "UserAdvice");
    private static final QName _BusinessContextEventSeverity_QNAME = new QName("http://vanguard.gartania.gov.au/2009/02", "EventSeverity");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: au.gov.gartania.vanguard._2009._02
     *
     */
    public ObjectFactory()
    {
    }

    /**
     * Create an instance of {@link BusinessContext}
     *
     */
    public BusinessContext createBusinessContext()
    {
        return new BusinessContext();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link BusinessContext }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "BusinessContext")
    public JAXBElement<BusinessContext> createBusinessContext(BusinessContext value)
    {
        // A null scope declares a global element that can be a document root.
        return new JAXBElement<>(_BusinessContext_QNAME, BusinessContext.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link BusinessContext }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "STSFault")
    public JAXBElement<BusinessContext> createSTSFault(BusinessContext value)
    {
        // STSFault reuses the BusinessContext type. It differs from BusinessContext only by
        // element name, so a fault detail unmarshals into the same class.
        return new JAXBElement<>(_STSFault_QNAME, BusinessContext.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "AgencyReference", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextAgencyReference(String value)
    {
        // Scope BusinessContext.class limits this declaration to children of BusinessContext. The
        // third constructor argument carries that scope.
        return new JAXBElement<>(_BusinessContextAgencyReference_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "VanguardReference", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextVanguardReference(String value)
    {
        return new JAXBElement<>(_BusinessContextVanguardReference_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "TransactionId", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextTransactionId(String value)
    {
        return new JAXBElement<>(_BusinessContextTransactionId_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "EventCode", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextEventCode(String value)
    {
        return new JAXBElement<>(_BusinessContextEventCode_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "EventDescription", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextEventDescription(String value)
    {
        return new JAXBElement<>(_BusinessContextEventDescription_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "UserAdvice", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextUserAdvice(String value)
    {
        return new JAXBElement<>(_BusinessContextUserAdvice_QNAME, String.class, BusinessContext.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link String }{@code >}}
     *
     */
    @XmlElementDecl(namespace = "http://vanguard.gartania.gov.au/2009/02", name = "EventSeverity", scope = BusinessContext.class)
    public JAXBElement<String> createBusinessContextEventSeverity(String value)
    {
        return new JAXBElement<>(_BusinessContextEventSeverity_QNAME, String.class, BusinessContext.class, value);
    }

}
