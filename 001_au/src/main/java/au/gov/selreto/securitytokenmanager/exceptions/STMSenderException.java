package au.gov.selreto.securitytokenmanager.exceptions;

import javax.xml.soap.SOAPFault;

/**
 * A SOAP fault whose code names the Sender (the request) as its cause.
 */
public class STMSenderException extends STMFaultException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param fault The fault returned by the STS
     */
    public STMSenderException(SOAPFault fault)
    {
        super(fault);
    }

}
