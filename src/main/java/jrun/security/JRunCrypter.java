package jrun.security;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import solberel.util.RB;

/**
 * Encrypts and decrypts passwords kept in descriptors (AES, Base64 text). The key is made from the
 * system property solberel.crypter.key, or from a built-in phrase when it is not set.
 * <p>
 * <code>java jrun.security.JRunCrypter &lt;password&gt;</code> prints the encrypted form.
 */
public class JRunCrypter {

    private SecretKeySpec key;

    public JRunCrypter() {
        try {
            String phrase = System.getProperty("solberel.crypter.key", "solberel-server");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(phrase.getBytes("UTF-8"));
            key = new SecretKeySpec(digest, 0, 16, "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalArgumentException(RB.getString(JRunCrypter.class, "JRunCrypter.encryptFailed", e.toString()));
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not what encrypt gives with this key
     */
    public String decrypt(String text) {
        try {
            byte[] in = Base64.getDecoder().decode(text);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
        } catch (Exception e) {
            throw new IllegalArgumentException(RB.getString(JRunCrypter.class, "JRunCrypter.decryptFailed", e.toString()));
        }
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println(RB.getString(JRunCrypter.class, "JRunCrypter.usage"));
            System.exit(2);
        }
        System.out.println(new JRunCrypter().encrypt(args[0]));
    }
}
