/*
 * Runs LdapCertStoreSpi, obtained through LdapCertStoreProvider, against an in-memory UnboundID
 * directory. The directory listens on a free loopback port, is started once for the class and is
 * shut down after all tests. The tests check common-name searches under each SearchModifier,
 * combined with ordinary X509CertSelector criteria. They also check that filter characters in a
 * name are matched literally, that a plain subject selector is answered, and that EHealthPKI finds
 * in the directory a certificate that its key store lacks.
 */
package au.gov.garvolia.pki.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import au.gov.garvolia.pki.EHealthPKI;
import au.gov.garvolia.pki.TestPki;
import au.gov.garvolia.pki.certificate.KeyUsage;
import au.gov.garvolia.pki.certificate.SearchCriteria;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;

import java.net.InetAddress;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Against an in-memory directory on localhost under C=AU, holding Alice's signing and encryption
 * certificates, Bob's encryption certificate, one whose common name holds filter characters, and
 * the CRL of their CA.
 */
class LdapCertStoreSpiTest {

  private static InMemoryDirectoryServer directory;
  private static TestPki alice;
  private static X509Certificate bob;
  private static X509Certificate star;
  private static CertStore store;

  @BeforeAll
  static void startDirectory() throws Exception {
    // The base DN must exist as an entry before any child is added, so C=AU is added first below.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=AU");
    // A null schema turns off schema checking, so the entries need none of the attributes their
    // object classes would otherwise require.
    config.setSchema(null);
    // Port 0 lets the system pick a free port, which is read back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), 0, null));
    directory = new InMemoryDirectoryServer(config);
    directory.startListening();
    directory.add("C=AU", new Attribute("objectClass", "country"), new Attribute("c", "AU"));

    alice = new TestPki("Alice");
    bob = alice.issue("CN=Bob Encryption,C=AU", TestPki.keyPair(),
        org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment);
    star = alice.issue("CN=Star*(Name),C=AU", TestPki.keyPair(),
        org.bouncycastle.asn1.x509.KeyUsage.digitalSignature);
    // Each entry's DN is the certificate's subject, with the certificate stored under
    // userCertificate;binary.
    for (X509Certificate certificate : List.of(alice.signing, alice.encryption, bob, star)) {
      directory.add(certificate.getSubjectX500Principal().getName(),
          new Attribute("objectClass", "inetOrgPerson"),
          new Attribute("userCertificate;binary", certificate.getEncoded()));
    }
    // The CRL sits on the CA's entry and revokes nothing.
    directory.add(alice.ca.getSubjectX500Principal().getName(),
        new Attribute("objectClass", "certificationAuthority"),
        new Attribute("certificateRevocationList;binary", alice.crl().getEncoded()));
    // Passing the provider instance explicitly selects this implementation of the "LDAP" type
    // rather than the JDK's own.
    store = CertStore.getInstance("LDAP",
        new LDAPCertStoreParameters("localhost", directory.getListenPort()),
        new LdapCertStoreProvider());
  }

  @AfterAll
  static void stopDirectory() {
    directory.shutDown(true);
  }

  private static Set<Certificate> search(String name, SearchModifier modifier, KeyUsage usage)
      throws Exception {
    SearchCriteria criteria = new SearchCriteria();
    criteria.setSubjectCommonName(name, modifier);
    if (usage != null) {
      criteria.setKeyUsage(usage.getBitSetTemplate());
    }
    // The result is turned into a set so that comparisons ignore the directory's return order.
    return new HashSet<Certificate>(store.getCertificates(criteria));
  }

  @Test
  void commonNameSearchFollowsTheModifierAndTheOtherCriteria() throws Exception {
    // A lowercase name with Full still finds the mixed-case subject.
    assertEquals(Set.of(alice.signing), search("alice signing", SearchModifier.Full, null));
    assertEquals(Set.of(alice.signing, alice.encryption),
        search("Alice", SearchModifier.StartsWith, null));
    // "Encrypt" appears in both encryption certificates' names and in no other name.
    assertEquals(Set.of(alice.encryption, bob), search("Encrypt", SearchModifier.Contains, null));
    // The key usage criterion narrows the two "Alice" matches down to the encryption certificate.
    assertEquals(Set.of(alice.encryption),
        search("Alice", SearchModifier.StartsWith, KeyUsage.KeyEncipherment));
    // '*', '(' and ')' are matched as literal characters, so only this certificate is found.
    assertEquals(Set.of(star), search("Star*(Name)", SearchModifier.Full, null));
    // '*' is not a wildcard here, and no common name starts with "a*", so the result is empty.
    assertEquals(Set.of(), search("A*", SearchModifier.StartsWith, null));
  }

  @Test
  void plainSelectorIsAnsweredByTheJdkLdapStore() throws Exception {
    X509CertSelector selector = new X509CertSelector();
    selector.setSubject(bob.getSubjectX500Principal());
    // A selector that is not a SearchCriteria and selects by subject returns Bob's certificate
    // alone.
    assertEquals(List.of(bob), List.copyOf(store.getCertificates(selector)));
  }

  @Test
  void eHealthPkiFindsInTheDirectoryWhatNoKeyStoreHolds() throws Exception {
    // Alice's key store lacks Bob's certificate and holds Alice's CA as the anchor. The only CRL
    // for that CA is in the directory, and Bob's certificate passes validation.
    EHealthPKI pki = new EHealthPKI(List.of(TestPki.open(alice.keyStore())), List.of(store));
    assertEquals(bob, pki.getEncryptingCertificate("Bob", SearchModifier.StartsWith,
        ValidationCriteria.doValidation(), null));
  }
}
