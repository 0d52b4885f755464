/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using a static key and IV
 * that every call shares. setSecretKey fixes the key at 32 characters, encode turns UTF-8 text
 * into Base64 ciphertext, and decode reverses it. Both methods need the same key and ivBytes, and
 * any failure returns "" instead of throwing.
 */
package com.zalvovan.logger;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256 {
    /**
     * Public and mutable; encode and decode each build their IV from it, so after a change, data
     * encrypted before the change no longer decrypts.
     */
    public static byte[] ivBytes = new byte[] {
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
            0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

    private static String secretKey = ""; //암호화에 사용할 키값

    //암호화를 위한 키를 생성
    public static void setSecretKey(String i_secretKey) {

        if (i_secretKey == null) {
            return;
        }
        // A 10-character key is appended 32/10+1 = 4 times (40 characters) and cut to the first
        // 32; a 40-character key is just cut. A null argument keeps the previous key.
        if (i_secretKey.length() == 32) {
            secretKey = i_secretKey;
        } else {
            if (i_secretKey.length() < 32) {
                StringBuilder tmpSb = new StringBuilder();
                for (int d = 0; d < (32 / i_secretKey.length()) + 1; d++) {
                    tmpSb.append(i_secretKey);
                }
                i_secretKey = tmpSb.toString();
            }
            secretKey = i_secretKey.substring(0, 32);
        }
    }

    // 암호화
    public static String encode(String str) {
        try {
            byte[] textBytes = str.getBytes("UTF-8");
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // If the key's UTF-8 byte length is not 16, 24 or 32, init throws and the method
            // returns "".
            SecretKeySpec newKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            Cipher cipher;

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

            // Flag 0 is Base64.DEFAULT, which adds line breaks; decode uses the same flag.
            return Base64.encodeToString(cipher.doFinal(textBytes), 0);
        } catch (Exception e) {
            return "";
        }
    }

    // 복호화
    public static String decode(String str) {
        try {
            byte[] textBytes = Base64.decode(str, 0);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            SecretKeySpec newKey = new SecretKeySpec(secretKey.getBytes("UTF-8"), "AES");
            Cipher cipher;

            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

            return new String(cipher.doFinal(textBytes), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
