/*
 * Example: finds the signing credential and the encryption certificate of a common name in a key
 * store and validates each; the CRLs named, if any, are given in a certificate store.
 *
 * Usage: CredentialCheck <keyStoreFile> <keyStoreType> <password> <commonNamePrefix> [crlFile...]
 */
import au.gov.garvolia.pki.EHealthPKI;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;
import au.gov.garvolia.pki.certificate.ValidationResult;
import au.gov.garvolia.pki.store.KeyStoreWrapper;
import au.gov.garvolia.pki.store.SoftKeyStore;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.CertStore;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * Searches by a common name prefix and prints, for the signing and the encryption certificate,
 * either "none found" or the subject followed by an indented validation status line.
 */
public class CredentialCheck {

  public static void main(String[] args) throws Exception {
    if (args.length < 4) {
      System.err.println("Usage: CredentialCheck <keyStoreFile> <keyStoreType> <password>"
          + " <commonNamePrefix> [crlFile...]");
      System.exit(2);
    }
    List<KeyStoreWrapper> keyStores =
        List.of(SoftKeyStore.open(args[0], args[1], args[2].toCharArray()));
    List<CRL> crls = new ArrayList<CRL>();
    // Arguments from index 4 on are CRL files, each read as one X.509 CRL; an unreadable file
    // throws out of main.
    for (int i = 4; i < args.length; i++) {
      try (InputStream in = new FileInputStream(args[i])) {
        crls.add(CertificateFactory.getInstance("X.509").generateCRL(in));
      }
    }
    // With no CRL files, null rather than an empty list is handed to EHealthPKI.
    List<CertStore> certStores = crls.isEmpty() ? null
        : List.of(CertStore.getInstance("Collection", new CollectionCertStoreParameters(crls)));
    EHealthPKI pki = new EHealthPKI(keyStores, certStores);

    // The search itself accepts any validation status; each certificate found is validated
    // afterwards in report.
    X500PrivateCredential signing =
        pki.getSigningCredential(args[3], ValidationCriteria.noValidation());
    // A missing signing credential becomes a null certificate, so report prints "none found" for
    // it.
    report("signing", signing == null ? null : signing.getCertificate(),
        pki::validateSigningCertificate);
    report("encryption", pki.getEncryptingCertificate(args[3], SearchModifier.StartsWith,
        ValidationCriteria.noValidation(), null), pki::validateEncryptingCertificate);
  }

  private static void report(String kind, X509Certificate certificate,
      Function<X509Certificate, ValidationResult> validation) {
    if (certificate == null) {
      System.out.println(kind + ": none found");
      return;
    }
    // Validation runs before anything is printed, so if it throws, no line for this kind appears.
    ValidationResult result = validation.apply(certificate);
    System.out.println(kind + ": " + certificate.getSubjectX500Principal().getName());
    // The message follows the status only when present, giving for example "  Valid" or "
    // Invalid: reason".
    System.out.println("  " + result.getStatus()
        + (result.getMessage() == null ? "" : ": " + result.getMessage()));
  }
}
