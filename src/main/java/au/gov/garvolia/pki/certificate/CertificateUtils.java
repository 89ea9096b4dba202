package au.gov.garvolia.pki.certificate;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

public final class CertificateUtils {

  private CertificateUtils() {
  }

  /**
   * A certificate without the key usage extension supports every usage, as
   * {@link X509CertSelector#setKeyUsage(boolean[])} treats it.
   */
  public static boolean isKeyUsageSupported(X509Certificate certificate, KeyUsage keyUsage) {
    X509CertSelector selector = new X509CertSelector();
    selector.setKeyUsage(keyUsage.getBitSetTemplate());
    return selector.match(certificate);
  }

  /**
   * @return The certificates that the selector matches, in their order.
   */
  public static Collection<? extends Certificate> getMatchingCertificates(
      Collection<? extends Certificate> certificates, CertSelector selector) {
    Collection<Certificate> matching = new ArrayList<Certificate>();
    for (Certificate certificate : certificates) {
      if (selector.match(certificate)) {
        matching.add(certificate);
      }
    }
    return matching;
  }
}
