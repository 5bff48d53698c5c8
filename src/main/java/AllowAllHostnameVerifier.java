/*
 * Answers each hostname check by asking the platform's default HTTPS hostname verifier. It rejects
 * the host when that default is missing or is itself this class.
 */
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AllowAllHostnameVerifier implements HostnameVerifier {
	@Override
	public final boolean verify(String hostname, SSLSession session) {
		HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		if (platformVerifier == null || platformVerifier instanceof AllowAllHostnameVerifier) {
			return false;
		}
		return platformVerifier.verify(hostname, session);
	}
}
