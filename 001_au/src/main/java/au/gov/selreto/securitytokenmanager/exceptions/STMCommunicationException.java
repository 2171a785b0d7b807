package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * A general communication failure with the STS, such as a refused connection or a failed DNS
 * lookup.
 */
public class STMCommunicationException extends STMException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param cause The underlying error
     */
    public STMCommunicationException(Throwable cause)
    {
        super(cause);
    }

}
