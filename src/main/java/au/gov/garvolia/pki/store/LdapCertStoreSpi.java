package au.gov.garvolia.pki.store;

import au.gov.garvolia.pki.certificate.CertificateUtils;
import au.gov.garvolia.pki.certificate.SearchCriteria;

import java.io.ByteArrayInputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.LDAPCertStoreParameters;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.security.provider.certpath.LDAPCertStore;

/*
 According to the Java Cryptography Architecture Guide, for applications
 to use a third-party CertStore implementation, they must:
 
   1. Create a subclass of the CertStoreParameters class, optionally providing
      methods to set and get parameter values.
   2. Create a subclass of the CertStoreSpi class, implementing the constructor
      and the methods that engine the corresponding methods in CertStore.
   3. Create a provider that registers the CertStoreSpi implementation.
   4. Install this provider.
 */
public class LdapCertStoreSpi extends LDAPCertStore {

  private static final Logger LOG = LoggerFactory.getLogger(LdapCertStoreSpi.class);

  // A handle to the LDAP connection.
  private final DirContext context;

  private String url;

  /**
   * super(params) must come first in Java, so the LDAPCertStoreParameters check can only run after
   * the parent has been built with the same params.
   */
  public LdapCertStoreSpi(CertStoreParameters params) throws InvalidAlgorithmParameterException {
    super(params);


    if (!(params instanceof LDAPCertStoreParameters)) {
      throw new InvalidAlgorithmParameterException(
          "parameters must be LDAPCertStoreParameters");
    }

    LDAPCertStoreParameters lparams = (LDAPCertStoreParameters) params;

    try {

      url = "ldap://" + lparams.getServerName() + ":" + lparams.getPort() + "/C=AU";
      context = new InitialDirContext();

    } catch (NamingException e) {
      // url is assigned before the context is created, so this message always names the target
      // server.
      throw new RuntimeException("Error establishing LDAP connection to " + url, e);
    }

  }

  /**
   * <p> Returns a {@code Collection} of {@code X509Certificate}s that
   * match the specified selector. If no {@code X509Certificate}s
   * match the selector, an empty {@code Collection} will be returned.
   *
   * <p><b>Note</b>: this implementation uses the selector to retrieve
   * {@code X509Certificate}s from the LDAP directory server. The behavior is
   * as follows:
   *
   *   <p>{@code X509CertSelector}: If the certificate
   *   subject matches, the entire subject DN must match. If not specified,
   *   any X.509 certificate is matched. Other parameters are ignored.
   *
   *   <p>Any other {@code CertSelector} type: all {@code X509Certificate}s
   *   are retrieved from the LDAP server, and the selector is used to
   *   select matching certificates.
   *
   * @param selector a {@code CertSelector} used to select which
   *  {@code X509Certificate}s should be returned. Specify {@code null}
   *  to return all {@code X509Certificate}s.
   * @return A {@code Collection} of {@code X509Certificate}s that match the
   * specified selector
   *
   * @throws CertStoreException if an exception occurs
   */
  @Override
  public synchronized Collection<X509Certificate> engineGetCertificates(CertSelector selector)
      throws CertStoreException {

    // Only selectors carrying SearchCriteria take the direct LDAP query path; every other
    // selector, including null, gets the inherited behaviour.
    if (SearchCriteria.containsSearchCriteria(selector)) {
      // The cast relies on containsSearchCriteria being true only for SearchCriteria instances.
      return getSearchCriteriaCertificates((SearchCriteria) selector);
    }
    return super.engineGetCertificates(selector);
  }



  /**
   * <p> Returns a {@code Collection} of {@code X509CRL}s that
   * match the specified selector. If no {@code X509CRL}s
   * match the selector, an empty {@code Collection} will be returned.
   *
   * <p><b>Note</b>: all {@code X509CRL}s are retrieved from the LDAP
   * directory server. If {@code selector} is an
   * {@code X509CRLSelector}, certificate pair attributes are used to
   * select matching {@code X509CRL}s. If any other {@code CertSelector}
   * type is specified, only the certificate subject attribute is used to
   * select matching {@code X509CRL}s.
   *
   * @param selector A {@code CRLSelector} used to select which
   *  {@code X509CRLs} should be returned. Specify {@code null}
   *  to return all {@code X509CRLs}.
   * @return A {@code Collection} of {@code X509CRLs} that match the
   * specified selector
   *
   * @throws CertStoreException if an exception occurs
   */
  @Override
  public synchronized Collection<X509CRL> engineGetCRLs(CRLSelector selector)
      throws CertStoreException {
    // CRL lookups are passed to the parent unchanged.
    return super.engineGetCRLs(selector);
  }


  /**
   * Retrieve the certificate(s) from the LDAP server.
   *
   * @param selector the {@code CertSelector}
   * @return a Collection of {@code X509Certificate}s (maybe empty, but never null)
   */
  private Collection<X509Certificate> getSearchCriteriaCertificates(SearchCriteria selector) {

    // The set keeps one copy of a certificate that is returned by several entries or values.
    Collection<Certificate> certs = new HashSet<Certificate>();

    String commonName = selector.getSubjectCommonName();
    String query = null;

    // Without a subject common name no LDAP query is made, and an empty set goes to the matcher.
    if (commonName != null) {

      // Escaping keeps '*' and parentheses in the name literal, so the only wildcards are the ones
      // added by the modifier below.
      String escapedName = escapeFilterValue(commonName);

      // With "Smith": Full gives "(CN=Smith)", StartsWith gives "(CN=Smith*)" and Contains gives
      // "(CN=*Smith*)"; the closing parenthesis is appended once after the switch.
      switch (selector.getSubjectCommonNameModifier()) {
        case Full:
          query = "(CN=" + escapedName;
          break;
        case StartsWith:
          query = "(CN=" + escapedName + "*";
          break;

        case Contains:
          query = "(CN=*" + escapedName + "*";
      }
      query += ")";

      SearchControls controls = new SearchControls();
      // Subtree scope matches entries at any depth below C=AU, not only direct children.
      controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      try {
        NamingEnumeration<SearchResult> results =
            context.search(url, query, controls);
        while (results.hasMore()) {

          SearchResult entry = results.next();
          Attributes attributes = entry.getAttributes();


          // The ";binary" option returns the DER bytes, which the byte[] cast below depends on.
          Attribute attr = attributes.get("usercertificate;binary");
          if (attr != null) {
            for (int i = 0; i < attr.size(); i++) {
              ByteArrayInputStream input = new ByteArrayInputStream((byte[]) attr.get(i));
              // Zero-length values are skipped instead of being parsed.
              if (input.available() > 0) {
                // One unparsable value throws CertificateException and ends the whole search.
                certs.add(CertificateFactory.getInstance("X.509").generateCertificate(input));
                LOG.trace(String.format("getSearchCriteriaCertificates(%s) found: %s ", query, attributes));
              }
            }
          } else {
            // An entry that matches but has no certificate attribute is only logged.
            LOG.warn(String.format("getSearchCriteriaCertificates(%s) returned nil ", query));
          }
        }

      } catch (CertificateException e) {
        // Checked failures are rethrown unchecked, so callers see a RuntimeException, not a
        // CertStoreException.
        throw new RuntimeException("Certificate instantiation failed ", e);

      } catch (NamingException e) {
        throw new RuntimeException("LDAP search failed ", e);
      }
    }
    // The LDAP query narrows by CN only; the remaining selector criteria are applied here to what
    // was fetched.
    return (Collection<X509Certificate>) CertificateUtils.getMatchingCertificates(certs, selector);

  }

  /**
   * Escapes the characters that have a special meaning in an LDAP search filter (RFC 4515).
   */
  private static String escapeFilterValue(String value) {
    // The backslash is escaped too, because in a filter it starts a hex escape; e.g. "a*(b)"
    // becomes "a\2a\28b\29". The value must not be null.
    StringBuilder escaped = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\':
          escaped.append("\\5c");
          break;
        case '*':
          escaped.append("\\2a");
          break;
        case '(':
          escaped.append("\\28");
          break;
        case ')':
          escaped.append("\\29");
          break;
        case '\0':
          escaped.append("\\00");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
