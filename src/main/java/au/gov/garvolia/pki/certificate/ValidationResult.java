package au.gov.garvolia.pki.certificate;

/**
 * The status of a certificate validation and, when it did not pass, why.
 */
public class ValidationResult {

  private final ValidationStatus status;

  private final String message;

  public ValidationResult(ValidationStatus status) {
    this(status, null);
  }

  public ValidationResult(ValidationStatus status, String message) {
    this.status = status;
    this.message = message;
  }

  public ValidationStatus getStatus() {
    return status;
  }

  /**
   * @return The reason the validation did not pass, or {@code null}.
   */
  public String getMessage() {
    return message;
  }
}
