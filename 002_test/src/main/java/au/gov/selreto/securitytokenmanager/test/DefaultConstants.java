package au.gov.selreto.securitytokenmanager.test;

/**
 * Defaults shared by the console programs.
 */
public class DefaultConstants {

    /**
     * The additional claims asked for when no fifth argument is given: claim URIs separated by
     * ';', each optionally ending in :MANDATORY.
     */
    public static final String ADDITIONAL_CLAIMS =
        "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/emailaddress";
}
