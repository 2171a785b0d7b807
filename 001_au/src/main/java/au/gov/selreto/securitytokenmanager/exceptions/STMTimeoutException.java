package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * A request to the STS timed out.
 */
public class STMTimeoutException extends STMException
{

    private static final long serialVersionUID = 1L;

    /**
     * @param cause The underlying error
     */
    public STMTimeoutException(Throwable cause)
    {
        super(cause);
    }

}
