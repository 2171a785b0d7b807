package au.gov.gartania.vanguard._2009._02;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for BusinessContext complex type.
 *
 * <p>The following schema fragment specifies the expected content contained
 * within this class.
 *
 * <pre>
 * &lt;complexType name="BusinessContext">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}EventCode" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}EventSeverity" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}EventDescription" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}UserAdvice" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}TransactionId" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}AgencyReference" minOccurs="0"/>
 *         &lt;element ref="{http://vanguard.gartania.gov.au/2009/02}VanguardReference" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "BusinessContext", propOrder = {
    "eventCode",
    "eventSeverity",
    "eventDescription",
    "userAdvice",
    "transactionId",
    "agencyReference",
    "vanguardReference"
})
public class BusinessContext
{

    // JAXB binds fields directly, and each field name must match an entry in propOrder, which
    // fixes the element order on output. A null field means the element is omitted, as allowed by
    // minOccurs="0". The JAXBElement wrapper carries the element's QName. Build values with
    // ObjectFactory's createBusinessContext* methods so the name and namespace match these
    // annotations, otherwise unmarshalling will not bind them.
    @XmlElementRef(name = "EventCode", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> eventCode;
    @XmlElementRef(name = "EventSeverity", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> eventSeverity;
    @XmlElementRef(name = "EventDescription", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> eventDescription;
    @XmlElementRef(name = "UserAdvice", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> userAdvice;
    @XmlElementRef(name = "TransactionId", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> transactionId;
    @XmlElementRef(name = "AgencyReference", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> agencyReference;
    @XmlElementRef(name = "VanguardReference", namespace = "http://vanguard.gartania.gov.au/2009/02", type = JAXBElement.class, required = false)
    protected JAXBElement<String> vanguardReference;

    /**
     * Gets the value of the eventCode property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getEventCode()
    {
        // The returned value is null when the element was absent. Use getValue() on the wrapper to
        // read the text.
        return eventCode;
    }

    /**
     * Sets the value of the eventCode property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setEventCode(JAXBElement<String> value)
    {
        // The wrapper is stored as given. Its QName decides which element is written.
        this.eventCode = value;
    }

    /**
     * Gets the value of the eventSeverity property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getEventSeverity()
    {
        return eventSeverity;
    }

    /**
     * Sets the value of the eventSeverity property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setEventSeverity(JAXBElement<String> value)
    {
        this.eventSeverity = value;
    }

    /**
     * Gets the value of the eventDescription property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getEventDescription()
    {
        return eventDescription;
    }

    /**
     * Sets the value of the eventDescription property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setEventDescription(JAXBElement<String> value)
    {
        this.eventDescription = value;
    }

    /**
     * Gets the value of the userAdvice property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getUserAdvice()
    {
        return userAdvice;
    }

    /**
     * Sets the value of the userAdvice property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setUserAdvice(JAXBElement<String> value)
    {
        this.userAdvice = value;
    }

    /**
     * Gets the value of the transactionId property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getTransactionId()
    {
        return transactionId;
    }

    /**
     * Sets the value of the transactionId property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setTransactionId(JAXBElement<String> value)
    {
        this.transactionId = value;
    }

    /**
     * Gets the value of the agencyReference property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getAgencyReference()
    {
        return agencyReference;
    }

    /**
     * Sets the value of the agencyReference property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setAgencyReference(JAXBElement<String> value)
    {
        this.agencyReference = value;
    }

    /**
     * Gets the value of the vanguardReference property.
     *
     * @return possible object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public JAXBElement<String> getVanguardReference()
    {
        return vanguardReference;
    }

    /**
     * Sets the value of the vanguardReference property.
     *
     * @param value allowed object is
     * {@link JAXBElement }{@code <}{@link String }{@code >}
     *
     */
    public void setVanguardReference(JAXBElement<String> value)
    {
        this.vanguardReference = value;
    }

}
