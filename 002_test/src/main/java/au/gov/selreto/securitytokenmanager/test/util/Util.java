package au.gov.selreto.securitytokenmanager.test.util;

import au.gov.selreto.akm.credential.store.ABRCredential;
import au.gov.selreto.akm.credential.store.ABRKeyStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;

/**
 * Reads the credentials that the console programs use.
 */
public class Util {

    /**
     * Reads a keystore file.
     *
     * @param filename path of the keystore file
     * @return the keystore
     * @throws IOException when the file cannot be read
     * @throws GeneralSecurityException when a certificate in it cannot be decoded
     */
    public ABRKeyStore getKeystore(String filename) throws IOException, GeneralSecurityException {
        try (FileInputStream in = new FileInputStream(filename)) {
            return new ABRKeyStore(in);
        }
    }

    /**
     * Finds the credential with the given alias. The password is checked later, when the private
     * key is decrypted.
     *
     * @param keyStore the keystore
     * @param alias alias of the credential
     * @param password password of the credential's private key
     * @return the credential
     * @throws KeyStoreException when the keystore holds no credential with that alias
     */
    public ABRCredential getCredential(ABRKeyStore keyStore, String alias, String password) throws KeyStoreException {
        for (ABRCredential credential : keyStore.getCredentials()) {
            if (credential.alias().equals(alias)) {
                return credential;
            }
        }
        throw new KeyStoreException("The keystore holds no credential with alias " + alias);
    }
}
