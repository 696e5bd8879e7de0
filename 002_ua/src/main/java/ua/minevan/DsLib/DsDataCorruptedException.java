package ua.minevan.DsLib;

/** Encoded data is malformed or does not match its checksum. */
public class DsDataCorruptedException extends DsException
{
	/**
	 * Code -9, with or without a message.
	 */
	public DsDataCorruptedException() { super(-9); }
	public DsDataCorruptedException(String message) { super(-9, message); }
}
