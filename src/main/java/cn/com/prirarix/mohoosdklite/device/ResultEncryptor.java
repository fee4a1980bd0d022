/*
 * Encrypts text for upload with AES, using a 16-character key read from the secret_key string
 * resource, and returns the ciphertext as lowercase hex. A missing key or one of any other length
 * prints a message and returns null instead of throwing.
 */
package cn.com.prirarix.mohoosdklite.device;

import android.content.Context;

import cn.com.prirarix.mohoosdklite.R;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class ResultEncryptor {
    public static String encrypt(String plainText,Context context)
            throws UnsupportedEncodingException,
            InvalidKeyException,
                   NoSuchAlgorithmException,
                   BadPaddingException,
                   IllegalBlockSizeException,
                   NoSuchPaddingException {
        String key = context.getString(R.string.secret_key);
        String encryptedHex = null;
        if (key == null) {
            System.out.print("Key为空null");
        } else if (key.length() != 16) {
            System.out.print("Key长度不是16位");
        } else {
            byte[] raw = key.getBytes("ASCII");
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            // getBytes() without an argument uses the platform default charset.
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            encryptedHex = (toHex(encrypted)).toLowerCase();
        }
        return encryptedHex;
    }
    public static String toHex(byte[] buf) {
        String strHex = "";
        for (int i = 0; i < buf.length; i++) {
            // Masking with 0xff turns negative bytes into 0 to 255, and one-digit results get a
            // leading zero, so 0x0A gives 0a and every byte yields exactly two hex digits.
            String tempStr = (Integer.toHexString(buf[i] & 0xff));
            if (tempStr.length() == 1) {
                strHex += ("0" + tempStr);
            } else {
                strHex += tempStr;
            }
        }
        // Uppercased here; encrypt lowercases the result again.
        return strHex.toUpperCase();
    }
}
