/*
 * Stand-in for the JDK 6 class sun.security.provider.certpath.LDAPCertStore, which today's JDKs
 * lack: LdapCertStoreSpi extends it. It holds only the members LdapCertStoreSpi calls and hands
 * each on to the JDK's own LDAP certificate store (provider "JdkLDAP"). It is compiled apart from
 * the library and patched into java.base (see README).
 */
package sun.security.provider.certpath;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CRLSelector;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertStoreSpi;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;

public class LDAPCertStore extends CertStoreSpi {

  private final CertStore jdkStore;

  public LDAPCertStore(CertStoreParameters params) throws InvalidAlgorithmParameterException {
    super(params);
    try {
      // The provider is named, so that a provider registering LdapCertStoreSpi is never picked.
      jdkStore = CertStore.getInstance("LDAP", params, "JdkLDAP");
    } catch (InvalidAlgorithmParameterException e) {
      throw e;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("The JDK's LDAP certificate store is not available", e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Collection<X509Certificate> engineGetCertificates(CertSelector selector)
      throws CertStoreException {
    return (Collection<X509Certificate>) jdkStore.getCertificates(selector);
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized Collection<X509CRL> engineGetCRLs(CRLSelector selector)
      throws CertStoreException {
    return (Collection<X509CRL>) jdkStore.getCRLs(selector);
  }
}
