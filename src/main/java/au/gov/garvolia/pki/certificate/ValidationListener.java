package au.gov.garvolia.pki.certificate;

import java.security.cert.X509Certificate;

/**
 * Told the result of each certificate validation that a {@link ValidationCriteria} judges.
 */
public interface ValidationListener {

  void certificateValidated(X509Certificate certificate, ValidationResult result);
}
