package au.gov.selreto.securitytokenmanager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

/**
 * Writes a {@link SecurityToken} to a file with Java object serialisation, and reads it back.
 */
public class SecurityTokenManagerUtils
{

    private static final String className = SecurityTokenManagerUtils.class.toString();

    private static final Logger logger = Logger.getLogger(className);

    /**
     * The file used when none is set, relative to the working directory.
     */
    public static final String DEFAULT_TOKEN_FILE_NAME = "securitytoken.ser";

    /**
     * Writes the token to {@link #DEFAULT_TOKEN_FILE_NAME}.
     *
     * @param token The token to write
     * @throws IOException When the file cannot be written
     */
    public static void serialiseToken(SecurityToken token) throws IOException
    {
        serialiseToken(token, new File(DEFAULT_TOKEN_FILE_NAME));
    }

    /**
     * Writes the token to the given file, replacing its content.
     *
     * @param token The token to write
     * @param path Path of the file
     * @throws IOException When the file cannot be written
     */
    public static void serialiseToken(SecurityToken token, String path) throws IOException
    {
        serialiseToken(token, new File(path));
    }

    /**
     * Writes the token to the given file, replacing its content.
     *
     * @param token The token to write
     * @param file The file
     * @throws IOException When the file cannot be written
     */
    public static void serialiseToken(SecurityToken token, File file) throws IOException
    {
        final String methodName = "serialiseToken";
        logger.entering(className, methodName, file);

        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(token);
        }

        logger.exiting(className, methodName);
    }

    /**
     * Reads a token from {@link #DEFAULT_TOKEN_FILE_NAME}.
     *
     * @return The token read
     * @throws IOException When the file cannot be read
     * @throws ClassNotFoundException When the file holds an unknown class
     */
    public static SecurityToken readSerialisedToken() throws IOException, ClassNotFoundException
    {
        return readSerialisedToken(new File(DEFAULT_TOKEN_FILE_NAME));
    }

    /**
     * Reads a token from the given file.
     *
     * @param path Path of the file
     * @return The token read
     * @throws IOException When the file cannot be read
     * @throws ClassNotFoundException When the file holds an unknown class
     */
    public static SecurityToken readSerialisedToken(String path) throws IOException, ClassNotFoundException
    {
        return readSerialisedToken(new File(path));
    }

    /**
     * Reads a token from the given file.
     *
     * @param file The file
     * @return The token read
     * @throws IOException When the file cannot be read
     * @throws ClassNotFoundException When the file holds an unknown class
     */
    public static SecurityToken readSerialisedToken(File file) throws IOException, ClassNotFoundException
    {
        final String methodName = "readSerialisedToken";
        logger.entering(className, methodName, file);

        SecurityToken token;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
        {
            token = (SecurityToken) in.readObject();
        }

        logger.exiting(className, methodName, token);
        return token;
    }

}
