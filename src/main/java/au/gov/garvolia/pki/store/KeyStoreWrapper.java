package au.gov.garvolia.pki.store;

import au.gov.garvolia.pki.certificate.SearchCriteria;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * Finds certificates and private credentials in a wrapped {@link KeyStore}.
 */
public abstract class KeyStoreWrapper {

  protected KeyStore store;

  /** Recovers the private keys, which are taken to share the key store's password. */
  protected char[] storePassword;

  public KeyStore getInternalStore() {
    return store;
  }

  /**
   * @return The credential of the key entry whose certificate is the given one, or {@code null}.
   */
  public X500PrivateCredential getPrivateCredential(X509Certificate certificate)
      throws GeneralSecurityException {
    X509CertSelector selector = new X509CertSelector();
    selector.setCertificate(certificate);
    return firstCredential(selector);
  }

  /**
   * @return The credential of the first key entry whose certificate matches, or {@code null}.
   */
  public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria)
      throws GeneralSecurityException {
    return firstCredential(searchCriteria);
  }

  /**
   * @return The credentials of all key entries whose certificate matches.
   */
  public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria)
      throws GeneralSecurityException {
    List<X500PrivateCredential> credentials = new ArrayList<X500PrivateCredential>();
    for (String alias : findAliases(searchCriteria, true)) {
      credentials.add(credential(alias));
    }
    return credentials;
  }

  /**
   * @return The certificate of the first entry, key or certificate, that matches, or {@code null}.
   */
  public X509Certificate getCertificate(X509CertSelector selector) throws GeneralSecurityException {
    return first(certificatesMatching(selector));
  }

  /**
   * @return The certificates of all entries, key or certificate, that match.
   */
  public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria)
      throws GeneralSecurityException {
    return certificatesMatching(searchCriteria);
  }

  /** Only the first match's private key is recovered. */
  private X500PrivateCredential firstCredential(X509CertSelector selector)
      throws GeneralSecurityException {
    String alias = first(findAliases(selector, true));
    return alias == null ? null : credential(alias);
  }

  private X500PrivateCredential credential(String alias) throws GeneralSecurityException {
    return new X500PrivateCredential((X509Certificate) store.getCertificate(alias),
        (PrivateKey) store.getKey(alias, storePassword), alias);
  }

  private List<X509Certificate> certificatesMatching(X509CertSelector selector)
      throws KeyStoreException {
    List<X509Certificate> certificates = new ArrayList<X509Certificate>();
    for (String alias : findAliases(selector, false)) {
      certificates.add((X509Certificate) store.getCertificate(alias));
    }
    return certificates;
  }

  private List<String> findAliases(X509CertSelector selector, boolean keyEntriesOnly)
      throws KeyStoreException {
    List<String> aliases = new ArrayList<String>();
    Enumeration<String> e = store.aliases();
    while (e.hasMoreElements()) {
      String alias = e.nextElement();
      if ((!keyEntriesOnly || store.isKeyEntry(alias)) && selector.match(store.getCertificate(alias))) {
        aliases.add(alias);
      }
    }
    return aliases;
  }

  private static <T> T first(List<T> list) {
    return list.isEmpty() ? null : list.get(0);
  }
}
