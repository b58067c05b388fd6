/*
 * Checks the RSA crypto manager round trip. A string encrypted by the wrapper's manager must
 * decrypt both with that manager and with a fresh PlatformRSACryptoManager, which after init must
 * load the same keys. The stream variants must carry the same text.
 */
package com.fm.desktop.common.wrappers;

import com.fm.desktop.common.TestCaller;
import com.fm.lib.app.Provider;
import com.fm.lib.platform.Interfaces.CryptoManager;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/** M1: RSA encrypt/decrypt with the key store persisted in the application folder. */
class PlatformRSACryptoManagerTest {

    @Test
    void encryptsDecryptsAcrossManagersAndStreams() throws Exception {
        TestCaller.start(false);
        CryptoManager crypto = Provider.getPlatformWrapper().getCryptoManager();
        crypto.init();
        assertTrue(crypto.isReady());

        // Ü takes two bytes in UTF-8, so the 250 characters make 251 bytes, and both the string
        // and stream paths are tested with that input.
        String text = "Ü" + "abcdefghij".repeat(24) + "123456789";
        assertEquals(250, text.length());
        String encrypted = crypto.encrypt(text);
        assertNotEquals(text, encrypted);
        assertEquals(text, crypto.decrypt(encrypted));

        // The second manager is created directly, not through the wrapper, and it must decrypt
        // with keys it loads itself.
        CryptoManager again = new PlatformRSACryptoManager();
        again.init();
        assertEquals(text, again.decrypt(encrypted), "the key store was kept in the application folder");

        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        // try-with-resources closes the stream before sealed is read, so anything the stream
        // writes on close is part of the input to decryption.
        try (OutputStream out = crypto.getEncryptOutputStream(sealed)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = again.getDecryptInputStream(new ByteArrayInputStream(sealed.toByteArray()))) {
            assertEquals(text, new String(in.readAllBytes(), StandardCharsets.UTF_8), "more than one RSA block");
        }
    }
}
