package au.gov.garvolia.pki;

import au.gov.garvolia.pki.certificate.CertificateUtils;
import au.gov.garvolia.pki.certificate.ExtendedKeyUsage;
import au.gov.garvolia.pki.certificate.KeyUsage;
import au.gov.garvolia.pki.certificate.SearchCriteria;
import au.gov.garvolia.pki.certificate.SearchModifier;
import au.gov.garvolia.pki.certificate.ValidationCriteria;
import au.gov.garvolia.pki.certificate.ValidationListener;
import au.gov.garvolia.pki.certificate.ValidationResult;
import au.gov.garvolia.pki.certificate.ValidationStatus;
import au.gov.garvolia.pki.store.KeyStoreWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.x500.X500PrivateCredential;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main API entry point for dealing with An Australian eHealth PKI.
 * <p>
 * This class is initialised by providing a list of {@link KeyStoreWrapper}s which can be used for PKI
 * operations as well as some basic configuration in the file {@code "EHealthPKI.properties"} which should
 * be loadable from the classpath. This can be overridden by calling the static {@link #loadProperties(String)}
 * method.
 * </p>
 */
public class EHealthPKI {
    private static final Logger LOG = LoggerFactory.getLogger(EHealthPKI.class);
    private static Map<String, String> ldapHostMap;
    private static Properties properties;
    private static Set<String> defaultCertificatePolicies;
    /**
     * This starts as an empty set so that message matching works even if no properties file was
     * ever loaded. The other static fields stay null until a load succeeds.
     */
    private static Set<String> statusUnknownMessages = new HashSet<String>();
    private List<KeyStoreWrapper> keyStores;
    private Set<TrustAnchor> trustAnchors;
    private List<CertStore> certStores;
    private Set<String> certificatePolicies;
    private static final String SKI_EXTENSION = "2.5.29.14";
 
    static {
        // This runs once at class load. If no file or resource is found, nothing is logged: the
        // policies stay null and the unknown-message set stays empty.
        loadProperties(EHealthPKI.class.getSimpleName() + ".properties");
    }
    
    public EHealthPKI(List<KeyStoreWrapper> keyStores) throws IOException, GeneralSecurityException {
       this(keyStores, null, null);
    }
    
    public EHealthPKI(List<KeyStoreWrapper> keyStores, List<CertStore> certStores) throws IOException, GeneralSecurityException {
        this(keyStores, certStores, null);
    }

    /**
     * The list of {@link KeyStoreWrapper}s that this library will get certificates and private keys from.
     * Certificate entries of the key stores are used as trust anchors.
     * 
     * @param keyStores {@link KeyStoreWrapper}s searched in order.
     * @param certStores Additional certificate stores, may be {@code null}.
     * @param certificatePolicies Certificate policy OIDs required when building chains, may be {@code null}.
     */
    public EHealthPKI(List<KeyStoreWrapper> keyStores, List<CertStore> certStores, Set<String> certificatePolicies) throws IOException, GeneralSecurityException {
    	this.keyStores = keyStores;
    	this.certStores = certStores;
    	this.certificatePolicies = certificatePolicies;
    	
    	/*
    	 * set security property responderCertSubjectName if ocsp.enable is true.
    	 * The security property responderCertSubjectName will be used in
    	 * the construction of OCSPRequest
    	 */
    	String ocspEnable = Security.getProperty("ocsp.enable");
    	// Security.setProperty is JVM-wide, so the last instance built with an OCSP signing
    	// certificate decides the responder subject name for the whole process.
    	if(ocspEnable != null && ocspEnable.equalsIgnoreCase("true")) {
    		X509Certificate OCSPSigningCert = null;
    	    // Only the first key store holding a certificate with the OCSP signing extended key
    	    // usage supplies the name. If none is found, the property is left as it was.
    	    if((OCSPSigningCert = findOCSPSigningCertificate()) != null) {
			    String name = OCSPSigningCert.getSubjectDN().getName();
				Security.setProperty("ocsp.responderCertSubjectName", name);
			}
    	}

	    trustAnchors = new HashSet<TrustAnchor>();
	    for (KeyStoreWrapper keyStore : keyStores) {
	    	KeyStore javaKeyStore = keyStore.getInternalStore();
		    Enumeration<String> e = javaKeyStore.aliases();
		    while (e.hasMoreElements()) {
			    String alias = e.nextElement();
			    // Only certificate entries become trust anchors; key entries never do. The cast
			    // expects every certificate entry to be X.509 and throws ClassCastException
			    // otherwise.
			    if (javaKeyStore.isCertificateEntry(alias)) {
				    // No name constraints are attached to the anchors.
				    trustAnchors.add(new TrustAnchor((X509Certificate)javaKeyStore.getCertificate(alias), null));
			    }
		    }
	    }
    }

    /**
     * Find the private credential in the key stores built using the certificate.
     * 
     * @param certificate The certificate to find.
     * @return The credential or null if no credential found for certificate.
     * @see X500PrivateCredential
     */
    public X500PrivateCredential getPrivateCredential(X509Certificate certificate) throws GeneralSecurityException {
    	X500PrivateCredential credential = null;
    	for (KeyStoreWrapper keyStore : keyStores) {
    		credential = keyStore.getPrivateCredential(certificate);
    		if (credential != null) {
    			break;
    		}
    	}
    	// Null when no key store holds a credential for the certificate. Otherwise the first store
    	// in list order wins.
    	return credential;
    }
    
	/**
	 * Will find the first signing credential. No certificate validation is carried out.
	 * 
	 * @return The {@link X500PrivateCredential} for the first found signing credential, or {@code null}.
	 * @see X500PrivateCredential
	 */
    public X500PrivateCredential getSigningPrivateCredential() throws GeneralSecurityException {
    	SearchCriteria selector = new SearchCriteria();
    	selector.setKeyUsage(KeyUsage.DigitalSignature.getBitSetTemplate());
    	return getPrivateCredential(selector);
    }

    /**
     * Carries out the initial searching for the private credential using the {@link SearchCriteria}. However,
     * this method will not carry out any certificate validation. Method is an equivalent of a 
     * {@code getPrivateCredential(searchCriteria, ValidationCriteria.noValidation())} call.
     * 
     * @param searchCriteria
     * @return A private credential found in first matching keystore.
     * @throws GeneralSecurityException 
     */
    public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria) throws GeneralSecurityException {
		// Credential lookups skip validation by default, while the certificate lookups default to
		// doValidation.
		return getPrivateCredential(searchCriteria, ValidationCriteria.noValidation());
	}
	
    /**
     * Carries out the initial searching for the private credential using the {@link SearchCriteria} and
     * {@link ValidationCriteria} before progressing to the next keystore.
     * Method is an equivalent of a 
     * {@code getPrivateCredential(searchCriteria, validationCriteria, null)} call.
     * 
     * @param searchCriteria
     * @param validationCriteria
     * @return The first private credential that matches {@link SearchCriteria} and, if present, 
     * the {@link ValidationCriteria}.
     * @throws GeneralSecurityException 
     */
	public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria, ValidationCriteria validationCriteria) throws GeneralSecurityException {
		return getPrivateCredential(searchCriteria, validationCriteria, null);
	}
	
    /**
     * Carries out the initial searching for the private credential using the {@link SearchCriteria} and
     * {@link ValidationCriteria} before progressing to the next keystore.
     * 
     * @param searchCriteria
     * @param validationCriteria The criteria to be used to find the first certificate that satisfies the
     * validation status. {@code null} indicates all statuses will be accepted.
     * @param validationListener The listener to use with the {@link ValidationCriteria}. {@code null} indicates
     * no listener will be used.
     * @return The first private credential that matches {@link SearchCriteria} and, if present, 
     * the {@link ValidationCriteria}, or {@code null} if none is found.
     * @throws GeneralSecurityException 
     */
	public X500PrivateCredential getPrivateCredential(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener) throws GeneralSecurityException {
			X500PrivateCredential privateCredential = null;
			X509Certificate privateCertificate = null;
	
			for (KeyStoreWrapper keyStore : keyStores) {
				privateCredential = keyStore.getPrivateCredential(searchCriteria);
				if (privateCredential == null) {
					continue;
				}
				privateCertificate = privateCredential.getCertificate();
				// Only the single credential each key store returns is validated. If it fails,
				// that store's other matches are not tried and the search moves to the next store.
				if (validationCriteria != null && ! validationCriteria.isValidationSatisfied(validateCertificate(privateCertificate), 
								privateCertificate, validationListener)) {
					// Cleared so that a credential which failed validation is not returned when
					// the loop runs out of stores.
					privateCredential = null;
					continue;
				}
				break;				
			}
			return privateCredential;		
	}
	
	/**
	 * Find the signing credential by subject common name so long as the certificate satisfies the
	 * validation criteria.
	 * 
	 * @param subjectCommonName
	 * @param valCriteria
	 * @return The first signing credential with a subject common name that starts with the given word.
	 * @throws GeneralSecurityException
	 */
    public X500PrivateCredential getSigningCredential(String subjectCommonName, ValidationCriteria valCriteria) throws GeneralSecurityException {
    	SearchCriteria searchCriteria = new SearchCriteria();
    	// The common name is matched as a prefix, and the key usage must allow digital signatures.
    	searchCriteria.setSubjectCommonName(subjectCommonName, SearchModifier.StartsWith);
    	searchCriteria.setKeyUsage(KeyUsage.DigitalSignature.getBitSetTemplate());
    	return getPrivateCredential(searchCriteria, valCriteria);
    }
    
	/**
	 * This method carries out a search for all matching private credentials. However,
	 * this method will not carry out any certificate validation. Like
	 * {@code findPrivateCredentials(searchCriteria, ValidationCriteria.noValidation())}
	 * call.
	 * 
	 * @param searchCriteria
	 * @return The list of matching private credentials.
	 * @throws GeneralSecurityException 
	 */
	public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria) throws GeneralSecurityException {
		return findPrivateCredentials(searchCriteria, ValidationCriteria.noValidation());
	}

	
	/**
	 * This method carries out a search for all matching private credentials with an attached
	 * validation check. This method calls {@link #findPrivateCredentials(SearchCriteria, ValidationCriteria, ValidationListener)}
	 * with a {@code null} listener (i.e. no listener).
	 * 
	 * @param searchCriteria
	 * @param validationCriteria
	 * @return The list of matching private credentials.
	 * @throws GeneralSecurityException 
	 */
	public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria, ValidationCriteria validationCriteria) throws GeneralSecurityException {
		return findPrivateCredentials(searchCriteria, validationCriteria, null);
	}
	
	/**
	 * This method carries out a search for all matching private credentials with an attached
	 * validation check and a listener passed to the validation criteria.
	 * 
	 * @param searchCriteria
	 * @param validationCriteria
	 * @param validationListener
	 * @return The list of matching private credentials.
	 * @throws GeneralSecurityException 
	 */
	public Collection<X500PrivateCredential> findPrivateCredentials(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener) throws GeneralSecurityException {
		Collection<X500PrivateCredential> privateCredentials = new ArrayList<X500PrivateCredential>();
		X509Certificate privateCertificate = null;
		
		for (KeyStoreWrapper keyStore : keyStores) {
			for (X500PrivateCredential privateCredential : keyStore.findPrivateCredentials(searchCriteria)) {
				privateCertificate = privateCredential.getCertificate();
				// Unlike getPrivateCredential, every match in every store is validated on its own.
				// Results keep key store order, then each store's own order.
				if (validationCriteria == null || 
					validationCriteria.isValidationSatisfied(validateCertificate(privateCertificate), 
							privateCertificate, validationListener)) {
					privateCredentials.add(privateCredential);
				}
			}
		}
		return privateCredentials;
	}

	/**
	 * Finds a certificate with a matching subject common name that
	 * <ol>
	 * <li>satisfies the validation criteria</li>
	 * <li>has key usage key encipherment</li>
	 * </ol>
	 * The FIRST matching certificate will be returned.
	 * 
	 * @param valCriteria
	 * @return An encryption certificate, or {@code null} if none is found.
	 * @throws GeneralSecurityException
	 */
	public X509Certificate getEncryptingCertificate(String subjectCommonName, SearchModifier modifier, ValidationCriteria valCriteria, ValidationListener listener) throws GeneralSecurityException {
    	SearchCriteria searchCriteria = new SearchCriteria();
    	searchCriteria.setKeyUsage(KeyUsage.KeyEncipherment.getBitSetTemplate());
    	searchCriteria.setSubjectCommonName(subjectCommonName, modifier);
    	return getCertificate(searchCriteria, valCriteria, listener);
	}

    /**
     * This method carries out the search and returns the first certificate that is found with that matches the
     * given certificate properties and passes validation. This method wraps a call to 
     * {@code getCertificate(searchCriteria, ValidationCriteria.doValidation())}
     * 
     * @param searchCriteria Use the methods in {@link SearchCriteria} to build the certificate properties to search for.
     * @return {@code null} if no match was found or the first certificate
     * @throws GeneralSecurityException
     */
	public X509Certificate getCertificate(SearchCriteria searchCriteria) throws GeneralSecurityException {
		// Certificate lookups validate by default, unlike the private credential lookups.
		return getCertificate(searchCriteria, ValidationCriteria.doValidation());
	}

	/**
	 * This method carries out the search and returns the first certificate that is found with that matches the
	 * given certificate properties, as well as matched the {@link ValidationCriteria}. This method wraps a call to 
	 * {@code getCertificate(searchCriteria, validationCriteria, null)}
	 * 
	 * @param searchCriteria
	 * @param validationCriteria
	 * @return {@code null} if no match was found or the first certificate
	 * @throws GeneralSecurityException
	 */
	public X509Certificate getCertificate(SearchCriteria searchCriteria, ValidationCriteria validationCriteria) throws GeneralSecurityException {
		return getCertificate(searchCriteria, validationCriteria, null);
	}
	/**
	 * This method carries out the search and returns the first certificate that is found with that matches the
	 * given certificate properties, as well as matched the {@link ValidationCriteria}. The key stores are
	 * searched first, then any certificate stores.
	 * 
	 * @param searchCriteria
	 * @param validationCriteria The criteria to be used to find the first certificate that satisfies the
	 * validation status. {@code null} indicates all statuses will be accepted.
	 * @param validationListener The listener to use with the {@link ValidationCriteria}. {@code null} indicates
	 * no listener will be used.
	 * @return {@code null} if no match was found or the first certificate
	 * @throws GeneralSecurityException
	 */
	public X509Certificate getCertificate(
			SearchCriteria searchCriteria, 
			ValidationCriteria validationCriteria, 
			ValidationListener validationListener) throws GeneralSecurityException {
		X509Certificate cert = null;
		
		for (KeyStoreWrapper keyStore : keyStores) {
			cert = keyStore.getCertificate(searchCriteria);
			if(cert == null) {
				continue;
			}
			// A certificate that fails validation is dropped and the next key store is tried. The
			// certificate stores are consulted only when no key store yields an accepted
			// certificate.
			if (validationCriteria != null && ! 
					validationCriteria.isValidationSatisfied(validateCertificate(cert), cert, validationListener)) {
				cert = null;
			} else {
				break;
			}
		}

		if (cert == null && certStores != null) {
			for (CertStore store : certStores) {
				try {
					Collection<X509Certificate> certs = (Collection<X509Certificate>)store.getCertificates(searchCriteria);
					if (! certs.isEmpty()) {
						if (validationCriteria == null) {
							// With no validation criteria, the first certificate in the
							// collection's iteration order is taken.
							cert = certs.toArray(new X509Certificate[0])[0];
							break;
						} else {
							for (X509Certificate checkCert : certs) {
								if (validationCriteria.isValidationSatisfied(
										validateCertificate(checkCert), checkCert, validationListener)) {
									cert = checkCert;
									// This break leaves only the inner loop; the check below ends
									// the outer one.
									break;
								}
							}
						}
					}
				} catch (CertStoreException cse) {
					// A failing store is logged and skipped, and the search continues with the
					// next store.
					LOG.warn("Error in Certificate Store: " + store.getType() + ": " + cse);
				}
				
				// Need to check for certificate being found from outer loop
				if (cert != null) {
					break;
				}
			}
		}
		
		return cert;
	}

    /**
     * This method carries out a search for all matching certificates.
     * 
     * @param searchCriteria
     * @return The list of matching certificates.
     * @throws GeneralSecurityException 
     */
	public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria) throws GeneralSecurityException {
		// Validates by default, like getCertificate.
		return findCertificates(searchCriteria, ValidationCriteria.doValidation());
	}
	
	public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria, ValidationCriteria validationCriteria) throws GeneralSecurityException {
		return findCertificates(searchCriteria, validationCriteria, null);
	}

	/**
	 * Finds all of the certificates in the key stores, as well
	 * as any certificate stores, that match the search criteria and
	 * satisfy the validation criteria. ALL 
	 * MATCHING certificates will be returned.
	 * 
	 * @param searchCriteria
	 * @param validationCriteria
	 * @param validationListener
	 * @return The list of matching certificates.
	 * @throws GeneralSecurityException
	 */
	public Collection<X509Certificate> findCertificates(SearchCriteria searchCriteria, ValidationCriteria validationCriteria, ValidationListener validationListener) throws GeneralSecurityException {
		Collection<X509Certificate> certificates = new ArrayList<X509Certificate>();

		for (KeyStoreWrapper keyStore : keyStores) {
			for (X509Certificate cert : keyStore.findCertificates(searchCriteria)) {
				if (validationCriteria != null && !
						validationCriteria.isValidationSatisfied(validateCertificate(cert), cert, validationListener)) {
					continue;
				} else {
					certificates.add(cert);
				}				
			}
		}
		if (certStores != null) {
			for (CertStore store : certStores) {
				try {
					Collection<X509Certificate> certs = (Collection<X509Certificate>)store.getCertificates(searchCriteria);
					if (! certs.isEmpty()) {
						if (validationCriteria == null) {
							certificates.addAll(certs);
						} else {
							for (X509Certificate checkCert : certs) {
								if (validationCriteria.isValidationSatisfied(
										validateCertificate(checkCert), checkCert, validationListener)) {
									certificates.add(checkCert);
								}
							}
						}
					}
				} catch (CertStoreException cse) {
					// A failing store is logged and skipped. Certificates already collected
					// are kept.
					LOG.warn("Error in Certificate Store: " + store.getType() + ": " + cse);
				}
			}
		}
		return certificates;
	}
	

	/**
	 * Will try and build a chain of certificates from the trust anchors and any additional Certificate Stores
	 * below the certificate in the chain. The certificate policies given at construction, if any, are required.
	 * 
	 * @param cert
	 * @return The certificate path from the leaf to the trust anchor certificate
	 * @throws GeneralSecurityException Will be thrown if the certificate chain cannot be built.
	 */
	public CertPath buildCertPath(X509Certificate cert) throws GeneralSecurityException {
		// Using default certificate stores specified at construction, which may be null
		return buildCertPath(cert, certStores != null ? certStores : Collections.<CertStore>emptyList());
	}

	/**
	 * Will try and build a chain of certificates from the trust anchors and any additional Certificate Stores
	 * below the certificate in the chain. The certificate policies given at construction, if any, are required.
	 * 
	 * @param cert
	 * @param certStores Additional certificate stores to use for chain verification.
	 * @return The certificate path from the leaf to the trust anchor certificate
	 * @see #buildCertPath(X509Certificate)
	 */
	public CertPath buildCertPath(X509Certificate cert, List<CertStore> certStores) throws GeneralSecurityException {
	    CertPathBuilder pathBuilder = CertPathBuilder.getInstance(CertPathBuilder.getDefaultType());
	    X509CertSelector certSelector = new X509CertSelector();
	    certSelector.setCertificate(cert);
	
	    try {
	    	if (certificatePolicies != null) {
	    		// setPolicy throws IOException for a malformed OID, and it is rewrapped so callers
	    		// see only GeneralSecurityException. With policies set, the leaf must carry at
	    		// least one of these OIDs for a path to be built.
	    		certSelector.setPolicy(certificatePolicies);
	    	}
	    } catch (IOException ioe) {
	    	throw new GeneralSecurityException(ioe);
	    }
	    
	    // The selector pins the leaf, so the builder only looks for issuers between it and a trust
	    // anchor, taking intermediates from the given stores.
	    PKIXParameters params = new PKIXBuilderParameters(trustAnchors, certSelector);
	    for (CertStore store : certStores) {
		    params.addCertStore(store);
	    }
	
		// Revocation is checked separately when the path is validated.
		params.setRevocationEnabled(false);
        
	    CertPathBuilderResult path = null;
	    try {
	    	path = pathBuilder.build(params);
	    } catch (CertPathBuilderException e) {
	    	// The new message is what validateCertificate reports. The builder's own reason
	    	// survives only as the cause.
	    	throw new CertPathBuilderException("Could not build certificate chain: ", e);
	    }
	
	    LOG.trace("Build passed, CertPath: " + path);
	    
	    // Per PKIX, the path runs from the leaf up to, but not including, the trust anchor
	    // certificate.
	    return path.getCertPath();
	}

	/**
	 * Tests whether the certificate's {@link KeyUsage} supports digital signatures. If it does carry out full
	 * certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * Uses the certificate policies given at construction.
	 * 
	 * @param certificate
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateSigningCertificate(X509Certificate certificate) {
		return validateSigningCertificate(Collections.singletonList(certificate));
	}
	
	/**
	 * Tests whether the certificate's {@link KeyUsage} supports digital signatures. If it does carry out full
	 * certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * Uses the certificate policies given at construction.
	 * 
	 * @param certChain The certificate chain with signing certficate at index 0
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateSigningCertificate(List<X509Certificate> certChain) {
		X509Certificate certificate = certChain.get(0);
    	
    	// The key usage test comes first, so a certificate with the wrong usage is rejected as
    	// Invalid without path building or revocation checking.
    	if (! CertificateUtils.isKeyUsageSupported(certificate, KeyUsage.DigitalSignature)) {
    		return new ValidationResult(ValidationStatus.Invalid, "Certificate's key usage does not support digital signatures.");   		
    	}
    	
    	return validateCertificate(certChain);
	}

	/**
	 * Tests whether the certificate's {@link KeyUsage} supports key encipherment. If it does carry out full
	 * certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * Uses the certificate policies given at construction.
	 * 
	 * @param certificate
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateEncryptingCertificate(X509Certificate certificate) {
		return validateEncryptingCertificate(Collections.singletonList(certificate));
	}

	/**
	 * Tests whether the certificate's {@link KeyUsage} supports key encipherment. If it does carry out full
	 * certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * Uses the certificate policies given at construction.
	 * 
	 * @param certChain
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateEncryptingCertificate(List<X509Certificate> certChain) {
		X509Certificate certificate = certChain.get(0);
    	
    	// The key usage test comes first, so a certificate that cannot encipher keys is rejected
    	// as Invalid without path building or revocation checking.
    	if (! CertificateUtils.isKeyUsageSupported(certificate, KeyUsage.KeyEncipherment)) {
    		return new ValidationResult(ValidationStatus.Invalid, "Certificate's key usage does not support key encipherment.");   		
    	}
    	
    	return validateCertificate(certChain);
	}

	/**
	 * Carry out full certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * This will use any certificate policies given at construction.
	 * 
	 * @param certificate
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateCertificate(X509Certificate certificate) {
		return validateCertificate(Collections.singletonList(certificate));
	}
	
	/**
	 * Carry out full certification chain validation using any set revocation checking ({@link CertPathValidator}).
	 * This will use any certificate policies given at construction.
	 * 
	 * @param certChain The certificate chain with signing certficate at index 0
	 * @return A {@link ValidationResult} object that contains a more detailed description of any validation failure
	 * such as a {@link CertPathValidatorException}.
	 */
	public ValidationResult validateCertificate(final List<X509Certificate> certChain) {
		// Element 0 is the leaf; an empty list throws IndexOutOfBoundsException here.
		X509Certificate cert = certChain.get(0);
		CertPath certPath;
		List<CertStore> extendedCertStores;
        Principal certSubject = cert.getSubjectDN();

		try {
			// Store, build and validation failures all become Invalid results rather than
			// exceptions. Only a CertPathValidatorException can be reported as Unknown.
			extendedCertStores = calculateExtendedCertStores(certChain);
		} catch (GeneralSecurityException e) {
	    	String  errorString = e.getMessage() + " for certificate " + certSubject + ".";
	    	LOG.error(errorString);
	    	return new ValidationResult(ValidationStatus.Invalid, errorString);
		}
		
		try {
			certPath = buildCertPath(cert, extendedCertStores);
    	} catch (GeneralSecurityException e) {
        	String  errorString = e.getMessage() + " for certificate " + certSubject + ".";
	    	LOG.error(errorString);
	    	return new ValidationResult(ValidationStatus.Invalid, errorString);
		}
		
    	try {
    		validateCertPath(certPath, extendedCertStores);
    	} catch (CertPathValidatorException cpve) {
    		ValidationStatus status = determineCertificateStatus(cpve);
    		String errorTextPrefix; 
    		if (status == ValidationStatus.Unknown) {
    			errorTextPrefix = "Error occurred carrying out revocation checking";
    		} else {
    			errorTextPrefix = "Validation error";
    		}
    		// getIndex is the position of the failing certificate in the path, or -1 when the
    		// validator set none.
    		String errorString = errorTextPrefix + ": " + cpve.getMessage() + " at index " + cpve.getIndex() +
    								" for certificate " + certSubject + ".";
    		LOG.warn(errorString);
    		return new ValidationResult(status, errorString);
    	} catch (GeneralSecurityException e) {
        	String  errorString = e.getMessage() + " for certificate " + certSubject + ".";
	    	LOG.error(errorString);
	    	return new ValidationResult(ValidationStatus.Invalid, errorString);					
		}
    	
    	return new ValidationResult(ValidationStatus.Valid);
	}

	/*
	 * Adds the configured certificate stores and a store holding the rest of the chain
	 * (everything after the leaf certificate).
	 */
	private List<CertStore> calculateExtendedCertStores(final List<X509Certificate> certChain) throws GeneralSecurityException {
		List<X509Certificate> extraCerts = new ArrayList<X509Certificate>(certChain);
		// Index 0 is the leaf, and only the certificates after it go into the collection store.
		// The list is copied first because the one-certificate overloads pass an immutable
		// singleton list, where remove would throw.
		extraCerts.remove(0);
		
		List<CertStore> extendedCertStores = new ArrayList<CertStore>();
		if (certStores != null) {
			extendedCertStores.addAll(certStores);
		}
		CertStore chainCertStore = CertStore.getInstance("Collection", 
				new CollectionCertStoreParameters(extraCerts));
		// The chain store is added even when it is empty. A one-certificate chain therefore still
		// gives a non-empty store list, with the configured stores ahead of this one.
		extendedCertStores.add(chainCertStore);

		return extendedCertStores;
	}
	
	/**
	 * Helper method does the actual Certificate Path validation
	 */
	private void validateCertPath(CertPath path, List<CertStore> extendedCertStores) throws CertPathValidatorException, GeneralSecurityException {
		// No policy set is given here; certificate policies limit only path building.
		PKIXParameters params = new PKIXParameters(trustAnchors);
        // Revocation uses the provider's default PKIX checking, which Security properties such as
        // ocsp.enable control. The same extended stores used for building are offered to the
        // validator.
        params.setRevocationEnabled(true);
		for (CertStore store : extendedCertStores) {
			params.addCertStore(store);
		}

        CertPathValidator validator = CertPathValidator.getInstance(CertPathValidator.getDefaultType());

        // Failure is signalled only by exception; the result is just logged.
        CertPathValidatorResult result = validator.validate(path, params);

        LOG.trace("Validation Result: " + result);
	}
	
	/**
	 * Change the properties file from the deployed to the specified properties file.
	 * Will produce a warning if properties could not be loaded and return false.
	 * 
	 * @param propertiesFile The new properties file to load
	 * @return {@code true} if the properties file was loaded
	 */
	public static boolean loadProperties(String propertiesFile) {
		boolean success = false;
        String nameSpace = EHealthPKI.class.getName();
		
		// Locking on the class makes reloads replace the static fields one caller at a time.
		synchronized (EHealthPKI.class) {
			try {
		        // The properties object is replaced before the load is tried, so a failed load
		        // leaves it empty. Maps and sets from an earlier successful load are kept, because
		        // they are rebuilt only on success.
		        properties = new Properties();
		                
		        File pFile = new File(propertiesFile);
		        InputStream inStream;
		        if (pFile.exists()) {
		        	inStream =  new FileInputStream(pFile);
		        } else {
		        	// When no file exists at that path, the name is looked up on the classpath. A
		        	// relative name resolves against this class's package. A missing resource
		        	// gives null, which leaves success false.
		        	inStream = EHealthPKI.class.getResourceAsStream(propertiesFile);
		        }
		        if (inStream != null) {
		        	try {
		        		properties.load(inStream);
		        	} finally {
		        		inStream.close();
		        	}
		        	success = true;
		        }
	        } catch (IOException ioe) {
	        	LOG.warn("Could not open properties file " + propertiesFile + ": " + ioe.getMessage());
	        }
	        
	        if (success) {
	        	ldapHostMap = new HashMap<String, String>();
	        	putTrimmedProperty(ldapHostMap, "MCA_TEST", nameSpace);
	        	putTrimmedProperty(ldapHostMap, "MCA_PROD", nameSpace);
	        	
	    		defaultCertificatePolicies = loadPropertyList(nameSpace + ".defaultCertificatePolicies");
	        	if (defaultCertificatePolicies.size() == 0) {
	        		LOG.warn("No " + nameSpace + ".defaultCertificatePolicies in the properties file " + propertiesFile);
	        	}

	        	statusUnknownMessages = loadPropertyList(nameSpace + ".unknownStatusMessages");
	        	if (statusUnknownMessages.size() == 0) {
	        		LOG.warn("Could not find " + nameSpace + ".unknownStatusMessages in the properties file " + propertiesFile);
	        	}
	        	
	        	try {
					// The setters are passed as reflected static methods so that one loop serves
					// both System and Security properties. The static initialiser applies them at
					// class load, before any constructor reads Security properties such as
					// ocsp.enable.
					loadSystemProperties(System.class.getMethod("setProperty", String.class, String.class), nameSpace + ".addSystemProperties");
					loadSystemProperties(Security.class.getMethod("setProperty", String.class, String.class), nameSpace + ".addSecurityProperties");
				} catch (NoSuchMethodException nsme) {
					LOG.warn("Could not find method name", nsme);
				}
	        }
		}

		return success;
	}
	
	/**
	 * Get a list of the certificate policy OIDs.
	 * 
	 * @return The set of certificate policy OIDs
	 */
	public static Set<String> getDefaultCertificatePolicies() {
		// Null until a properties load has succeeded. After that it is the field itself, possibly
		// empty.
		return defaultCertificatePolicies;
	}
	
	/**
	 * Get the subject key identifier from a certificate. 
	 * 
	 * @param certificate
	 * @return The extension value's octet string or null if the certificate does not contain an extension value.
	 */
	public static byte[] getSubjectKeyIdentifier(X509Certificate certificate) {
		if(certificate == null) {
			return null;
		}
		byte[] skiValue = certificate.getExtensionValue(SKI_EXTENSION);
		if(skiValue != null) {
			// getExtensionValue returns the DER OCTET STRING that wraps the extension's own OCTET
			// STRING, so four header bytes are dropped: tag and length of the outer one, then tag
			// and length of the inner one. A 20-byte key identifier arrives as 24 bytes and comes
			// back as 20. This holds only while both lengths fit the one-byte short form.
			skiValue = Arrays.copyOfRange(skiValue, 4, skiValue.length);
		}
		return skiValue;
	}

	/*
	 * Compares messages against a set of known messages, and treats an IOException cause as
	 * <code>ValidationStatus.Unknown</code>. Anything else gives <code>ValidationStatus.Invalid</code>.
	 */
	private ValidationStatus determineCertificateStatus(CertPathValidatorException e) {
		ValidationStatus status = ValidationStatus.Invalid;
		
		// Matching is by substring, so a configured entry only has to appear somewhere in the
		// validator's message. With no entries loaded, nothing matches.
		if (isUnknownStatusMessage(e.getMessage())) {
			status = ValidationStatus.Unknown;
			LOG.trace("Matched \"" + e.getMessage() + "\" as an unknown certificate status.");
		}
		
		Throwable cause = e.getCause();
		// An IOException cause makes the status Unknown even when no configured message matched.
		// Invalid stands only when neither check applies.
		if (cause instanceof IOException) {
			status = ValidationStatus.Unknown;
			LOG.trace("Matched exception \"" + cause.getClass() + "\" as an unknown certificate status.");
		}
		
		return status;
	}
	
	private boolean isUnknownStatusMessage(String message) {
		for (String unknownMessage : statusUnknownMessages) {
			if (message.contains(unknownMessage)) {
				return true;
			}
		}
		return false;
	}
	
	private X509Certificate findOCSPSigningCertificate() throws IOException, GeneralSecurityException {
		X509Certificate OCSPCert = null;
		X509CertSelector selector = new X509CertSelector();
		// Matches certificates whose extended key usage includes OCSP signing.
		selector.setExtendedKeyUsage(Collections.singleton(ExtendedKeyUsage.OcspSigning.getOid()));
		for (KeyStoreWrapper keyStore : keyStores) {
			if ((OCSPCert = keyStore.getCertificate(selector)) != null) {
				break;
			}
		}	
		return OCSPCert;
	}
	
	private static void loadSystemProperties(Method setSysProperty, String name) {
		for (String sysProperty : loadPropertyList(name)) {
			// Each entry must be exactly "key=value". A value containing '=' splits into more than
			// two parts. "key=" splits into one part, because trailing empty strings are dropped.
			// Both cases are logged and skipped.
			String [] tuple = sysProperty.split("=");
			try {
				if (tuple.length == 2) {
					// The target is null because both setters are static.
					setSysProperty.invoke(null, tuple[0].trim(), tuple[1].trim());
					LOG.trace("Add system property " + tuple[0].trim() + " with value " + tuple[1].trim());
				} else {
					LOG.warn("Badly formatted system property: " + sysProperty);
				}
			} catch (IllegalAccessException iae) {
				LOG.warn("Could not invoke system property setter: ", iae);
			} catch (InvocationTargetException ite) {
				LOG.warn("Could not invoke system property setter: ", ite);
			} catch (IllegalArgumentException iae) {
				LOG.warn("Could not invoke system property setter: ", iae);
			}
		}
	}

	private static Set<String> loadPropertyList(String name) {
		HashSet<String> list = new HashSet<String>();
   		String values = properties.getProperty(name);
   		if (values != null) {
   			// Values are comma separated and trimmed, and duplicates collapse because the result
   			// is a set: "a, b ,a" gives {a, b}.
   			for (String value : values.split(",")) {
   				list.add(value.trim());
   			}
   		}
   		return list;
	}

	private static void putTrimmedProperty(Map<String, String> map, String propertyName, String nameSpace) {
		// The lookup uses the class-name prefix, but the entry is stored under the bare name, so
		// au.gov.garvolia.pki.EHealthPKI.MCA_TEST is kept as MCA_TEST. An absent property adds no
		// entry.
		String property = properties.getProperty(nameSpace + "." + propertyName);
		if (property != null) {
			map.put(propertyName, property.trim());
		}
	}
}
