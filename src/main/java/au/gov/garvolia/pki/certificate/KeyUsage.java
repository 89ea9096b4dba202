package au.gov.garvolia.pki.certificate;

/**
 * The X.509 key usages this library searches and validates by.
 */
public enum KeyUsage {

  DigitalSignature(0),
  KeyEncipherment(2);

  private final int bit;

  KeyUsage(int bit) {
    this.bit = bit;
  }

  /**
   * @return A key usage array in {@link java.security.cert.X509Certificate#getKeyUsage()} form with
   * only this usage set, as {@link java.security.cert.X509CertSelector#setKeyUsage(boolean[])} takes it.
   */
  public boolean[] getBitSetTemplate() {
    boolean[] template = new boolean[9];
    template[bit] = true;
    return template;
  }
}
