package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.zalvovan.start.Player;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NMGCipherUnityTest {
    private static final String TEXT = "gold=100;한글";

    @Before
    public void setUp() throws Exception {
        Player player = Player.launch();
        player.play("NMGSessionUnity.nmg_session_createSession PlatformManager 1");
        player.play("NMGSessionUnity.nmg_session_signIn 2");
    }

    /** Both cipher types give the text back, with the keys that sign-in stored. */
    @Test
    public void encryptThenDecrypt() {
        for (int type = 0; type <= 1; type++) {
            String encrypted = NMGCipherUnity.nmg_cipher_encrypt(TEXT, type);
            assertNotEquals(TEXT, encrypted);
            assertEquals(TEXT, NMGCipherUnity.nmg_cipher_decrypt(encrypted, type));
        }
    }

    /** AES_128_CBC output is what the JDK's own AES/CBC gives with the same key and IV. */
    @Test
    public void jdkDecryptsAes() throws Exception {
        JSONObject data = new JSONObject(NMGSessionUnity.nmg_session_getCipherData(1));
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(data.getString("secretKey").getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(data.getString("aesInitialVector").getBytes(StandardCharsets.UTF_8)));
        byte[] plain = jdk.doFinal(Base64.getDecoder().decode(NMGCipherUnity.nmg_cipher_encrypt(TEXT, 1)));
        assertEquals(TEXT, new String(plain, StandardCharsets.UTF_8));
    }

    /** RC4 text decrypted as AES is refused (null), not turned into garbage. */
    @Test
    public void decryptWithWrongType() {
        assertNull(NMGCipherUnity.nmg_cipher_decrypt(NMGCipherUnity.nmg_cipher_encrypt(TEXT, 0), 1));
    }
}
