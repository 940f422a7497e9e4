package dns;

/**
 * A resolver that LocalDns asks before its hosts file; the first non-null answer is used.
 */
public interface DownstreamResolver {

	/**
	 * @return the IP address to use, or null when this resolver has no answer
	 */
	String resolve();
}
