/*
 * Tests EHealthPKI.loadProperties, which takes a file path and returns whether the file could be
 * loaded. The file's keys, under the class-name prefix, add system properties and security
 * properties and set the default certificate policies. Values set by a load stay in place after
 * the test that made them, so after each test the shipped EHealthPKI.properties is loaded again.
 */
package au.gov.garvolia.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.garvolia.pki.certificate.ValidationStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EHealthPKIPropertiesTest {

  private static final String PREFIX = "au.gov.garvolia.pki.EHealthPKI.";

  @TempDir
  Path dir;

  /**
   * Asserting true here also checks that the shipped file is found each time it is reloaded.
   */
  @AfterEach
  void restoreShippedProperties() {
    assertTrue(EHealthPKI.loadProperties("EHealthPKI.properties"));
  }

  /**
   * Each call overwrites the same file in this test's temporary directory and returns its path.
   */
  private String write(String content) throws Exception {
    Path file = dir.resolve("test.properties");
    Files.writeString(file, content);
    return file.toString();
  }

  @Test
  void loadedFileSetsPropertiesAndPoliciesAndSkipsBadEntries() throws Exception {
    // Spaces around entries and around '=' are trimmed, so "test.system.one = 1" sets "1". An
    // entry with no '=' or with two of them is skipped rather than failing the load, as the null
    // checks below show.
    assertTrue(EHealthPKI.loadProperties(write(
        PREFIX + "addSystemProperties=test.system.one = 1, test.system.bad, test.system.two=2=2\n"
        + PREFIX + "addSecurityProperties=test.security.one=on\n"
        + PREFIX + "defaultCertificatePolicies=1.2.36.1.1, 1.2.36.1.2\n")));
    assertEquals("1", System.getProperty("test.system.one"));
    assertNull(System.getProperty("test.system.bad"));
    assertNull(System.getProperty("test.system.two"));
    assertEquals("on", Security.getProperty("test.security.one"));
    // The comma-separated policy list is trimmed and compared as a set, so order does not matter.
    assertEquals(Set.of("1.2.36.1.1", "1.2.36.1.2"), EHealthPKI.getDefaultCertificatePolicies());

    // A missing file gives false rather than an exception.
    assertFalse(EHealthPKI.loadProperties(dir.resolve("missing.properties").toString()));
  }

  @Test
  void undeterminedRevocationIsUnknownOnlyWhileItsMessageIsConfigured() throws Exception {
    TestPki frank = new TestPki("Frank");
    EHealthPKI pki = new EHealthPKI(List.of(TestPki.open(frank.keyStore())));
    // Under the shipped properties, a certificate whose revocation cannot be checked (no CRL is
    // given for Frank's CA) is reported as Unknown.
    assertEquals(ValidationStatus.Unknown, pki.validateCertificate(frank.signing).getStatus());

    // An empty file leaves that setting unset, so the same pki object now reports Invalid. The
    // status therefore depends on the properties at validation time, not when pki was built.
    assertTrue(EHealthPKI.loadProperties(write("")));
    assertEquals(ValidationStatus.Invalid, pki.validateCertificate(frank.signing).getStatus());
  }
}
