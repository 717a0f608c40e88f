package nl.syrira.pvm.service.workingdir.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * JCE counterpart without compression or path-based keys. One key per class load encrypts every
 * stream, and a random 8-byte IV is prefixed to each.
 */
public class SessionCipherStreams {

    private static final String KEY_ALGORITHM = "ChaCha";
    /**
     * Must be offered by a registered provider; otherwise getInstance throws
     * NoSuchAlgorithmException.
     */
    private static final String CIPHER_ALGORITHM = "ChaCha";

    private static final int IV_LENGTH = 8;

    /**
     * Created during class initialization: if key generation fails, the RuntimeException makes
     * class initialization fail. Streams written before a restart cannot be decrypted afterwards.
     */
    private static final SecretKey key = createKey();

    private static IvParameterSpec createInitializationVector() {
        // Used with encryption
        byte[] ivBytes = new byte[IV_LENGTH];
        // A new random IV for every stream keeps streams under the single shared key from reusing
        // a keystream.
        new SecureRandom().nextBytes(ivBytes);
        return new IvParameterSpec(ivBytes);
    }

    private static IvParameterSpec readInitializationVector(InputStream in) {
        byte[] ivBytes = new byte[IV_LENGTH];
        try {
            // Consumes exactly IV_LENGTH bytes; a shorter stream gives EOFException, wrapped in
            // RuntimeException.
            new DataInputStream(in).readFully(ivBytes);
        } catch (IOException e) {
            throw new RuntimeException("Can not read initialization vector.", e);
        }
        return new IvParameterSpec(ivBytes);
    }

    private static SecretKey createKey() {
        try {
            // Create the key that will be used for encryption
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_ALGORITHM);
            keyGenerator.init(256);
            return keyGenerator.generateKey();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Can not initialize key generator.", e);
        }
    }

    /**
     * Creates the cipher for the proper encryption mode.
     */
    private static Cipher createCipher(int mode, SecretKey key, IvParameterSpec ivParameterSpec)
            throws GeneralSecurityException {
        // Create the cipher.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

        // Create the proper key specification, using the bytes from the secret key.
        SecretKeySpec keySpec = new SecretKeySpec(key.getEncoded(), KEY_ALGORITHM);

        // Initialize it with the key and the initialization vector.
        cipher.init(mode, keySpec, ivParameterSpec);

        return cipher;
    }


    /**
     * Wraps the passed stream in an output stream, which when written encrypts the contents using ChaCha algorithm.
     *
     * @param encryptedOutputStream the stream receiving the encrypted data.
     * @return an output stream to which data can be written to be encrypted.
     * @throws GeneralSecurityException Thrown if encryption can not be performed
     */
    public static OutputStream cipherEncryptOutputStream(OutputStream encryptedOutputStream) throws GeneralSecurityException {
        IvParameterSpec ivParameterSpec = createInitializationVector();
        try {
            // IV goes out in clear before the cipher stream is attached; the reader expects it as
            // the first 8 bytes.
            encryptedOutputStream.write(ivParameterSpec.getIV());
        } catch (IOException e) {
            throw new RuntimeException("Can not write initialization vector.", e);
        }
        // Closing the returned stream flushes the cipher and closes the target stream.
        return new CipherOutputStream(encryptedOutputStream, createCipher(Cipher.ENCRYPT_MODE, key, ivParameterSpec));
    }

    /**
     * Wraps the passed stream in an input stream, which when read decrypts the contents using ChaCha algorithm.
     *
     * @param encryptedInputStream An encrypted source data stream decrypted using ChaCha algorithm backed by input stream.
     * @return a data input from which data can be read decrypted.
     * @throws GeneralSecurityException Thrown if decryption can not be performed
     */
    public static InputStream cipherDecryptInputStream(InputStream encryptedInputStream) throws GeneralSecurityException {
        IvParameterSpec ivParameterSpec = readInitializationVector(encryptedInputStream);
        // The IV prefix must be consumed first so the cipher starts on the first ciphertext byte.
        return new CipherInputStream(encryptedInputStream, createCipher(Cipher.DECRYPT_MODE, key, ivParameterSpec));
    }
}
