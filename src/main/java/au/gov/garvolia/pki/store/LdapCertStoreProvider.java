package au.gov.garvolia.pki.store;

import java.security.Provider;

/**
 * Registers {@link LdapCertStoreSpi} as the {@code CertStore} type "LDAP", so that
 * {@code CertStore.getInstance("LDAP", new LDAPCertStoreParameters(host, port), provider)}, or the
 * plain call once the provider is installed ahead of the JDK's, gives a store backed by it.
 */
public class LdapCertStoreProvider extends Provider {

  public LdapCertStoreProvider() {
    super("EHealthLDAP", "1.0", "LDAP CertStore searching by subject common name");
    put("CertStore.LDAP", LdapCertStoreSpi.class.getName());
  }
}
