package au.gov.garvolia.pki.certificate;

import java.security.cert.X509Certificate;

/**
 * Decides which validation results a search accepts.
 */
public class ValidationCriteria {

  private ValidationCriteria() {
  }

  /**
   * @return Criteria that accept only {@link ValidationStatus#Valid} certificates.
   */
  public static ValidationCriteria doValidation() {
    return new ValidationCriteria();
  }

  /**
   * @return {@code null}: no validation is carried out and every status is accepted.
   */
  public static ValidationCriteria noValidation() {
    return null;
  }

  /**
   * Hands the certificate and its result to the listener, if any, then tells whether the result is
   * accepted.
   */
  public boolean isValidationSatisfied(ValidationResult result, X509Certificate certificate,
      ValidationListener listener) {
    if (listener != null) {
      listener.certificateValidated(certificate, result);
    }
    return result.getStatus() == ValidationStatus.Valid;
  }
}
