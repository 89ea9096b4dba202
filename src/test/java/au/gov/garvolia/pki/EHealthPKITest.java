/*
 * Exercises EHealthPKI's credential and certificate searches, path building and validation against
 * fixtures built once for the whole class. The tests check that the first key store is searched
 * before the second and that key stores are searched before the certificate store. They also check
 * that validation criteria filter results and report to a listener. Key usage, path building,
 * policies and CRL revocation are each tested for an Invalid result whose message names the
 * reason. The fields are static and shared, so no test may change the stores.
 */
package au.gov.garvolia.pki;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import au.gov.garvolia.pki.certificate.SearchCriteria;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;
import au.gov.garvolia.pki.certificate.ValidationResult;
import au.gov.garvolia.pki.certificate.ValidationStatus;
import au.gov.garvolia.pki.store.KeyStoreWrapper;

import java.security.GeneralSecurityException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500PrivateCredential;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Alice's key store comes first and Bob's second; the certificate store holds a CRL for Alice's CA
 * (none for Bob's, so his certificates fail validation), one for Dave's CA, which Alice's CA
 * issued, and Carol's encryption certificate, which no key store holds.
 */
class EHealthPKITest {

  private static TestPki alice;
  private static TestPki bob;
  private static TestPki dave;
  private static X509Certificate revoked;
  private static X509Certificate carol;
  private static List<KeyStoreWrapper> keyStores;
  private static List<CertStore> certStores;
  private static EHealthPKI pki;

  @BeforeAll
  static void setUp() throws Exception {
    alice = new TestPki("Alice");
    bob = new TestPki("Bob");
    // Dave's CA is issued by Alice's CA, so Dave's certificates reach Alice's root only through
    // dave.ca, which no key store holds.
    dave = new TestPki("Dave", alice);
    // This certificate is issued by Alice's CA but is placed in no store. It is only listed in
    // Alice's CRL below, which makes it a revoked case.
    revoked = alice.issue("CN=Alice Revoked,C=AU", TestPki.keyPair(), KeyUsage.digitalSignature);
    // Carol's certificate has only key encipherment and goes only into the certificate store, so
    // any search that returns it must have reached that store.
    carol = alice.issue("CN=Carol Encryption,C=AU", TestPki.keyPair(), KeyUsage.keyEncipherment);
    // The order is significant: first-match searches are expected to return Alice's entries before
    // Bob's.
    keyStores = List.of(TestPki.open(alice.keyStore()), TestPki.open(bob.keyStore()));
    // A Collection store accepts CRLs and certificates mixed in one list.
    certStores = List.of(collection(alice.crl(revoked), dave.crl(), carol));
    pki = new EHealthPKI(keyStores, certStores);
  }

  private static CertStore collection(Object... contents) throws GeneralSecurityException {
    return CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(contents)));
  }

  /**
   * Apart from the common name, a fresh SearchCriteria sets no criteria, so it matches on the name
   * alone.
   */
  private static SearchCriteria commonName(String name, SearchModifier modifier) {
    SearchCriteria criteria = new SearchCriteria();
    criteria.setSubjectCommonName(name, modifier);
    return criteria;
  }

  @Test
  void credentialOfCertificateComesFromTheKeyStoreHoldingItsKey() throws Exception {
    // Both key stores use the same aliases, so the alias alone cannot show which store answered.
    // Comparing the private key shows that the credential came from Bob's store, the second one.
    X500PrivateCredential credential = pki.getPrivateCredential(bob.signing);
    assertEquals(bob.signing, credential.getCertificate());
    assertEquals(bob.signingKeys.getPrivate(), credential.getPrivateKey());
    assertEquals("signing", credential.getAlias());
    // A certificate entry holds no key.
    assertNull(pki.getPrivateCredential(alice.ca));
  }

  @Test
  void credentialSearchReturnsTheFirstMatchThatPassesValidation() throws Exception {
    // The search with no name returns the first valid signing credential, which is Alice's because
    // her store is first and her CA has a CRL.
    assertEquals(alice.signing, pki.getSigningPrivateCredential().getCertificate());
    // The lowercase "alice" still finds "Alice Signing".
    assertEquals(alice.signing,
        pki.getSigningCredential("alice", ValidationCriteria.doValidation()).getCertificate());
    // With null criteria, Bob's signing credential is returned even though it would fail
    // validation.
    assertEquals(bob.signing, pki.getSigningCredential("Bob", null).getCertificate());

    List<ValidationResult> results = new ArrayList<ValidationResult>();
    // Exactly one candidate matches, so the listener is called once with a non-Valid result and
    // the search returns null instead of a failing credential.
    assertNull(pki.getPrivateCredential(commonName("Bob Signing", SearchModifier.Full),
        ValidationCriteria.doValidation(), (certificate, result) -> results.add(result)));
    assertEquals(1, results.size());
    assertNotEquals(ValidationStatus.Valid, results.get(0).getStatus());
  }

  @Test
  void findPrivateCredentialsReturnsEveryMatchThatPassesValidation() throws Exception {
    // An empty SearchCriteria matches every key entry: two per store, four in all. The CA
    // certificate entries hold no key and are left out.
    assertEquals(Set.of(alice.signing, alice.encryption, bob.signing, bob.encryption),
        certificatesOf(pki.findPrivateCredentials(new SearchCriteria())));
    // With doValidation, only Alice's credentials remain, since Bob's CA has no CRL.
    assertEquals(Set.of(alice.signing, alice.encryption), certificatesOf(
        pki.findPrivateCredentials(new SearchCriteria(), ValidationCriteria.doValidation())));
  }

  /**
   * A set is used so that the comparison ignores result order.
   */
  private static Set<X509Certificate> certificatesOf(Collection<X500PrivateCredential> credentials) {
    Set<X509Certificate> certificates = new HashSet<X509Certificate>();
    for (X500PrivateCredential credential : credentials) {
      certificates.add(credential.getCertificate());
    }
    return certificates;
  }

  @Test
  void certificateSearchTriesKeyStoresThenCertificateStores() throws Exception {
    // An all-uppercase name with the Full modifier still matches, so the name comparison ignores
    // case.
    assertEquals(alice.encryption,
        pki.getCertificate(commonName("ALICE ENCRYPTION", SearchModifier.Full)));
    // Only the certificate store holds Carol's certificate. It passes validation because Alice's
    // CA, its issuer, has a CRL.
    assertEquals(carol, pki.getEncryptingCertificate("arol", SearchModifier.Contains,
        ValidationCriteria.doValidation(), null));
    // Bob's encryption certificate fails validation, and the certificate store holds nothing
    // starting with "Bob", so the search returns null.
    assertNull(pki.getEncryptingCertificate("Bob", SearchModifier.StartsWith,
        ValidationCriteria.doValidation(), null));
    // Without criteria, the same search returns Bob's certificate.
    assertEquals(bob.encryption,
        pki.getEncryptingCertificate("Bob", SearchModifier.StartsWith, null, null));
  }

  @Test
  void findCertificatesReturnsEachCertificateOfEveryStoreOnce() throws Exception {
    Collection<X509Certificate> found = pki.findCertificates(new SearchCriteria(), null);
    // Seven: a CA, a signing and an encryption certificate from each key store (each store returns
    // the leaf certificate per alias), plus Carol's. CRLs are not counted.
    assertEquals(7, found.size());
    assertEquals(Set.of(alice.ca, alice.signing, alice.encryption, bob.ca, bob.signing,
        bob.encryption, carol), new HashSet<X509Certificate>(found));

    EHealthPKI noKeyStores = new EHealthPKI(List.of(), certStores);
    // With no key stores, only the certificate store's single certificate is found.
    assertEquals(List.of(carol), noKeyStores.findCertificates(new SearchCriteria(), null));
  }

  @Test
  void buildCertPathReachesATrustAnchorThroughIntermediatesAndPolicies() throws Exception {
    EHealthPKI keyStoresOnly = new EHealthPKI(keyStores);
    // Alice's CA is in the key store and serves as the trust anchor. A PKIX path excludes its
    // anchor, so the path is the leaf alone.
    assertEquals(List.of(alice.signing), keyStoresOnly.buildCertPath(alice.signing).getCertificates());
    // Dave's CA is supplied only through the extra store, and it appears in the path just above
    // the leaf. Alice's CA from the key store is the anchor.
    assertEquals(List.of(dave.signing, dave.ca), keyStoresOnly
        .buildCertPath(dave.signing, List.of(collection(dave.ca))).getCertificates());

    // None of the test certificates carries this policy OID, so building a path that requires it
    // throws.
    EHealthPKI withPolicy = new EHealthPKI(keyStores, null, Set.of("1.2.36.1.333"));
    assertThrows(GeneralSecurityException.class, () -> withPolicy.buildCertPath(alice.signing));
  }

  @Test
  void validationChecksKeyUsagePathAndRevocation() throws Exception {
    // This certificate has the right usage, a path to Alice's CA, and is absent from that CA's
    // CRL, so it is Valid.
    assertEquals(ValidationStatus.Valid, pki.validateSigningCertificate(alice.signing).getStatus());
    // The chain is passed in explicitly. Dave's CRL covers the leaf, and Alice's CRL covers
    // dave.ca.
    assertEquals(ValidationStatus.Valid,
        pki.validateEncryptingCertificate(List.of(dave.encryption, dave.ca)).getStatus());

    // Each failure is told apart by a fragment of its message: wrong key usage, revocation, or no
    // path, as with Eve's CA that no store holds.
    assertInvalid(pki.validateEncryptingCertificate(alice.signing), "key encipherment");
    assertInvalid(pki.validateSigningCertificate(alice.encryption), "digital signatures");
    assertInvalid(pki.validateSigningCertificate(revoked), "revoked");
    assertInvalid(pki.validateCertificate(new TestPki("Eve").signing), "Could not build");
  }

  private static void assertInvalid(ValidationResult result, String reason) {
    assertEquals(ValidationStatus.Invalid, result.getStatus());
    // On failure, the assertion prints the whole message.
    assertTrue(result.getMessage().contains(reason), result.getMessage());
  }

  @Test
  void subjectKeyIdentifierIsTheExtensionsKeyIdentifier() throws Exception {
    // The expected value is the bare key identifier, built the same way TestPki builds the
    // extension, rather than the encoded extension value.
    assertArrayEquals(new JcaX509ExtensionUtils().createSubjectKeyIdentifier(
        alice.caKeys.getPublic()).getKeyIdentifier(), EHealthPKI.getSubjectKeyIdentifier(alice.ca));
    // Only CA certificates get the extension in TestPki, so a signing certificate gives null, and
    // null input gives null as well.
    assertNull(EHealthPKI.getSubjectKeyIdentifier(alice.signing));
    assertNull(EHealthPKI.getSubjectKeyIdentifier(null));
  }
}
