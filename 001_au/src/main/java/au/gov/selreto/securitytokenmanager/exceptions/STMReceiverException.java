package au.gov.selreto.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

/**
 * A SOAP fault whose code names the Receiver (the STS) as its cause.
 */
public class STMReceiverException extends STMFaultException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param fault The fault returned by the STS
     */
    public STMReceiverException(SOAPFault fault)
    {
        super(fault);
    }

}
