/*
 * Builds small certificate hierarchies with EC P-256 keys and Bouncy Castle for tests. Each
 * instance creates a CA, either self-signed or issued by a parent instance, and then its signing
 * and encryption certificates. It can issue further certificates, produce CRLs, and put its
 * entries into a JKS key store that is reopened through SoftKeyStore. Every certificate is valid
 * from one hour before to 24 hours after it is made, so fixtures are meant for use within one run.
 * Serial numbers come from one static counter shared by all instances.
 */
package au.gov.garvolia.pki;

import au.gov.garvolia.pki.store.SoftKeyStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Test helper: a CA named "CN=<name> CA,C=AU" with a signing and an encryption certificate,
 * "CN=<name> Signing,C=AU" and "CN=<name> Encryption,C=AU", issued by it.
 */
public class TestPki {

  /**
   * The same password protects the store and each key entry, since KeyStoreWrapper recovers keys
   * with the store password.
   */
  public static final char[] PASSWORD = "changeit".toCharArray();

  /**
   * Also used as a marker: certificate() treats a usage exactly equal to keyCertSign|cRLSign as a
   * CA.
   */
  private static final int CA_USAGE = KeyUsage.keyCertSign | KeyUsage.cRLSign;

  /**
   * The counter is seeded from the clock and incremented for every certificate, so serials differ
   * across all instances in a run. CRLs revoke by serial, so a revocation hits only the intended
   * certificate.
   */
  private static long serial = System.currentTimeMillis();

  /**
   * Field initializers run before the constructor body, so all key pairs exist before any
   * certificate is built. keyPair() throws no checked exception, which allows its use here.
   */
  public final KeyPair caKeys = keyPair();
  public final X509Certificate ca;
  public final KeyPair signingKeys = keyPair();
  public final X509Certificate signing;
  public final KeyPair encryptionKeys = keyPair();
  public final X509Certificate encryption;

  /** A root CA. */
  public TestPki(String name) throws Exception {
    this(name, null);
  }

  /** A CA issued by the parent's CA, or a root CA when the parent is null. */
  public TestPki(String name, TestPki parent) throws Exception {
    String caName = "CN=" + name + " CA,C=AU";
    // A root CA uses the same name as subject and issuer and signs with its own key. A child CA is
    // signed by the parent's CA key.
    ca = parent == null ? certificate(caName, caKeys, caName, caKeys.getPrivate(), CA_USAGE)
        : parent.issue(caName, caKeys, CA_USAGE);
    // ca must already be set here, because issue() reads its name and caKeys.
    signing = issue("CN=" + name + " Signing,C=AU", signingKeys, KeyUsage.digitalSignature);
    encryption = issue("CN=" + name + " Encryption,C=AU", encryptionKeys, KeyUsage.keyEncipherment);
  }

  public X509Certificate issue(String subject, KeyPair keys, int keyUsage, Extension... extensions)
      throws Exception {
    // The issuer name is this CA's subject as the JDK prints it, re-encoded by name(), so that it
    // matches the CA certificate's subject exactly.
    return certificate(subject, keys, ca.getSubjectX500Principal().getName(), caKeys.getPrivate(),
        keyUsage, extensions);
  }

  /** A CRL of this CA, valid for a day, revoking the given certificates. */
  public X509CRL crl(X509Certificate... revoked) throws Exception {
    Date now = new Date();
    X509v2CRLBuilder builder = new JcaX509v2CRLBuilder(ca, now);
    // nextUpdate is 86400000 ms, that is 24 hours, after thisUpdate. With no arguments, the CRL
    // lists nothing and so states that nothing is revoked.
    builder.setNextUpdate(new Date(now.getTime() + 86400000L));
    for (X509Certificate certificate : revoked) {
      // Entries are keyed by serial number only, with the keyCompromise reason.
      builder.addCRLEntry(certificate.getSerialNumber(), now, CRLReason.keyCompromise);
    }
    return new JcaX509CRLConverter().getCRL(builder.build(signer(caKeys.getPrivate())));
  }

  /** A JKS key store holding the CA as a certificate entry and key entries for the others. */
  public KeyStore keyStore() throws Exception {
    KeyStore store = KeyStore.getInstance("JKS");
    // Loading with null initialises an empty store.
    store.load(null, null);
    store.setCertificateEntry("ca", ca);
    // The chain is the leaf followed by the CA. The aliases "ca", "signing" and "encryption" are
    // the same in every instance's store.
    store.setKeyEntry("signing", signingKeys.getPrivate(), PASSWORD, new Certificate[] {signing, ca});
    store.setKeyEntry("encryption", encryptionKeys.getPrivate(), PASSWORD,
        new Certificate[] {encryption, ca});
    return store;
  }

  /** The key store as a caller opens it: from its bytes, with its password. */
  public static SoftKeyStore open(KeyStore store) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The store is written out with PASSWORD and read back through SoftKeyStore.open, so tests go
    // through the same path that callers use.
    store.store(out, PASSWORD);
    return SoftKeyStore.open(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
  }

  public static KeyPair keyPair() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
      generator.initialize(new ECGenParameterSpec("secp256r1"));
      return generator.generateKeyPair();
    } catch (Exception e) {
      // Failures are wrapped unchecked so this method can be used in field initializers.
      throw new IllegalStateException(e);
    }
  }

  private static X509Certificate certificate(String subject, KeyPair keys, String issuer,
      PrivateKey issuerKey, int keyUsage, Extension... extensions) throws Exception {
    long now = System.currentTimeMillis();
    // Valid from now minus 3600000 ms (one hour) to now plus 86400000 ms (24 hours).
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name(issuer),
        BigInteger.valueOf(serial++), new Date(now - 3600000L), new Date(now + 86400000L),
        name(subject), keys.getPublic());
    // Key usage is always present and marked critical.
    builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
    // Only an exact match with CA_USAGE adds basic constraints and a subject key identifier, so
    // end-entity certificates never have a subject key identifier.
    if (keyUsage == CA_USAGE) {
      builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
      builder.addExtension(Extension.subjectKeyIdentifier, false,
          new JcaX509ExtensionUtils().createSubjectKeyIdentifier(keys.getPublic()));
    }
    // Caller-supplied extensions, such as an extended key usage, are added after the built-in
    // ones.
    for (Extension extension : extensions) {
      builder.addExtension(extension);
    }
    return new JcaX509CertificateConverter().getCertificate(builder.build(signer(issuerKey)));
  }

  /** The name as the JDK encodes it, most significant part first, so that both read it alike. */
  private static X500Name name(String name) {
    return X500Name.getInstance(new X500Principal(name).getEncoded());
  }

  private static org.bouncycastle.operator.ContentSigner signer(PrivateKey key) throws Exception {
    // SHA256withECDSA matches the EC keys that keyPair() makes.
    return new JcaContentSignerBuilder("SHA256withECDSA").build(key);
  }
}
