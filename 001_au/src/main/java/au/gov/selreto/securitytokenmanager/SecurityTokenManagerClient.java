package au.gov.selreto.securitytokenmanager;

import au.gov.selreto.securitytokenmanager.exceptions.STMCommunicationException;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.exceptions.STMFaultException;
import au.gov.selreto.securitytokenmanager.exceptions.STMReceiverException;
import au.gov.selreto.securitytokenmanager.exceptions.STMSenderException;
import au.gov.selreto.securitytokenmanager.exceptions.STMTimeoutException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityTokenManagerClient
{

    /**
     * Class.toString() prefixes "class ", so the logger name is "class
     * au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient" and logging configuration must
     * use that exact name.
     */
    private static final String className = SecurityTokenManagerClient.class.toString();

    private static final Logger logger = Logger.getLogger(className);

    private static final String propertyFileKey = "au.gov.selreto.securitytokenmanager.properties";
    private static final String propertyFileDefault = "securitytokenmanager.properties";

    private static final String stmImplKey = "au.gov.selreto.securitytokenmanager.impl_class";
    private static final String stmMinutesBeforeExpiresKey = "au.gov.selreto.securitytokenmanager.minutes_before_expires";
    private static final String stmSerialiseToken = "au.gov.selreto.securitytokenmanager.serialisetoken";
    private static final String stmSerialiseTokenFilename
            = "au.gov.selreto.securitytokenmanager.serialisetoken.filename";

    /**
     * Default premature-expiry margin in minutes. A properties file entry or setPrematureExpires
     * overrides it.
     */
    private int minutesBeforeExpires = 15;
    private boolean serialiseToken = false;
    private File tokenSerialisedFile;
    /**
     * This name is part of every cache key, so tokens issued through different implementations
     * never share an entry.
     */
    private String implementingClassName = "au.gov.sbr.securitytokenmanager.VANguardSTSClient";
    private STSClient stsClient = null;

    /**
     * Shared by every instance. Lookups that miss, all puts and the clearing methods synchronize on
     * this map; the lookup that skips the lock reads it safely, as it is a ConcurrentHashMap.
     */
    private static final java.util.Map<String, SecurityToken> tokenCache
            = new java.util.concurrent.ConcurrentHashMap<String, SecurityToken>();

    private static final String HIT_TOKEN_MSG = "HIT: Token retrieved from cache";
    private static final String MISS_TOKEN_MSG = "MISS: Cache miss or token expired";

    private VANguardSTSClient _VANguardSTSClient = null;

    /**
     * Construct a new instance of SecurityTokenManagerClient. This class utilises the
     * securitytokenmanager.properties configuration file for configuration. The
     * property file can be set using the system property
     * au.gov.selreto.securitytokenmanager.properties
     */
    public SecurityTokenManagerClient()
    {
        final String methodName = "SecurityTokenManagerClient";
        logger.entering(className, methodName);

        init();

        logger.exiting(className, methodName);

    }

    /**
     *
     * @param serialisedTokenFile File in which a serialised token is to be
     * written
     */
    public SecurityTokenManagerClient(File serialisedTokenFile)
    {
        // this() runs init() first, which always sets tokenSerialisedFile from properties. This
        // assignment must come after it to take effect.
        this();
        this.tokenSerialisedFile = serialisedTokenFile;
    }

    private void init()
    {
        final String methodName = "init";
        logger.entering(className, methodName);

        java.util.Properties properties = new java.util.Properties();

        // Load properties
        String propertiesFile = System.getProperty(propertyFileKey, propertyFileDefault);

        logger.logp(Level.CONFIG, className, methodName, "Using securitytokenmanager.Properties from file : " + propertiesFile);
        // A relative path resolves against the working directory. The system property above
        // replaces the default name.
        try (FileInputStream in = new FileInputStream(propertiesFile))
        {
            properties.load(in);

            if (logger.isLoggable(Level.CONFIG))
            {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                properties.list(new java.io.PrintStream(outStream));
                logger.logp(Level.CONFIG, className, methodName, "Loaded " + propertiesFile + ": \n" + outStream.toString());
            }

        }
        catch (Exception e)
        {
            // Any failure leaves properties empty, so every lookup below falls back to the current
            // field values.
            logger.logp(Level.CONFIG, className, methodName, "Couldn't load properties file - running with defaults");
        }

        // use property override default values
        this.implementingClassName = properties.getProperty(stmImplKey, this.implementingClassName);
        // A non-numeric value makes Integer.parseInt throw NumberFormatException out of the
        // constructor.
        this.minutesBeforeExpires = Integer.parseInt(properties.getProperty(stmMinutesBeforeExpiresKey, Integer.toString(this.minutesBeforeExpires)));
        // Only "true", in any case, enables serialisation. Any other value gives false.
        this.serialiseToken = Boolean.parseBoolean(properties.getProperty(stmSerialiseToken, Boolean.toString(false)));
        // After this line tokenSerialisedFile is never null. Only a setter or constructor argument
        // can make it null.
        this.tokenSerialisedFile = new File(properties.getProperty(stmSerialiseTokenFilename, SecurityTokenManagerUtils.DEFAULT_TOKEN_FILE_NAME));

        // init STS
        try
        {
            // This reads the raw property, not implementingClassName. When the key is absent,
            // Class.forName(null) throws and control reaches the fallback. The named class needs a
            // public no-argument constructor and must implement STSClient, otherwise the catch
            // runs.
            this.stsClient = (STSClient) Class.forName(properties.getProperty(stmImplKey)).newInstance();
        }
        catch (Exception e)
        {
            logger.logp(Level.WARNING, className, methodName, "Couldn't init STS class, defaulting to VANguard implementation.", e);
            this.stsClient = new VANguardSTSClient();
        }
        // Keep a typed reference so setActAs can reach the VANguard implementation.
        if (this.stsClient instanceof VANguardSTSClient)
        {
            // setActAs needs this typed reference. It stays null for any other implementation.
            this._VANguardSTSClient = (VANguardSTSClient) this.stsClient;
        }

        logger.exiting(className, methodName);
    }

    /**
     * Passes the act-as token to the implementing class when it is a
     * VANguardSTSClient; otherwise does nothing.
     *
     * @param actAsTokenString
     * @param nameValuePairs
     */
    public void setActAs(String actAsTokenString, java.util.Map<String, String> nameValuePairs)
    {
        // For implementations other than VANguardSTSClient the act-as token is silently ignored.
        if (this._VANguardSTSClient != null)
        {
            this._VANguardSTSClient.SetActAs(actAsTokenString, nameValuePairs);
        }
    }

    public STSClient getImplementingClass()
    {
        return stsClient;
    }

    /**
     * Sets the minutes before token expiry the token should be prematurely
     * expired and a new one retrieved
     *
     * @param val Minutes before token expiry to prematurely expire value
     */
    public void setPrematureExpires(int val)
    {
        this.minutesBeforeExpires = val;
    }

    /**
     * Indicates if the {@link SecurityToken} should be serialised within a file.
     * This would enable clients to read in the file and potentially use Brokered Tokens rather than
     * requiring a round trip to the STS.
     *
     * @param b Boolean flag indicating if the a token should be serialised to
     * the filesystem
     */
    public void setSerialiseToken(boolean b)
    {
        this.serialiseToken = b;
    }

    /**
     * Sets the file into which the {@link SecurityToken} should be written.
     *
     * @param file The File object representing the target file.
     */
    public void setSerialisedTokenFile(File file)
    {
        this.tokenSerialisedFile = file;
    }

    /**
     * Retrieve the SecurityToken, where appliesTo and additionalClaims are concatenated with
     * certificate details as a key when looking up the token cache.
     *
     * @param appliesTo Service for which the token is to be used against
     * @param additionalClaims Any additional claims that may be required by the
     * Service.
     * @param initiatingPartyPrivateKey Initiating Party Private Key
     * @param initiatingPartyCertificate Initiating Party Public Key
     * @return {@link SecurityToken}
     *
     *
     * @throws STMSenderException Wraps all Sender faults to the WS request.
     * @throws STMReceiverException Wraps all Receiver faults to the WS request.
     * @throws STMFaultException Wraps STS Application level faults.
     * @throws STMTimeoutException Some timeout has occurred.
     * @throws STMCommunicationException General communications fault condition
     * such as DNS lookup.
     * @throws STMException General exception include IOException, CertificateEncodingException, ...
     */
    public SecurityToken getSecurityIdentityToken(
            String appliesTo,
            String additionalClaims,
            PrivateKey initiatingPartyPrivateKey,
            Certificate[] initiatingPartyCertificate)
            throws STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException,
            STMCommunicationException, STMException
    {
        // Only null is rejected here. The first certificate must be an X509Certificate, because
        // getIdentityFromCache casts element 0.
        String methodName = "getSecurityIdentityToken";
        logger.entering(className, methodName);

        SecurityToken idToken = null;

        // Basic sanity tests...
        try
        {
            if (initiatingPartyPrivateKey == null)
            {
                throw new IllegalArgumentException("null initiatingPartyPrivateKey argument.");
            }

            if (initiatingPartyCertificate == null)
            {
                throw new IllegalArgumentException("null initiatingPartyCertificate argument.");
            }

        }
        catch (IllegalArgumentException e)
        {
            logger.logp(Level.SEVERE, className, methodName, e.getMessage(), e);

            throw new STMException(e.getMessage(), e);
        }

        idToken = getIdentityFromCache(appliesTo, additionalClaims, initiatingPartyPrivateKey, initiatingPartyCertificate);

        logger.exiting(className, methodName);

        return idToken;
    }

    /**
     * If caching is enabled check to see if a SecurityToken is already present. Once retrieved it
     * needs to be checked to make sure it as not expired. If so a fresh copy needs to be retrieved.
     *
     *
     * @param appliesTo Service for which the token is to be used against
     * @param additionalClaims Any additional claims that may be required by the
     * Service request
     * @param initiatingPartyPrivateKey Initiating Party Private Key
     * @param initiatingPartyCertificate Initiating Party Public Key
     * @return {@link SecurityToken}
     *
     *
     * @throws STMSenderException Wraps all Sender faults to the WS request.
     * @throws STMReceiverException Wraps all Receiver faults to the WS request.
     * @throws STMFaultException Wraps STS Application level faults.
     * @throws STMTimeoutException Some timeout has occurred.
     * @throws STMCommunicationException General communications fault condition
     * such as DNS lookup.
     * @throws STMException General exception include IOException, CertificateEncodingException, ...
     */
    private SecurityToken getIdentityFromCache(
            String appliesTo,
            String additionalClaims,
            PrivateKey initiatingPartyPrivateKey,
            Certificate[] initiatingPartyCertificate)
            throws STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException,
            STMCommunicationException, STMException
    {
        final String methodName = "getIdentityFromCache";
        logger.entering(className, methodName);

        // Only the first (leaf) certificate identifies the party. String concatenation turns a
        // null argument into "null". For example, appliesTo "svc", claims null, implementation
        // "X", serial 12 and issuer "CN=CA" give "svcnullX12CN=CA".
        X509Certificate cert = (X509Certificate) initiatingPartyCertificate[0];
        String cacheKey = appliesTo + additionalClaims + this.implementingClassName + cert.getSerialNumber().toString() + cert.getIssuerDN().getName();

        SecurityToken token = null;

        try
        {
            // With serialisation on and the file present, the file is read and the in-memory cache
            // is not consulted. A token in the file issued for another cache key counts as a miss.
            if (serialiseToken && ((tokenSerialisedFile != null) ? tokenSerialisedFile
                    : new File(SecurityTokenManagerUtils.DEFAULT_TOKEN_FILE_NAME)).exists())
            {
                token = (tokenSerialisedFile != null)
                        ? SecurityTokenManagerUtils.readSerialisedToken(tokenSerialisedFile)
                        : SecurityTokenManagerUtils.readSerialisedToken();
                if (!cacheKey.equals(token.getCacheKey()))
                {
                    token = null;
                }
            }
            else
            {
                token = tokenCache.get(cacheKey);
            }
        }
        catch (Exception e)
        {
            // Read failures, including deserialisation errors, surface as STMException.
            throw new STMException(e.getMessage(), e);
        }

        String message = HIT_TOKEN_MSG;

        // isExpired receives the premature-expiry margin, so a token may be replaced before its
        // stated expiry time.
        if ((token == null) || (token.isExpired(this.minutesBeforeExpires)))
        {
            /*
             * Re-check under the lock so that only one caller requests a
             * fresh token from the STS; non-expired lookups skip the lock.
             */

            synchronized (tokenCache)
            {
                // Re-read the cache, not the file, because another thread may have stored a fresh
                // token while this one waited for the lock.
                token = tokenCache.get(cacheKey);

                if ((token != null) && (token.isExpired(this.minutesBeforeExpires)))
                {
                    token = null;
                    // Drop the stale entry first so that, if issue() throws, no expired token
                    // remains under this key.
                    tokenCache.remove(cacheKey);
                }

                if ((token == null) || (token.isExpired(this.minutesBeforeExpires)))
                {
                    message = MISS_TOKEN_MSG;
                    // The STS call runs while holding the shared lock, so misses for every key and
                    // every instance wait for it. updateCache takes the same monitor again, which
                    // Java allows because monitors are reentrant.
                    token = updateCache(cacheKey,
                            appliesTo,
                            additionalClaims,
                            initiatingPartyPrivateKey,
                            initiatingPartyCertificate);
                }
                else
                {
                    if (logger.isLoggable(Level.FINE))
                    {
                        logger.logp(Level.FINE, className, methodName, message);
                    }
                    logger.exiting(className, methodName);
                    // Another thread refreshed the token while this one waited. Return it as a hit
                    // without calling the STS.
                    return token;
                }
            }
        }

        if (logger.isLoggable(Level.FINE))
        {
            logger.logp(Level.FINE, className, methodName, message);
        }

        logger.exiting(className, methodName);

        return token;
    }

    /**
     * Request for a new token and store it in the cache.
     *
     *
     * @param cacheKey Key under which the token is stored, also written to the file with it
     * @param appliesTo Service for which the token is to be used against
     * @param additionalClaims Any additional claims that may be required for
     * Service
     * @param initiatingPartyPrivateKey Initiating Party Private Key
     * @param initiatingPartyCertificate Initiating Party Public Key
     * @return {@link SecurityToken}
     *
     *
     * @throws STMSenderException Wraps all Sender faults to the WS request.
     * @throws STMReceiverException Wraps all Receiver faults to the WS request.
     * @throws STMFaultException Wraps STS Application level faults.
     * @throws STMTimeoutException Some timeout has occurred.
     * @throws STMCommunicationException General communications fault condition
     * such as DNS lookup.
     * @throws STMException General exception include IOException, CertificateEncodingException, ...
     */
    private SecurityToken updateCache(
            String cacheKey,
            String appliesTo,
            String additionalClaims,
            PrivateKey initiatingPartyPrivateKey,
            Certificate[] initiatingPartyCertificate)
            throws STMSenderException, STMReceiverException, STMFaultException, STMTimeoutException,
            STMCommunicationException, STMException
    {
        final String methodName = "updateCache";
        logger.entering(className, methodName);
        SecurityToken result = this.stsClient.issue(
                appliesTo,
                additionalClaims,
                initiatingPartyPrivateKey,
                initiatingPartyCertificate);

        // The key is written to the file with the token, so a token read back serves only this key.
        result.setCacheKey(cacheKey);
        try
        {
            // With no file set, the utility's default location is used.
            if (serialiseToken && tokenSerialisedFile == null)
            {
                SecurityTokenManagerUtils.serialiseToken(result);
            }
            else if (serialiseToken && tokenSerialisedFile != null)
            {
                SecurityTokenManagerUtils.serialiseToken(result, tokenSerialisedFile);
            }
        }
        catch (IOException io)
        {
            // If writing fails after a successful issue, the token is returned to no one and is
            // not cached.
            throw new STMException(io.getMessage(), io);
        }

        synchronized (tokenCache)
        {
            tokenCache.put(result.getCacheKey(), result);
        }

        logger.exiting(className, methodName);

        return result;
    }

    /**
     * Helper method to clear out expired tokens from the cache.
     *
     * @return boolean indicating the success of the clearing of expired tokens
     * in the cache.
     */
    public boolean clearExpiredTokensInCache()
    {
        synchronized (tokenCache)
        {
            // Copy the keys to an array so that removing entries inside the loop does not
            // invalidate the iteration.
            java.util.Set<String> keySet = tokenCache.keySet();
            Object[] keys = keySet.toArray();

            int keyCount = keySet.size();
            String key;
            SecurityToken token;
            for (int i = 0; i < keyCount; i++)
            {
                key = keys[i].toString();
                token = tokenCache.get(key);
                // This compares the raw expiry time without the minutesBeforeExpires margin, so
                // tokens inside the margin are kept.
                if (new java.util.Date().after(token.getExpiryTime()))
                {
                    tokenCache.remove(key);
                }
            }
        }

        // Always true. No path returns false.
        return true;
    }

    /**
     * Use to clear all tokens in the cache
     *
     */
    public void clearAllTokensInCache()
    {
        // The cache is static, so this empties it for every instance.
        synchronized (tokenCache)
        {
            tokenCache.clear();
        }
    }

}
