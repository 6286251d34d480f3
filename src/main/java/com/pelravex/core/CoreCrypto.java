/*
 * Provides randomness, EC key pairs, key fingerprints and AES-CTR stream encryption for files and
 * password-protected backups. encrypting() writes a random IV ahead of the cipher data, and
 * decrypting() reads it back; the file and backup helpers build on these two. backupOut() and
 * backupIn() derive 64 bytes from the password and a fresh salt with PBKDF2. The first 32 bytes
 * are the AES key, and the other 32 are stored in the header, so a wrong password is found before
 * any data is decrypted.
 */
package com.pelravex.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Files at rest are a 16-byte IV followed by AES-CTR data under the account's key. A backup adds
 * a header (magic, salt, password check) and uses a key derived from the backup password.
 */
class CoreCrypto {
    /**
     * IV length in bytes, and so the size of the prefix in front of every encrypted stream.
     */
    static final int IV = 16;
    private static final byte[] MAGIC = {'K', 'B', 'K', '1'};
    private static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int size) {
        byte[] b = new byte[size];
        RANDOM.nextBytes(b);
        return b;
    }

    static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // 256 is the curve size in bits for the EC key generator.
        g.initialize(256);
        return g.generateKeyPair();
    }

    /** SHA-256 of a public key, as hex in groups of four, e.g. "1a2b 3c4d ...". */
    static String digest(byte[] publicKey) throws GeneralSecurityException {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(publicKey);
        StringBuilder b = new StringBuilder();
        // Only the first 16 of the 32 digest bytes are shown: 32 hex digits in eight groups of
        // four.
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 2 == 0) b.append(' ');
            b.append(String.format("%02x", d[i]));
        }
        return b.toString();
    }

    static OutputStream encrypting(byte[] key, OutputStream out) throws IOException, GeneralSecurityException {
        // Each stream gets a new random IV, so two files under the same key don't share a CTR
        // keystream.
        byte[] iv = random(IV);
        out.write(iv);
        return new CipherOutputStream(out, cipher(key, iv, Cipher.ENCRYPT_MODE));
    }

    static InputStream decrypting(byte[] key, InputStream in) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV];
        // A file shorter than 16 bytes fails here instead of yielding garbage from the cipher.
        if (read(in, iv) != IV) throw new IOException("short file");
        return new CipherInputStream(in, cipher(key, iv, Cipher.DECRYPT_MODE));
    }

    static void encryptFile(byte[] key, InputStream in, File to) throws IOException, GeneralSecurityException {
        // Closing the cipher stream also closes the file; the caller still owns and closes in.
        try (OutputStream out = encrypting(key, new FileOutputStream(to))) {
            copy(in, out);
        }
    }

    static void decryptFile(byte[] key, File from, OutputStream out) throws IOException, GeneralSecurityException {
        try (InputStream in = decrypting(key, new FileInputStream(from))) {
            copy(in, out);
        }
    }

    /** Writes the backup header and returns the stream to write the backup's content into. */
    static OutputStream backupOut(String password, OutputStream out) throws IOException, GeneralSecurityException {
        byte[] salt = random(16);
        // keys holds 64 bytes: bytes 0 to 31 become the AES key, and bytes 32 to 63 become the
        // stored password check.
        byte[] keys = derive(password, salt);
        out.write(MAGIC);
        out.write(salt);
        // Header layout is 4 magic bytes, 16 salt bytes and 32 check bytes, 52 in all; backupIn()
        // reads them back at offsets 0, 4 and 20.
        out.write(keys, 32, 32);
        return encrypting(Arrays.copyOf(keys, 32), out);
    }

    /** Reads the backup header; null when the password does not match. */
    static InputStream backupIn(String password, InputStream in) throws IOException, GeneralSecurityException {
        byte[] head = new byte[4 + 16 + 32];
        // A short file or a wrong magic returns null, just like a wrong password, so callers can't
        // tell these cases apart.
        if (read(in, head) != head.length || !Arrays.equals(Arrays.copyOf(head, 4), MAGIC)) return null;
        byte[] keys = derive(password, Arrays.copyOfRange(head, 4, 20));
        // MessageDigest.isEqual compares the check bytes derived from this password with the ones
        // stored in the header.
        if (!MessageDigest.isEqual(Arrays.copyOfRange(keys, 32, 64), Arrays.copyOfRange(head, 20, 52))) return null;
        return decrypting(Arrays.copyOf(keys, 32), in);
    }

    private static byte[] derive(String password, byte[] salt) throws GeneralSecurityException {
        // 20000 iterations and 512 bits of output, which are the 64 bytes split above.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 20000, 512);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    private static Cipher cipher(byte[] key, byte[] iv, int mode) throws GeneralSecurityException {
        // CTR needs no padding, so the ciphertext is exactly as long as the plain data, and a file
        // is 16 bytes longer than its content.
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    static int read(InputStream in, byte[] b) throws IOException {
        // Loops because read() may return fewer bytes than asked for. It stops at the end of the
        // stream and returns the count, so callers detect a short read by comparing it with
        // b.length.
        int n = 0, r;
        while (n < b.length && (r = in.read(b, n, b.length - n)) > 0) n += r;
        return n;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read() returns 0 or -1; neither stream is closed here.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
