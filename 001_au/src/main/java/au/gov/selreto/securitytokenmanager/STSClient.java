package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A client of a security token service. SecurityTokenManagerClient loads the implementation named
 * by its impl_class setting, which needs a public no-argument constructor.
 */
public interface STSClient
{

    /**
     * Requests a new security token from the STS.
     *
     * @param appliesTo Service for which the token is to be used against
     * @param additionalClaims Any additional claims that may be required by the Service
     * @param initiatingPartyPrivateKey Initiating Party Private Key
     * @param initiatingPartyCertificate Initiating Party Certificate chain, leaf first
     * @return {@link SecurityToken}
     *
     * @throws STMSenderException Wraps all Sender faults to the WS request.
     * @throws STMReceiverException Wraps all Receiver faults to the WS request.
     * @throws STMFaultException Wraps STS Application level faults.
     * @throws STMTimeoutException Some timeout has occurred.
     * @throws STMCommunicationException General communications fault condition such as DNS lookup.
     * @throws STMException General exception include IOException, CertificateEncodingException, ...
     */
    SecurityToken issue(String appliesTo, String additionalClaims, PrivateKey initiatingPartyPrivateKey,
            Certificate[] initiatingPartyCertificate)
            throws STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException,
            STMCommunicationException, STMException;

}
