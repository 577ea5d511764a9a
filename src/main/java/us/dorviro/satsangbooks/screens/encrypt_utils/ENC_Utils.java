package us.dorviro.satsangbooks.screens.encrypt_utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The book-file format: AES/CBC/PKCS5Padding with a key derived from the password by
 * PBKDF2WithHmacSHA1; the file holds the 16-byte IV followed by the cipher text.
 */
public class ENC_Utils {
    private static final String TAG = "ENC_Utils";
    private static final String PASSWORD = "PASSWORD_PLACEHOLDER";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 256;
    private static final int IV_LENGTH = 16;

    /**
     * PBKDF2 with 1000 iterations yields 256 bits, a 32-byte key, which makes SecretKeySpec select
     * AES-256.
     */
    public static byte[] generateKey(char[] password, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, KEY_BITS);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    /**
     * The salt is the same on every call, so a key derived again decrypts what was saved before.
     */
    public static byte[] generateSalt() {
        // copyOf cuts or zero-pads to 16 bytes. The 17-byte string loses its last byte.
        return Arrays.copyOf("satsangbooks.salt".getBytes(StandardCharsets.UTF_8), 16);
    }

    public static byte[] decodeFile(byte[] key, String path) throws IOException, GeneralSecurityException {
        byte[] fileData = Files.readAllBytes(new File(path).toPath());
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV. A file shorter than that makes IvParameterSpec throw
        // IllegalArgumentException. A wrong key or damaged data usually fails in doFinal on the
        // padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(fileData, 0, IV_LENGTH));
        return cipher.doFinal(fileData, IV_LENGTH, fileData.length - IV_LENGTH);
    }

    private static byte[] encodeFile(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV per file, so equal books give different cipher text. It is stored in front
        // because decodeFile reads it from there.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(data);
        // The array is sized for IV plus cipher text, with the IV already at the front. Example:
        // 100 bytes pad to 112, giving a 128-byte file.
        byte[] fileData = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, fileData, IV_LENGTH, encrypted.length);
        return fileData;
    }

    /**
     * Encrypts data and writes it to path; false when data is null or the write fails.
     */
    public static boolean saveFile(String path, byte[] data) {
        if (data == null) {
            return false;
        }
        // FileOutputStream replaces any existing file at path.
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(encodeFile(generateKey(PASSWORD.toCharArray(), generateSalt()), data));
            return true;
        } catch (IOException | GeneralSecurityException e) {
            Log.e(TAG, "saveFile-> " + e.getMessage());
            return false;
        }
    }
}
