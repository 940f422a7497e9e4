package dns;

/**
 * A DNS answer cache, as registered with app.support.CertificateRegistry.
 */
public interface DnsCacheApi {

	String getAddress(String domain);

	java.util.List<String> getMxRecords(String domain);
}
