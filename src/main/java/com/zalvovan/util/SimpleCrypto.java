package com.zalvovan.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CipherOption(algorithm, key, iv) 로 암호화 / 복호화. 암호문은 Base64.
 */
public class SimpleCrypto {

    public static String encrypt(String data, CipherOption option) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE, option).doFinal(data.getBytes("UTF-8"));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(String data, CipherOption option) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE, option).doFinal(Base64.decode(data, Base64.NO_WRAP));
        return new String(decrypted, "UTF-8");
    }

    private static Cipher getCipher(int mode, CipherOption option) throws Exception {
        // PKCS7 padding of a 16 byte block cipher is PKCS5 padding, the name the JDK knows
        String algorithm = option.getAlgorithm().replace("PKCS7Padding", "PKCS5Padding");
        Cipher cipher = Cipher.getInstance(algorithm);
        SecretKeySpec key = new SecretKeySpec(option.getKey().getBytes("UTF-8"), algorithm.split("/")[0]);
        cipher.init(mode, key, new IvParameterSpec(option.getIV().getBytes("UTF-8")));
        return cipher;
    }
}
