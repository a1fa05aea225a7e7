/*
 * Encrypts and decrypts bytes or text with Triple DES (DESede), building the key from the UTF-8
 * bytes of a key string and carrying string ciphertext as Base64. A main method asks for a
 * password, encrypts it with a fixed key, and either prints the result or copies it to the
 * clipboard.
 */
package nl.ixvodex.util;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.swing.JOptionPane;

public final class EncryptionUtils {
    private EncryptionUtils() {
    }

    public static String encrypt(final String unencryptedString, final String key) throws Exception {
        final byte[] cipherText = encrypt(unencryptedString.getBytes(IOUtils.UTF8_CHARSET), key);

        return Base64.getEncoder().encodeToString(cipherText);
    }

    public static String decrypt(final String encryptedString, final String key) throws Exception {
        // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet,
        // so wrapped ciphertext still decodes.
        final byte[] plainText = Base64.getMimeDecoder().decode(encryptedString);

        return new String(decrypt(plainText, key), IOUtils.UTF8_CHARSET);
    }

    public static byte[] encrypt(final byte[] bytes, final String key) throws Exception {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes == null");
        }
        if (key == null) {
            throw new IllegalArgumentException("key == null");
        }

        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        // No mode or padding is named, so the provider's defaults apply; decrypt uses the same
        // transformation string so it can reverse this.
        final Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.ENCRYPT_MODE,
                    keyFactory.generateSecret(new DESedeKeySpec(key.getBytes(IOUtils.UTF8_CHARSET))));
        return cipher.doFinal(bytes);
    }

    public static byte[] decrypt(final byte[] bytes, final String key) throws Exception {
        if (bytes == null) {
            throw new IllegalArgumentException("bytes == null");
        }
        if (key == null) {
            throw new IllegalArgumentException("ky == null");
        }

        final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
        final Cipher cipher = Cipher.getInstance("DESede");
        cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESedeKeySpec(key.getBytes(IOUtils.UTF8_CHARSET))));
        return cipher.doFinal(bytes);
    }

    public static void main(final String[] args) {
        //Input password
        final String pw = JOptionPane.showInputDialog("Enter password to encrypt:");

        //Encrypt password
        String encrypt = null;
        // If the dialog is cancelled, pw is null, the String overload of encrypt throws a
        // NullPointerException, and this catch prints it and exits with status -1.
        try {
            encrypt = encrypt(pw, "KEY-PLACEHOLDER-24-BYTES");
        } catch (Exception e) {
            System.out.println("Error encrypting password: " + e.getMessage());
            System.exit(-1);
        }

        //Check the args for suppressed output GUI.
        if (args.length == 1) {
            //Print to console
            System.out.println("Password '" + pw + "' successfully encrypted: " + encrypt);
        } else {
            //Set system clipboard and show a dialog
            ClipboardUtils.setText(encrypt);
            // Reached when args holds any count other than one, including none; the dialog shows
            // the plain password beside its ciphertext.
            JOptionPane.showMessageDialog(null,
                                          "Password '" + pw + "' successfully encrypted: " + encrypt + " and copied to the clipboard.");
        }
    }
}
