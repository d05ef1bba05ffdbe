/*
 * Encrypts a file into another file and back again. encryptFile writes a fresh random IV, then
 * streams MARKER and the source bytes through a CipherOutputStream. decryptFile reads the IV back,
 * decrypts, compares the first bytes against MARKER and only then writes the rest to outDir. Both
 * report failure through their return value instead of throwing, and remove a partly written
 * output.
 */
package com.dravonia.chargeup.common.prefs;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * File encryption for the backups: AES/CBC/PKCS5Padding with a 16-character key. An encrypted
 * file is a random 16-byte IV followed by the ciphertext of a fixed marker and the file's bytes;
 * the marker tells a wrong key or a foreign file apart from a real backup.
 */
public class AesUtils {

    /**
     * The marker is 16 ASCII bytes, exactly one AES block, so it fills the first ciphertext block
     * by itself.
     */
    private static final byte[] MARKER = "CHARGEUP-BACKUP1".getBytes(StandardCharsets.US_ASCII);

    /**
     * Encrypts src into dest, creating dest's parent folders. False on any failure.
     */
    public static boolean encryptFile(File src, File dest, String key) {
        // getAbsoluteFile makes a relative dest still have a parent. If the folder cannot be made,
        // the FileOutputStream below fails with an IOException and the method returns false.
        dest.getAbsoluteFile().getParentFile().mkdirs();
        byte[] iv = new byte[16];
        // A new random IV for each file makes two encryptions of the same file with one key
        // differ. The IV is written in the clear because decryption needs it.
        new SecureRandom().nextBytes(iv);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {
            out.write(iv);
            // Closing this inner stream writes the final padded block, so the file is complete
            // before true is returned. For example, a 20-byte file gives 16 + 20 = 36 plaintext
            // bytes, padded to 48, plus the 16-byte IV, making 64 bytes on disk.
            try (OutputStream plain = new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, key, iv))) {
                plain.write(MARKER);
                copy(in, plain);
            }
            return true;
        } catch (IOException | GeneralSecurityException e) {
            dest.delete();
            return false;
        }
    }

    /**
     * Decrypts file into outDir under the file's name plus ".db" and returns that path, or "" when
     * the file is not a backup made with this key.
     */
    public static String decryptFile(File file, String outDir, String key) {
        // For example, a backup named "backup" is decrypted to "backup.db" inside outDir.
        File dest = new File(outDir, file.getName() + ".db");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] iv = new byte[16];
            // A file shorter than 16 bytes makes readFully throw EOFException, which the catch
            // below turns into "".
            in.readFully(iv);
            DataInputStream plain = new DataInputStream(new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, key, iv)));
            byte[] marker = new byte[MARKER.length];
            plain.readFully(marker);
            // With a different key, the first block decrypts to unrelated bytes, so this check
            // fails before dest is opened and nothing is written.
            if (!Arrays.equals(marker, MARKER)) {
                return "";
            }
            try (OutputStream out = new FileOutputStream(dest)) {
                copy(plain, out);
            }
            return dest.getAbsolutePath();
        } catch (IOException | GeneralSecurityException e) {
            dest.delete();
            return "";
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes are used directly as the AES key, so 16 ASCII characters give a
        // 128-bit key. A length AES does not accept makes init throw, which both callers catch.
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // Copies in 8192-byte chunks until read returns -1 at end of stream.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
