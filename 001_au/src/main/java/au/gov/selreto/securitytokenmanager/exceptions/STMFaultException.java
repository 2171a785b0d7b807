package au.gov.selreto.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

/**
 * A SOAP fault answered by the STS. Only the fault's strings are kept, since a SOAPFault is not
 * Serializable.
 */
public class STMFaultException extends STMException
{

    private static final long serialVersionUID = 1L;

    private final String reasonText;

    /**
     * @param fault The fault returned by the STS
     */
    public STMFaultException(SOAPFault fault)
    {
        super(fault.getFaultCode() + ": " + fault.getFaultString());
        this.reasonText = fault.getFaultString();
    }

    /**
     * @return The reason text of the fault
     */
    public String getReasonText()
    {
        return reasonText;
    }

}
