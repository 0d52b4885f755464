package com.zalvovan.util;

/**
 * RC4 stream cipher. 같은 key 로 한 번 더 적용하면 원문이 됨.
 */
public class RC4 {
    private final byte[] key;

    public RC4(String key) throws Exception {
        if (key == null || key.length() == 0 || key.length() > 256) {
            throw new IllegalArgumentException("key length must be between 1 and 256");
        }
        this.key = key.getBytes("UTF-8");
    }

    public byte[] rc4(byte[] data) {
        int[] s = new int[256];
        for (int i = 0; i < 256; i++) {
            s[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
        }
        byte[] out = new byte[data.length];
        for (int n = 0, i = 0, j = 0; n < data.length; n++) {
            i = (i + 1) & 0xFF;
            j = (j + s[i]) & 0xFF;
            int t = s[i]; s[i] = s[j]; s[j] = t;
            out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xFF]);
        }
        return out;
    }
}
