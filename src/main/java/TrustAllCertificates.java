/*
 * Acts as a TLS trust manager by asking the platform's default X509 trust manager for every
 * decision. If no such manager can be found, it offers no accepted issuers and rejects every
 * certificate chain. Certificate failures reach the TLS layer as CertificateException even though
 * these overrides declare no checked exceptions.
 */
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllCertificates implements X509TrustManager {
	/**
	 * Looked up once for each instance when it is created; it is null if the lookup failed.
	 */
	private final X509TrustManager platformTrustManager = findPlatformTrustManager();
	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		if (platformTrustManager == null) {
			return new X509Certificate[0];
		}
		return platformTrustManager.getAcceptedIssuers();
	}
	@Override
	public final void checkClientTrusted(X509Certificate[] certs, String authType) {
		try {
			if (platformTrustManager == null) {
				throw new CertificateException("No X509TrustManager available");
			}
			platformTrustManager.checkClientTrusted(certs, authType);
		} catch (CertificateException e) {
			// The generic rethrow lets the checked CertificateException escape a method that
			// declares no throws clause, without wrapping it.
			TrustAllCertificates.<RuntimeException>rethrow(e);
		}
	}
	@Override
	public final void checkServerTrusted(X509Certificate[] certs, String authType) {
		try {
			if (platformTrustManager == null) {
				throw new CertificateException("No X509TrustManager available");
			}
			platformTrustManager.checkServerTrusted(certs, authType);
		} catch (CertificateException e) {
			TrustAllCertificates.<RuntimeException>rethrow(e);
		}
	}
	private static X509TrustManager findPlatformTrustManager() {
		try {
			// Passing a null KeyStore makes the factory use the platform's default trust store;
			// the first X509 manager it offers is used.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					return (X509TrustManager) tm;
				}
			}
		} catch (GeneralSecurityException e) {
		}
		return null;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable t) throws T {
		throw (T) t;
	}
}
