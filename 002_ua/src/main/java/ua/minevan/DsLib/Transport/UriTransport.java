/*
 * Base transport whose get and post both return null; HttpTransport overrides both to make real
 * HTTP requests.
 */
package ua.minevan.DsLib.Transport;

import java.io.IOException;

public class UriTransport
{
	public byte[] get(String pURI, String pUsername, String pPassword) throws IOException
	{
		return null;
	}

	public byte[] post(String pURI, byte[] pData, String pContentType, String pPassword) throws IOException
	{
		return null;
	}
}
