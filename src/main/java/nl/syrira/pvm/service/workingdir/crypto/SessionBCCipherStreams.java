package nl.syrira.pvm.service.workingdir.crypto;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;

import nl.syrira.core.util.DaemonThreadFactory;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.StreamCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Wraps streams so their content is gzip-compressed, then ChaCha-encrypted. Each stream gets a key
 * derived with HKDF-SHA256 from a per-class-load random master key, with the path as salt. An
 * 8-byte random IV is written in clear ahead of the ciphertext. Data can only be read back by the
 * same loaded class.
 */
public class SessionBCCipherStreams {

    public static final Digest KEY_DERIVATION_DIGEST = new SHA256Digest();
    /**
     * Encrypt and decrypt must use identical info bytes; changing this string changes every
     * derived key, so streams already written no longer decrypt.
     */
    public static final byte[] KEY_DERIVATION_INFO = "PVMv3_SHA256_Derived_Key".getBytes();

    /**
     * SecureRandom is built on a background thread so class initialization does not wait for
     * seeding; the first caller of secureRandomBytes blocks until it is ready.
     */
    private static Future<SecureRandom> rnd = initSecureRandom();

    static Future<SecureRandom> initSecureRandom() {
        // The daemon thread factory means this thread never keeps the JVM alive.
        ExecutorService es = Executors.newSingleThreadExecutor(new DaemonThreadFactory());
        Future<SecureRandom> fsr = es.submit(new Callable<SecureRandom>() {
            public SecureRandom call() throws Exception {
                return new SecureRandom();
            }
        });
        // shutdown() still lets the already submitted task run, then releases the thread.
        es.shutdown();
        return fsr;
    }

    /**
     * Blocks on the future; interruption or failure to construct SecureRandom surfaces as
     * RuntimeException.
     */
    private static byte[] secureRandomBytes(int len) {
        byte[] key = new byte[len];
        try {
            rnd.get().nextBytes(key);
            return key;
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * outputKeySize is in bits: 256 gives a 32-byte key. The same master key and path always give
     * the same key, so only the IV separates streams for one path.
     */
    private static CipherParameters createDerivedKeyAndIV(
            byte[] inputKeyMaterial, byte[] inputSalt, byte[] initVector, int outputKeySize) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(KEY_DERIVATION_DIGEST);
        hkdf.init(new HKDFParameters(inputKeyMaterial, inputSalt, KEY_DERIVATION_INFO));

        // Create the key material and create the delegate parameters
        byte[] derivedKey = new byte[outputKeySize / 8];
        hkdf.generateBytes(derivedKey, 0, derivedKey.length);
        CipherParameters cp = new KeyParameter(derivedKey);

        // This is where the unique IV is added to the parameters
        return new ParametersWithIV(cp, initVector);
    }

    /**
     * Static initializers run in textual order: rnd must stay declared above this line or
     * secureRandomBytes sees null.
     */
    private static final byte[] masterKey = secureRandomBytes(32);
    /**
     * ChaChaEngine takes an 8-byte IV, and the reader consumes exactly this many bytes before the
     * ciphertext.
     */
    private static final int IV_LENGTH = 8;

    private static StreamCipher createCipher(int mode, CipherParameters params) throws GeneralSecurityException {
        ChaChaEngine engine = new ChaChaEngine();
        // A stream cipher XORs the same keystream both ways; any mode other than ENCRYPT_MODE
        // initializes for decryption.
        engine.init(Cipher.ENCRYPT_MODE == mode, params);
        return engine;
    }

    /**
     * Wraps the passed stream in an output stream, which when written compresses the contents using gzip and
     * encrypts them using the ChaCha algorithm.
     *
     * @param path the path used as salt for deriving the key.
     * @param encryptedOutputStream the stream receiving the encrypted data.
     * @return an output stream to which data can be written to be compressed and encrypted.
     * @throws GeneralSecurityException Thrown if encryption can not be performed
     * @throws IOException on IO failure
     */
    public static OutputStream cipherEncryptOutputStream(String path, OutputStream encryptedOutputStream)
            throws GeneralSecurityException, IOException {
        byte[] inputKeyMaterial = masterKey; // byte[], master key
        // The default charset is used, so encrypt and decrypt must pass exactly the same path
        // string; a null path throws NullPointerException.
        byte[] inputSalt = path.getBytes(); // byte[], path
        // A fresh IV per stream is needed because the key for a given path never changes.
        byte[] initVector = secureRandomBytes(IV_LENGTH); // byte[], initialization vector
        int outputKeySize = 256;

        // Create the proper cipher parameters
        CipherParameters cp = createDerivedKeyAndIV(inputKeyMaterial, inputSalt, initVector, outputKeySize);
        // Create the cipher and initialize it
        StreamCipher cipher = createCipher(Cipher.ENCRYPT_MODE, cp);

        // Written straight to the target, before any wrapping, so the IV is neither compressed nor
        // encrypted.
        encryptedOutputStream.write(initVector);

        // Compress first, then encrypt, using a 64 KiB gzip buffer. The returned stream must be
        // closed to write the gzip trailer; closing it also closes the target.
        return new GZIPOutputStream(new CipherOutputStream(encryptedOutputStream, cipher), 64 * 1024);
    }

    /**
     * Wraps the passed stream in an input stream, which when read decrypts the contents using ChaCha algorithm. The content
     * is also assumed to be compressed using gzip. The decompressed, decrypted input is delivered when read from
     * the input stream.
     *
     * @param path the path used as salt for deriving the key.
     * @param encryptedInputStream An encrypted source data stream decrypted using ChaCha algorithm backed by input stream.
     * @return a decrypted, uncompressed stream
     * @throws GeneralSecurityException Thrown if decryption can not be performed
     * @throws IOException on IO failure
     */
    public static InputStream cipherDecryptInputStream(String path, InputStream encryptedInputStream)
            throws GeneralSecurityException, IOException {
        byte[] inputKeyMaterial = masterKey; // byte[], master key
        byte[] inputSalt = path.getBytes(); // byte[], path
        byte[] initVector = new byte[IV_LENGTH]; // byte[], initialization vector
        // DataInputStream does not buffer, so exactly 8 bytes are consumed and the ciphertext
        // starts at the next byte. A shorter stream throws EOFException.
        new DataInputStream(encryptedInputStream).readFully(initVector);
        int outputKeySize = 256;

        // Create the proper cipher parameters
        CipherParameters cp = createDerivedKeyAndIV(inputKeyMaterial, inputSalt, initVector, outputKeySize);
        // Create the cipher and initialize it
        StreamCipher cipher = createCipher(Cipher.DECRYPT_MODE, cp);

        // Mirrors the writer: decrypt, then decompress. The GZIPInputStream constructor reads the
        // header at once, so a wrong path or key usually fails here with a ZipException.
        return new GZIPInputStream(new CipherInputStream(encryptedInputStream, cipher));
    }
}
