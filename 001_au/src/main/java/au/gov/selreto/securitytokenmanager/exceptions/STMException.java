package au.gov.selreto.securitytokenmanager.exceptions;

/**
 * General Security Token Manager exception. Every other exception of the Security Token Manager
 * extends it, so a caller may catch this one alone.
 */
public class STMException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * @param message Description of the error
     */
    public STMException(String message)
    {
        super(message);
    }

    /**
     * @param message Description of the error
     * @param cause The underlying error
     */
    public STMException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param cause The underlying error
     */
    public STMException(Throwable cause)
    {
        super(cause);
    }

}
