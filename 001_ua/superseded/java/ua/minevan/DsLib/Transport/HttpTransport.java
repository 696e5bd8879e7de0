/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns each response body as a
 * byte array, with optional process-wide proxy settings. setProxy writes JVM system properties and
 * installs the default Authenticator, so it affects every later connection and must run before
 * requests that need the proxy. get and post each open a new connection, read the stream to its
 * end, and throw IOException when the connection ended at a different URL.
 */
package ua.minevan.DsLib.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Properties;

public class HttpTransport extends UriTransport {
	public static void setProxy(String proxyAddress, int proxyPort, final String userName, final String userPassword) {
		Properties systemProperties = System.getProperties();
		// A null or empty host returns before anything is set, so credentials are never stored
		// without a proxy host.
		if ((proxyAddress == null) || proxyAddress.isEmpty()) return;
		systemProperties.setProperty("http.proxyHost", proxyAddress);
		systemProperties.setProperty("http.proxyPort", Integer.toString(proxyPort));
		if ((userName == null) || userName.isEmpty()) return;
		systemProperties.setProperty("http.proxyUser", userName);
		systemProperties.setProperty("http.proxyPassword", userPassword);
		// Replaces the process-wide default Authenticator, which answers proxy authentication
		// requests with these credentials.
		Authenticator.setDefault(new Authenticator() {
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				// Only proxy challenges get these credentials; server challenges receive null.
				if (getRequestorType() != Authenticator.RequestorType.PROXY) return null;
				return (new PasswordAuthentication(userName, userPassword.toCharArray()));
			}
		});
	}

	@Override
	public byte[] get(String uri, String acceptedContent, String expectedContent) throws IOException {
		URL url = new URL(uri);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("GET");
		con.connect();
		InputStream inputStream = con.getInputStream();
		// a redirect to another URL is reported as "not found"
		if (!url.equals(con.getURL())) throw new IOException("Удаленный сервер возвратил ошибку: (404) Не найден.");
		byte[] response = new byte[0];
		// Each read of up to 1024 bytes is appended by copying into a new array, e.g. reads of
		// 1024 then 300 bytes grow it to 1024 then 1324; the loop stops at end of stream.
		while (true) {
			byte[] newData = new byte[1024];
			int r = inputStream.read(newData);
			if (r <= 0)
				break;
			byte[] tmp = new byte[response.length + r];
			System.arraycopy(response, 0, tmp, 0, response.length);
			System.arraycopy(newData, 0, tmp, response.length, r);
			response = tmp;
		}
		return response;
	}

	@Override
	public byte[] post(String uri, byte[] data, String contentType, String expectedContent) throws IOException {
		URL url = new URL(uri);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setRequestMethod("POST");
		if (contentType != null)
			con.setRequestProperty("Content-Type", contentType);
		// The length comes from data, so data must not be null.
		con.setRequestProperty("Content-Length", Integer.toString(data.length));
		con.connect();
		OutputStream wr = con.getOutputStream();
		wr.write(data);
		wr.flush();
		InputStream inputStream = con.getInputStream();
		// a redirect to another URL is reported as "not found"
		if (!url.equals(con.getURL())) throw new IOException("Удаленный сервер возвратил ошибку: (404) Не найден.");
		byte[] response = new byte[0];
		// Same accumulation as in get.
		while (true) {
			byte[] newData = new byte[1024];
			int r = inputStream.read(newData);
			if (r <= 0)
				break;
			byte[] tmp = new byte[response.length + r];
			System.arraycopy(response, 0, tmp, 0, response.length);
			System.arraycopy(newData, 0, tmp, response.length, r);
			response = tmp;
		}
		return response;
	}
}
