package au.gov.garvolia.pki.certificate;

import java.security.cert.CertSelector;
import java.security.cert.Certificate;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An {@link X509CertSelector} that can also select by the subject's common name.
 */
public class SearchCriteria extends X509CertSelector {

  private String subjectCommonName;

  private SearchModifier subjectCommonNameModifier;

  public void setSubjectCommonName(String subjectCommonName, SearchModifier modifier) {
    this.subjectCommonName = subjectCommonName;
    this.subjectCommonNameModifier = modifier;
  }

  public String getSubjectCommonName() {
    return subjectCommonName;
  }

  public SearchModifier getSubjectCommonNameModifier() {
    return subjectCommonNameModifier;
  }

  /**
   * @return {@code true} only when the selector is a {@link SearchCriteria}.
   */
  public static boolean containsSearchCriteria(CertSelector selector) {
    return selector instanceof SearchCriteria;
  }

  /**
   * Matches every {@link X509CertSelector} criterion and, when a common name is set, a subject
   * common name compared by the modifier, ignoring case as the directory does.
   */
  @Override
  public boolean match(Certificate cert) {
    if (!super.match(cert)) {
      return false;
    }
    if (subjectCommonName == null) {
      return true;
    }
    String wanted = subjectCommonName.toLowerCase(Locale.ROOT);
    try {
      LdapName subject = new LdapName(((X509Certificate) cert).getSubjectX500Principal().getName());
      for (Rdn rdn : subject.getRdns()) {
        if (rdn.getType().equalsIgnoreCase("CN")
            && matchesCommonName(rdn.getValue().toString().toLowerCase(Locale.ROOT), wanted)) {
          return true;
        }
      }
    } catch (InvalidNameException e) {
      throw new IllegalArgumentException("Unreadable certificate subject", e);
    }
    return false;
  }

  private boolean matchesCommonName(String commonName, String wanted) {
    switch (subjectCommonNameModifier) {
      case Full:
        return commonName.equals(wanted);
      case StartsWith:
        return commonName.startsWith(wanted);
      default:
        return commonName.contains(wanted);
    }
  }
}
