package au.gov.garvolia.pki.store;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * KeyStoreWrapper implementation for file-based keystores.
 */
public class SoftKeyStore extends KeyStoreWrapper {


  /**
   * Convenience method to open a {@link SoftKeyStore} using a filesystem resource.
   * <p>
   *   The {@link java.security.KeyStore}
   *   will be instantiated with the <em>default</em> type (i.e. "JKS").
   *   The <em>keyStorePassword</em> is used to check integrity of the keystore data, not protect keys (which may have different passwords).
   * </p>
   *
   * @param keyStoreFile Filepath to the keystore resource (this may represent a network resource)
   * @param keyStorePassword The password.
   * @return A {@link SoftKeyStore} object.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public static SoftKeyStore open(String keyStoreFile, char[] keyStorePassword) throws IOException, GeneralSecurityException {
    // The type is fixed to "JKS", whatever KeyStore.getDefaultType() returns.
    return SoftKeyStore.open(keyStoreFile, "JKS", keyStorePassword);
  }


  /**
   * Convenience method to open a {@link SoftKeyStore} using a filesystem resource.
   *
   * <p>
   *   The {@link java.security.KeyStore}
   *   will be instantiated with the <em>specified</em> type.
   *   The <em>keyStorePassword</em> is used to check integrity of the keystore data, not protect keys (which may have different passwords).
   * </p>
   *
   * @param keyStoreFile Filepath to the keystore resource (this may represent a network resource)
   * @param keyStoreType The type of {@link java.security.KeyStore} to be opened.
   * @param keyStorePassword The password.
   * @return A {@link SoftKeyStore} object.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public static SoftKeyStore open(String keyStoreFile, String keyStoreType, char[] keyStorePassword) throws IOException, GeneralSecurityException {

    SoftKeyStore softKeyStore = null;
    // The stream is opened outside the try because there is nothing to close if opening fails. The
    // finally block closes it even when loading throws.
    InputStream in = new FileInputStream(keyStoreFile);

    try {
      softKeyStore = SoftKeyStore.open(in, keyStoreType, keyStorePassword);
    } finally {
      in.close();
    }
    // Never null here: if loading fails, the exception propagates instead.
    return softKeyStore;
  }


  /**
   * Convenience method to open a {@link SoftKeyStore} from an {@link java.io.InputStream}.
   * <p>
   *   The {@link java.security.KeyStore}
   *   will be instantiated with the <em>default</em> type (i.e. "JKS").
   *   The <em>keyStorePassword</em> is used to check integrity of the keystore data, not protect keys (which may have different passwords).
   * </p>
   *
   * @param keyStoreStream The {@link InputStream} with the keystore data
   * @param keyStorePassword The keystore password the data is protected with.
   * @return SoftKeyStore object.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public static SoftKeyStore open(InputStream keyStoreStream, char[] keyStorePassword )
      throws IOException, GeneralSecurityException {

    // This overload does not close the stream; the caller still owns it.
    return open(keyStoreStream,"JKS", keyStorePassword);
  }


  /**
   * Convenience method to open a {@link SoftKeyStore} from an {@link java.io.InputStream}.
   * <p>
   *   The {@link java.security.KeyStore}
   *   will be instantiated with the <em>specified</em> type.
   *   The <em>keyStorePassword</em> is used to check integrity of the keystore data, not protect keys (which may have different passwords).
   * </p>
   *
   * @param keyStoreStream The {@link InputStream} with the keystore data
   * @param keyStoreType The type of keystore represented by the stream
   * @param keyStorePassword The keystore password the data is protected with.
   * @return SoftKeyStore object.
   * @throws IOException
   * @throws GeneralSecurityException
   */
  public static SoftKeyStore open(InputStream keyStoreStream, String keyStoreType, char[] keyStorePassword )
      throws IOException, GeneralSecurityException {

    // An unsupported type throws before any data is read. load() then checks integrity with the
    // password and throws if the password or data is wrong.
    KeyStore store = KeyStore.getInstance(keyStoreType);
    // The keyStorePassword is used to check integrity of the keystore data, not protect keys
    // (which may have different passwords)
    store.load(keyStoreStream, keyStorePassword);

    SoftKeyStore softKeyStore = new SoftKeyStore();
    softKeyStore.store = store;
    // The array is kept by reference, so a caller who clears it afterwards also clears the stored
    // password.
    softKeyStore.storePassword = keyStorePassword;

    return softKeyStore;
  }


  /**
   * Opens a {@link SoftKeyStore} type on top of a {@link KeyStore}.
   *
   * <p>
   *   The {@link SoftKeyStore} wraps the supplied {@link KeyStore} instance.
   * </p>
   *
   * @param store An existing {@link KeyStore}.
   * @return SoftKeyStore object.
   */
  public static SoftKeyStore open(KeyStore store) {

    // The KeyStore is wrapped as is; it is not loaded or copied.
    SoftKeyStore softKeyStore = new SoftKeyStore();
    softKeyStore.store = store;
    //TODO Password is not available here
    return softKeyStore;
  }


  /**
   * A private constructor forces creation through the open factories, which always set store.
   */
  private SoftKeyStore() {

  }
}
