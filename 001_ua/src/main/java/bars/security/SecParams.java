/*
 * Holds the key id, bank date and buffer encoding handed to a provider's Init.
 */
package bars.security;

public class SecParams {

	public String KeyId;
	public String Bankdate;
	public String BufferEncoding;

	public SecParams(String keyId, String bankdate, String bufferEncoding) {
		KeyId = keyId;
		Bankdate = bankdate;
		BufferEncoding = bufferEncoding;
	}

}
