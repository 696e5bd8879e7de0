/*
 * Default transport whose get and post return null; HttpTransport overrides both for HTTP.
 */
package ua.minevan.DsLib.Transport;

import java.io.IOException;

public class UriTransport {
	public byte[] get(String uri, String acceptedContent, String expectedContent) throws IOException {
		return null;
	}

	public byte[] post(String uri, byte[] data, String contentType, String expectedContent) throws IOException {
		return null;
	}
}
