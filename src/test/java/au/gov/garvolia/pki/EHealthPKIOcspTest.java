package au.gov.garvolia.pki;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.List;

import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

/**
 * Alone in its JVM (surefire does not reuse forks): once the responder name is set, every
 * revocation check in the JVM looks for that responder, even with OCSP off.
 */
class EHealthPKIOcspTest {

  @Test
  void ocspSigningCertificateNamesTheResponderWhenOcspIsEnabled() throws Exception {
    TestPki alice = new TestPki("Alice");
    X509Certificate responder = alice.issue("CN=Alice OCSP,C=AU", TestPki.keyPair(),
        KeyUsage.digitalSignature, Extension.create(Extension.extendedKeyUsage, false,
            new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning)));
    // A certificate without extended key usage matches any usage, so the store holds no other.
    KeyStore store = KeyStore.getInstance("JKS");
    store.load(null, null);
    store.setCertificateEntry("ocsp", responder);
    Security.setProperty("ocsp.enable", "true");
    new EHealthPKI(List.of(TestPki.open(store)));
    assertEquals(responder.getSubjectDN().getName(),
        Security.getProperty("ocsp.responderCertSubjectName"));
  }
}
