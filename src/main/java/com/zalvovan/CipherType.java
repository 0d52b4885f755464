package com.zalvovan;

/**
 * 암호화 방식. value 는 서버의 cipherKeyList 에서 쓰는 cipherType 값.
 */
public enum CipherType {
    RC4_40(0),
    AES_128_CBC(1);

    private final int value;

    CipherType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
