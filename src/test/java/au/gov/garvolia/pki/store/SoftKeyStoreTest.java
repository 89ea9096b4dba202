/*
 * Checks that SoftKeyStore.open reaches the same "signing" key entry through three inputs: a JKS
 * file path, a PKCS12 byte stream with its type named, and a KeyStore already loaded. It also
 * checks that a wrong password on the file path ends in an IOException.
 */
package au.gov.garvolia.pki.store;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.garvolia.pki.TestPki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SoftKeyStoreTest {

  @Test
  void opensFilesStreamsAndKeyStoresAndRefusesAWrongPassword(@TempDir Path dir) throws Exception {
    TestPki pki = new TestPki("Alice");
    KeyStore jks = pki.keyStore();
    Path file = dir.resolve("alice.jks");
    try (OutputStream out = Files.newOutputStream(file)) {
      jks.store(out, TestPki.PASSWORD);
    }
    assertTrue(SoftKeyStore.open(file.toString(), TestPki.PASSWORD).getInternalStore()
        .isKeyEntry("signing"));

    KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
    // Loading with nulls gives an empty PKCS12 store; setKeyEntry throws KeyStoreException on a
    // store that was never loaded.
    pkcs12.load(null, null);
    pkcs12.setKeyEntry("signing", jks.getKey("signing", TestPki.PASSWORD), TestPki.PASSWORD,
        jks.getCertificateChain("signing"));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    pkcs12.store(bytes, TestPki.PASSWORD);
    assertTrue(SoftKeyStore.open(new ByteArrayInputStream(bytes.toByteArray()), "PKCS12",
        TestPki.PASSWORD).getInternalStore().isKeyEntry("signing"));

    // The file was stored under TestPki.PASSWORD, so any other password fails the store's
    // integrity check when it is read.
    assertThrows(IOException.class,
        () -> SoftKeyStore.open(file.toString(), "wrong".toCharArray()));
    // assertSame requires the wrapper to hold the very instance passed in, not a reloaded copy.
    assertSame(jks, SoftKeyStore.open(jks).getInternalStore());
  }
}
