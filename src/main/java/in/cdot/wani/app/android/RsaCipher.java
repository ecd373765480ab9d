package in.cdot.wani.app.android;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * RSA encryption of the WANI token with the app provider's public key.
 */
public class RsaCipher {

    /**
     * Reads the X.509 certificate (PEM or DER) saved as fileName in the app's files directory and
     * returns its public key, or null when it cannot be read.
     */
    public static PublicKey loadPublicKey(Context context, String fileName) {
        try (InputStream in = new FileInputStream(new File(context.getFilesDir(), fileName))) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
        } catch (IOException | CertificateException e) {
            AppLog.logError("RsaCipher", "Unable to load public key from " + fileName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * RSA/ECB/PKCS1Padding over the UTF-8 text in blocks of (modulus bytes - 11), so a 2048-bit
     * key takes 245 bytes a block and gives 256. The cipher blocks are joined and Base64 encoded
     * without line breaks.
     */
    public String encrypt(String text, PublicKey key) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (!(key instanceof RSAPublicKey)) {
            throw new InvalidKeyException("RSA public key required, got " + key);
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int chunkSize = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8 - 11;
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int start = 0; start < data.length; start += chunkSize) {
            byte[] block = cipher.doFinal(data, start, Math.min(chunkSize, data.length - start));
            out.write(block, 0, block.length);
        }
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
