/*
 * Stand-in for the credential-store library, which cannot be had here: it holds just the members
 * that the programs call. The keystore is a plain XML format of its own:
 *
 * <keystore>
 *   <credential alias="..." abn="...">
 *     <certificate>base64 DER X.509 certificate, leaf first, one element per certificate</certificate>
 *     <privateKey>base64 DER password-encrypted PKCS#8 key (EncryptedPrivateKeyInfo)</privateKey>
 *   </credential>
 * </keystore>
 */
package au.gov.selreto.akm.credential.store;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A keystore holding one or more credentials.
 */
public class ABRKeyStore
{

    private final List<ABRCredential> credentials = new ArrayList<>();

    /**
     * Reads a keystore.
     *
     * @param in The keystore XML
     * @throws IOException When the keystore cannot be read or parsed
     * @throws GeneralSecurityException When a certificate cannot be decoded
     */
    public ABRKeyStore(InputStream in) throws IOException, GeneralSecurityException
    {
        Element root;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = factory.newDocumentBuilder().parse(in).getDocumentElement();
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new IOException("Cannot parse the keystore: " + e.getMessage(), e);
        }
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        NodeList credentialNodes = root.getElementsByTagName("credential");
        for (int i = 0; i < credentialNodes.getLength(); i++)
        {
            Element credential = (Element) credentialNodes.item(i);
            NodeList certificateNodes = credential.getElementsByTagName("certificate");
            X509Certificate[] chain = new X509Certificate[certificateNodes.getLength()];
            for (int j = 0; j < chain.length; j++)
            {
                chain[j] = (X509Certificate) certificateFactory.generateCertificate(
                        new ByteArrayInputStream(decode(certificateNodes.item(j).getTextContent())));
            }
            NodeList keyNodes = credential.getElementsByTagName("privateKey");
            if (keyNodes.getLength() != 1)
            {
                throw new IOException("Credential " + credential.getAttribute("alias") + " needs one privateKey");
            }
            credentials.add(new ABRCredential(credential.getAttribute("alias"), credential.getAttribute("abn"), chain,
                    decode(keyNodes.item(0).getTextContent())));
        }
    }

    /**
     * @return The credentials, in the order of the keystore
     */
    public List<ABRCredential> getCredentials()
    {
        return credentials;
    }

    private static byte[] decode(String base64)
    {
        return Base64.getMimeDecoder().decode(base64.trim());
    }

}
