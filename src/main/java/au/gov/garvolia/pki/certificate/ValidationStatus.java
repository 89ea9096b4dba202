package au.gov.garvolia.pki.certificate;

/**
 * The outcome of validating a certificate.
 */
public enum ValidationStatus {
  Valid,
  Invalid,
  /** The revocation status of the certificate could not be determined. */
  Unknown
}
