/*
 * Static byte and string helpers with no shared state: raw DEFLATE decompression to a string, a
 * char-to-byte cast, and hex encoding and decoding.
 */
package com.zalvovan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class CryptoUtil {
    public static String decompress(byte[] byteBuff) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // nowrap true means the input is raw DEFLATE with no zlib header or checksum. An
        // IOException is only printed, and the result is decoded in the platform default charset.
        Inflater inflater = new Inflater(true);
        InflaterOutputStream inflaterOut = new InflaterOutputStream(out, inflater);
        try {
            inflaterOut.write(byteBuff);
            inflaterOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return new String(out.toByteArray());
    }

    public static byte[] ascii2Bytes(String ascii) {
        char[] tab = ascii.toCharArray();
        byte[] raw = new byte[tab.length];
        for (int i = 0; i < raw.length; i++) {
            // Keeps only the low 8 bits of each char, so 0x41 stays 0x41 while a char above 0xFF
            // loses its high bits.
            raw[i] = (byte)(tab[i] & 0xFF);
        }

        return raw;
    }

    public static String bytes2Hex(byte[] buff) {
        if (buff == null) {
            return null;
        }

        String hex = "0123456789ABCDEF";
        StringBuilder hexBuff = new StringBuilder(2 * buff.length);
        for (byte b : buff) {
            // Masking before the shift keeps a negative byte in range 0..15. For example, byte -1
            // (0xFF) gives nibbles 15 and 15, written as FF in upper case.
            int hbyte = (b & 0xF0) >> 4;
            hexBuff.append(hex.charAt(hbyte));
            hexBuff.append(hex.charAt(b & 0x0F));
        }

        return hexBuff.toString();
    }

    public static byte[] hex2Bytes(String hexStr) {
        // An odd length drops the last digit because length/2 rounds down. A non-hex pair throws
        // NumberFormatException, and the cast wraps values, so FF becomes -1.
        byte[] ret = new byte[hexStr.length()/2];
        for (int idx = 0; idx < ret.length; ++idx) {
            String digit = hexStr.substring(2*idx, 2*idx+2);
            ret[idx] = (byte)Integer.parseInt(digit, 16);
        }
        return ret;
    }
}
