package com.zalvovan;

import com.zalvovan.util.CipherOption;
import com.zalvovan.util.CryptoUtil;
import com.zalvovan.util.RC4;
import com.zalvovan.util.SimpleCrypto;

public class Cipher {

    private static final String AES_ALGORITHM = "AES/CBC/PKCS7Padding";

    private String secretKey = null;
    private CipherType cipherType = null;

    private String aesInitialVector;

    public Cipher(CipherType type, String secret, String aesInitialVector) {
        this.cipherType = type;
        this.secretKey = secret;
        this.aesInitialVector = aesInitialVector;
    }

    @Override
    public String toString() {
        return "Cipher{" +
                "CipherType=" + (cipherType != null ? cipherType.getValue() : "null") +
                ", SecretKey=" + secretKey +
                ", AESInitialVector=" + aesInitialVector +
                "}";
    }

    public CipherType getCipherType() {
        return this.cipherType;
    }

    public String getSecretKey() {
        return this.secretKey;
    }

    public String getAESInitialVector() {
        return this.aesInitialVector;
    }

    public String encrypt(String data) {
        if (this.cipherType == CipherType.RC4_40) {
            RC4 rc4 = null;

            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            byte[] rc4ByteData = rc4.rc4(data.getBytes());

            return CryptoUtil.bytes2Hex(rc4ByteData);
        } else if (this.cipherType == CipherType.AES_128_CBC) {
            CipherOption option = new CipherOption(AES_ALGORITHM, this.secretKey, this.aesInitialVector);

            try {
                return SimpleCrypto.encrypt(data, option);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

    public String decrypt(String encryptedData) {
        if (this.cipherType == CipherType.RC4_40) {
            RC4 rc4 = null;

            try {
                rc4 = new RC4(secretKey);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            byte[] rc4ByteData = rc4.rc4(CryptoUtil.hex2Bytes(encryptedData));

            return new String(rc4ByteData);
        } else if (this.cipherType == CipherType.AES_128_CBC) {
            CipherOption option = new CipherOption(AES_ALGORITHM, this.secretKey, this.aesInitialVector);

            try {
                return SimpleCrypto.decrypt(encryptedData, option);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return null;
    }

}
