/*
 * Keeps one security token in a file in the user's home directory and reuses it across runs until
 * it expires. The constructor reads settings from the arguments, loads the credential and calls
 * process. process either fetches a new token and writes it, or reads the stored one and replaces
 * it when its expiry has passed. It then reads the file again to check that it matches the token
 * in memory. Any failure is printed from the constructor's catch, and main only constructs the
 * object.
 */
package au.gov.selreto.securitytokenmanager.test;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.securitytokenmanager.SecurityToken;
import au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient;
import au.gov.selreto.securitytokenmanager.SecurityTokenManagerUtils;
import au.gov.selreto.securitytokenmanager.exceptions.STMException;
import au.gov.selreto.securitytokenmanager.test.util.Util;

import java.io.File;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

public class TokenSerialization {
    
    /**
     * The file is named .token under user.home, so every run by the same user shares it.
     */
    private final String TOKEN_FILE = System.getProperty("user.home") + System.getProperty("file.separator") + ".token";

    private String appliesTo;
    private String ksFilename;
    private String keyAlias;
    private String keyPassword;
    private String additionalClaims;
    private X509Certificate[] certificate;
    private PrivateKey privateKey;
    
    public static void main(String[] args){
       new TokenSerialization(args);
    }
    
    private TokenSerialization(String[] args){
        try {
            appliesTo = (args.length>0)? args[0] : "https://test.sbr.gov.au/services";
            ksFilename = (args.length>1)? args[1] : "keystore/keystore.xml";
            keyAlias = (args.length>2)? args[2] : "ABRD:11000002568_TESTUSER01";
            keyPassword = (args.length>3)? args[3] : "<keystore-password>";
            // An empty fifth argument means null claims and a missing one means the default.
            additionalClaims = (args.length>4)? (args[4].length()==0)? null: args[4]: DefaultConstants.ADDITIONAL_CLAIMS;

            // initialize VANguardSTSClient.properties location for testing outside web application.
            if(System.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties")==null){
                // Set only when absent, so values given with -D are kept.
                System.setProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties", "config/sts.properties");
            }

            // initialize securitytokenmanager.properties location for testing outside web application.
            if(System.getProperty("au.gov.selreto.securitytokenmanager.properties")==null){
                System.setProperty("au.gov.selreto.securitytokenmanager.properties", "config/securitytokenmanager.properties");
            }

            Util util = new Util();

            // Get credentials
            ABRKeyStore keyStore = util.getKeystore(ksFilename);
            ABRCredential credential = util.getCredential(keyStore, keyAlias, keyPassword);

            certificate = credential.getCertificateChain();
            // The certificate and key must be set before process runs, since getToken reads them.
            privateKey = credential.getPrivateKey(keyPassword.toCharArray());
            process();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private void process() throws STMException, IOException, ClassNotFoundException{
    
        SecurityToken response = null;
        
        if (new File(TOKEN_FILE).exists() == false) {
            System.out.println("\nToken file does not exist on file system");
            response = getToken();
            serialiseToken(response);
        } else {
            response = readSerialisedToken();
            // An expiry time exactly equal to now is not after it, so such a token is still
            // reused.
            if (new Date().after(response.getExpiryTime())) {
                System.out.println("\nToken object has expired");
                response = getToken();
                serialiseToken(response);
            }
            // After a renewal this compares the file just written with the new token. Without one
            // it compares two reads of the same file. Equality is judged on toString output.
            SecurityToken token = readSerialisedToken();
            if (token != null && response != null) System.out.println("\n" + (token.toString().equals(response.toString()) ? "Token file matches serialised object" : "Token file does not match serialised object"));
        }
        
        System.out.println("\n" + response);
        
    }
    
    private SecurityToken getToken() throws STMException{
    	// A new client is made for each fetch and dropped afterwards.
    	SecurityTokenManagerClient stmclient = new SecurityTokenManagerClient();
        SecurityToken response = stmclient.getSecurityIdentityToken(appliesTo, additionalClaims, privateKey, certificate);
        stmclient = null;
        return response;
    }
    
    private void serialiseToken(SecurityToken token) throws IOException, STMException{
        SecurityTokenManagerUtils.serialiseToken(token, TOKEN_FILE);
    }
    
    private SecurityToken readSerialisedToken() throws IOException, ClassNotFoundException{
        return SecurityTokenManagerUtils.readSerialisedToken(TOKEN_FILE);
    }
}
