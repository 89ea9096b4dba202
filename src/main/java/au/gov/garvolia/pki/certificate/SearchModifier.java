package au.gov.garvolia.pki.certificate;

/**
 * How a searched subject common name is compared with a certificate's.
 */
public enum SearchModifier {
  Full,
  StartsWith,
  Contains
}
