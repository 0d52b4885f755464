/*
 * Holds an algorithm name, key and initialization vector as strings; the constructor copies each
 * argument with new String, so a null argument throws NullPointerException.
 */
package com.zalvovan.util;

public class CipherOption {
    private String algorithm;
    private String key;
    private String iv;

    public CipherOption(final String algorithm, final String key, final String iv) {
        this.algorithm = new String(algorithm);
        this.key = new String(key);
        this.iv = new String(iv);
    }

    public String getAlgorithm() { return this.algorithm; }
    public String getKey() { return this.key; }
    public String getIV() { return this.iv; }
}
