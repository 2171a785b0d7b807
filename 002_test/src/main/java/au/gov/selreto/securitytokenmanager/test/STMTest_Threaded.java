package au.gov.selreto.securitytokenmanager.test;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;
import au.gov.selreto.securitytokenmanager.SecurityToken;
import au.gov.selreto.securitytokenmanager.SecurityTokenManagerClient;
import au.gov.selreto.securitytokenmanager.test.util.Util;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This program tests the ability for the 
 * ABR_SecurityTokenManager to handle multi threaded application using its
 * resources.  At program start it will atempt to retrieve the
 * token value from either the Cache or auth system if not present
 * in the cache 5 times in 5 different threads.  It will then
 * attempt to retrieve the token every second until the token has
 * expired.  It will then only try a few more times before the 
 * program end.
 * 
 * Use:
 * 
 * javaw STMTest_Threaded %1 %2 %3 %4 %5
 * 
 * %1 - AppliesTo (eg. http://test/sbr.gov.au/integration)
 * %2 - Keystore File Location (eg. Auth\\keystore.xml)
 * %3 - User Allias (eg. U2780936637510000022)
 * %4 - Keystore password
 * %5 - Additional Claims (eg. "" For no additional claims
 * 
 * Recommendation:
 * When running this program, for quicker results set the prem expiry
 * in the STS properties file to 29 so program only runs for 1 minute
 */

public class STMTest_Threaded implements Runnable{
    
    /**
     * All state is static and shared by every thread. main fills it before the first thread
     * starts.
     */
    private static String appliesTo;
    private static String ksFilename;
    private static String keyAlias;
    private static String keyPassword;
    private static String additionalClaims;
    private static X509Certificate[] certificate;
    private static PrivateKey privateKey;
    /**
     * A single client serves every thread, so its calls run concurrently. main creates it once the
     * settings files are named.
     */
    private static SecurityTokenManagerClient stmclient;
    /**
     * A worker clears this once it sees a proof token that differs from the first one, which ends
     * main's once-a-second loop. It is volatile so that main sees the write.
     */
    private static volatile boolean process = true;
    private static boolean firstRun = true;
    /**
     * Proof token from the first call to reach the check, kept as the baseline for spotting a
     * refresh.
     */
    private static String firstToken;
    
    public static void main(String[] args) {
        // A first argument of "/?" prints help and returns before any keystore or properties are
        // touched.
        if(args.length>0 && "/?".equals(args[0])){
            DisplayHelp();
            return;
        }
        
        appliesTo = (args.length>0)? args[0] : "https://test.sbr.gov.au/services";
        ksFilename = (args.length>1)? args[1] : "keystore/keystore.xml";
        keyAlias = (args.length>2)? args[2] : "ABRD:11000002568_TESTUSER01";
        keyPassword = (args.length>3)? args[3] : "<keystore-password>";
        // An empty fifth argument means no additional claims (null); with no fifth argument the
        // default from DefaultConstants is used.
        additionalClaims = (args.length>4)? (args[4].length()==0)? null: args[4]: DefaultConstants.ADDITIONAL_CLAIMS;
        
        // initialise properties file locations
        if(System.getProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties")==null){
            // Each property is set only when it was not given with -D.
            System.setProperty("au.gov.selreto.securitytokenmanager.VANguardSTSClient.properties", "config/sts.properties");
        }

        if(System.getProperty("au.gov.selreto.securitytokenmanager.properties")==null){
            System.setProperty("au.gov.selreto.securitytokenmanager.properties", "config/securitytokenmanager.properties");
        }
        stmclient = new SecurityTokenManagerClient();
        
        Util util = new Util();
                  
        try{
            ABRKeyStore keyStore = util.getKeystore(ksFilename);
            ABRCredential credential = util.getCredential(keyStore, keyAlias, keyPassword);

            certificate = credential.getCertificateChain();
            privateKey = credential.getPrivateKey(keyPassword.toCharArray());
                       
            // run test for token refresh.
            Runnable r = new STMTest_Threaded();
            // The Runnable has no instance state, so one instance serves every thread.
            Thread t1 = new Thread(r);
            Thread t2 = new Thread(r);
            Thread t3 = new Thread(r);
            Thread t4 = new Thread(r);
            Thread t5 = new Thread(r);                
            
            // Five threads start together so the first requests overlap.
            t1.start();
            t2.start();
            t3.start();
            t4.start();
            t5.start();
                        
            // A new request thread starts every second until the token changes. Threads are never
            // joined, so earlier requests may still be running.
            while(process)
            {
                Thread t6 = new Thread(r);   
                t6.start();
                Thread.sleep(1000);
            }
            
            // After the change, ten more requests one second apart, so roughly ten seconds more.
            for(int i=0;i<10;i++){
               Thread t7 = new Thread(r);   
               t7.start();
               Thread.sleep(1000);
            }
            
             System.out.println(" --- Finished --- ");                                                                     
       } catch (Exception exception) {
           exception.printStackTrace();
       }            
    }
    
    /**
     * Requests a token and compares its proof token with the first one. Exceptions are printed and
     * not rethrown, so one failed request does not end the test.
     */
    static void ThreadRun(){
        try{
            SecurityToken response = stmclient.getSecurityIdentityToken(appliesTo, additionalClaims, privateKey, certificate);
               
               // The lock lets one thread store the baseline, which every other thread then sees.
               synchronized(STMTest_Threaded.class){
                  if(firstRun){
                     firstRun = false;
                     firstToken = response.getProofTokenAsString();
                     System.out.println(" --- First Run Detected ---");
                     System.out.println(" --- First Token Expiry: " + response.getExpiryTime().toString() + " --- ");
                     System.out.println(" --- First Token: " + response.getProofTokenAsString() + " --- ");
                     System.out.println("");
                  }
               }
               
               // A different proof token means the earlier token has been replaced.
               if(!firstToken.equals(response.getProofTokenAsString())){
                  process = false;
                  System.out.println(" --- Token Change Detected ---");
               }
                                
            System.out.println("Proof Token:" + response.getProofTokenAsString() + "\nExpiry: " + response.getExpiryTime().toString()+ "\n\n");
        }catch(Exception ex){
            System.out.println(ex.toString());
        }
    }
    
    @Override
    public void run(){
       ThreadRun();
    }
    
    /**
     * Prints the same text as the class Javadoc.
     */
    private static void DisplayHelp(){
        //Inform the user - This is a console aplication
        System.out.println("Program Name: STMTest_Threaded");
        System.out.println("");
        System.out.println("Program Desc: This program tests the ability for the ");
        System.out.println("ABR_SecurityTokenManager to handle multi threaded application using its");
        System.out.println("resources.  At program start it will atempt to retrieve the");
        System.out.println("token value from either the Cache or auth system if not present");
        System.out.println("in the cache 5 times in 5 different threads.  It will then");
        System.out.println("attempt to retrieve the token every second until the token has");
        System.out.println("expired.  It will then only try a few more times before the"); 
        System.out.println("program end.");
        System.out.println("");
        System.out.println("Use:");
        System.out.println("");
        System.out.println("javaw STMTest_Threaded %1 %2 %3 %4 %5");
        System.out.println("");
        System.out.println("%1 - AppliesTo (eg. http://test/sbr.gov.au/integration)");
        System.out.println("%2 - Keystore File Location (eg. Auth\\keystore.xml)");
        System.out.println("%3 - User Allias (eg. U2780936637510000022)");
        System.out.println("%4 - Keystore password");
        System.out.println("%5 - Additional Claims (eg. \"\" For no additional claims");
        System.out.println("");
        System.out.println("Recommendation:");
        System.out.println("");
        System.out.println("When running this program, for quicker results set the prem expiry");
        System.out.println("in the STS properties file to 29 so program only runs for 1 minute");
    }
}
