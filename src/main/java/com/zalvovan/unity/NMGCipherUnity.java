/*
 * Encrypts and decrypts strings with the cipher data held by the Session singleton, choosing the
 * algorithm from an integer where 0 selects RC4_40 and 1 selects AES_128_CBC.
 */
package com.zalvovan.unity;

import com.zalvovan.CipherType;
import com.zalvovan.Log;
import com.zalvovan.Session;

public class NMGCipherUnity {
    private static final String TAG = NMGCipherUnity.class.getSimpleName();

    public static String nmg_cipher_encrypt(String clearText, int cipherTypeNum) {
        Log.i(TAG, "nmg_cipher_encrypt (cipherTypeNum: " + cipherTypeNum + ")");
        Session session = Session.getInstance();
        // Decryption must be given the same cipherTypeNum used to encrypt, since each direction
        // looks up the cipher data for its own type.
        return session.getCipherData(getCipherType(cipherTypeNum))
            .encrypt(clearText);
    }

    public static String nmg_cipher_decrypt(String cipherText, int cipherTypeNum) {
        Log.i(TAG, "nmg_cipher_decrypt");
        Session session = Session.getInstance();
        return session.getCipherData(getCipherType(cipherTypeNum))
            .decrypt(cipherText);
    }

    // Unknown numbers fall back to RC4_40.
    private static CipherType getCipherType(int cipherTypeNum) {
        CipherType cipherType = CipherType.RC4_40;
        // The explicit 0 branch restates the default. Only 1 changes the result, so for example 7
        // still yields RC4_40.
        if (cipherTypeNum == 0) {
            cipherType = CipherType.RC4_40;
        } else if (cipherTypeNum == 1) {
            cipherType = CipherType.AES_128_CBC;
        }

        return cipherType;
    }

}
