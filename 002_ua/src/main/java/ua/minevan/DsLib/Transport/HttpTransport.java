/*
 * Fetches and posts byte data over HTTP with HttpURLConnection, and can send all JVM HTTP traffic
 * through a proxy using system properties and a default Authenticator. get and post each open a
 * new connection, reject a changed final URL, and gather the whole response body into one array.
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

public class HttpTransport extends UriTransport
{
	/**
	 * Changes JVM-wide system properties, so it affects every later HttpURLConnection; a null or
	 * empty host leaves everything untouched, and a null or empty user sets host and port with no
	 * credentials.
	 */
	public static void setProxy(String pHost, int port, String user, String password) {
		Properties props = System.getProperties();
		if (pHost == null || pHost.isEmpty())
			return;
		props.setProperty("http.proxyHost", pHost);
		props.setProperty("http.proxyPort", Integer.toString(port));
		if (user == null || user.isEmpty())
			return;
		props.setProperty("http.proxyUser", user);
		props.setProperty("http.proxyPassword", password);

		final String userName = user;
		final String userPassword = password;
		// Replaces the JVM-wide default Authenticator, so every later proxy authentication request
		// gets these credentials. A null password throws NullPointerException here.
		Authenticator.setDefault(new Authenticator()
		{
			@Override
			public PasswordAuthentication getPasswordAuthentication() {
				// Only proxy challenges get these credentials; server challenges get null and stay
				// unanswered.
				if (getRequestorType() != Authenticator.RequestorType.PROXY) return null;
				return new PasswordAuthentication(userName, userPassword.toCharArray());
			}
		});
	}

	@Override
	public byte[] get(String pURI, String pUsername, String pPassword) throws IOException
	{
		URL url = new URL(pURI);
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		huc.setDoOutput(true);
		huc.setRequestMethod("GET");
		huc.connect();
		InputStream httpStream = huc.getInputStream();
		// getURL gives the address after any redirects were followed, so a redirected request ends
		// in an IOException instead of returning the redirect target's body.
		if (!url.equals(huc.getURL()))
			throw new IOException("Удаленный сервер возвратил ошибку: (404) Не найден.");
		byte[] respData = new byte[0];
		byte[] buffer;
		int bufSize = 0;
		bufSize = httpStream.read(buffer = new byte[1024]);
		// Each pass reallocates respData to old length plus bytes read, e.g. reads of 1024 then
		// 476 give arrays of 1024 then 1500; the loop stops when read returns -1.
		while (bufSize > 0)
		{
			byte[] newbuf = new byte[respData.length + bufSize];
			System.arraycopy(respData, 0, newbuf, 0, respData.length);
			System.arraycopy(buffer, 0, newbuf, respData.length, bufSize);
			respData = newbuf;
			bufSize = httpStream.read(buffer = new byte[1024]);
		}
		return respData;
	}

	@Override
	public byte[] post(String pURI, byte[] pData, String pRequestProperty, String pContentType) throws IOException
	{
		URL url = new URL(pURI);
		HttpURLConnection huc = (HttpURLConnection) url.openConnection();
		huc.setDoOutput(true);
		huc.setDoInput(true);
		huc.setRequestMethod("POST");
		// The third argument becomes the Content-Type header, and Content-Length comes from pData,
		// so a null pData throws before connecting.
		if (pRequestProperty != null) {
			huc.setRequestProperty("Content-Type", pRequestProperty);
		}
		huc.setRequestProperty("Content-Length", Integer.toString(pData.length));
		huc.connect();
		OutputStream out = huc.getOutputStream();
		out.write(pData);
		out.flush();
		InputStream inFrom = huc.getInputStream();
		if (!url.equals(huc.getURL()))
			throw new IOException("Удаленный сервер возвратил ошибку: (404) Не найден.");
		byte[] respData = new byte[0];
		byte[] buffer;
		int bufSize = 0;
		bufSize = inFrom.read(buffer = new byte[1024]);
		while (bufSize > 0)
		{
			byte[] newbuf = new byte[respData.length + bufSize];
			System.arraycopy(respData, 0, newbuf, 0, respData.length);
			System.arraycopy(buffer, 0, newbuf, respData.length, bufSize);
			respData = newbuf;
			bufSize = inFrom.read(buffer = new byte[1024]);
		}
		return respData;
	}
}
