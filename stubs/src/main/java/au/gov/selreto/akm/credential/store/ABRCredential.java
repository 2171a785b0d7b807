/*
 * Stand-in for the credential-store library, which cannot be had here: it holds just the members
 * that the programs call. See ABRKeyStore for the keystore format.
 */
package au.gov.selreto.akm.credential.store;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A credential: a certificate chain with its password-encrypted private key.
 */
public class ABRCredential
{

    private final String alias;
    private final String abn;
    private final X509Certificate[] certificateChain;
    private final byte[] encryptedPrivateKey;

    ABRCredential(String alias, String abn, X509Certificate[] certificateChain, byte[] encryptedPrivateKey)
    {
        this.alias = alias;
        this.abn = abn;
        this.certificateChain = certificateChain;
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    /**
     * @return The alias naming the credential in its keystore
     */
    public String alias()
    {
        return alias;
    }

    /**
     * @return The ABN of the party the credential belongs to
     */
    public String getABN()
    {
        return abn;
    }

    /**
     * @return The certificate chain, leaf first
     */
    public X509Certificate[] getCertificateChain()
    {
        return certificateChain.clone();
    }

    /**
     * Decrypts the private key.
     *
     * @param password The password the key is encrypted under
     * @return The private key
     * @throws GeneralSecurityException When the password is wrong or the key cannot be decoded
     * @throws IOException When the encrypted key is malformed
     */
    public PrivateKey getPrivateKey(char[] password) throws GeneralSecurityException, IOException
    {
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(encryptedPrivateKey);
        // For PBES2 the JDK names the cipher through the parameters, such as PBEWithHmacSHA256AndAES_256.
        String algorithm = "PBES2".equals(info.getAlgName()) ? info.getAlgParameters().toString() : info.getAlgName();
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password)),
                info.getAlgParameters());
        PKCS8EncodedKeySpec keySpec;
        try
        {
            keySpec = info.getKeySpec(cipher);
        }
        catch (InvalidKeySpecException e)
        {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(
                    "Cannot decrypt the private key of " + alias + ": wrong password").initCause(e);
        }
        return KeyFactory.getInstance(certificateChain[0].getPublicKey().getAlgorithm()).generatePrivate(keySpec);
    }

}
