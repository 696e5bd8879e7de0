package ua.minevan.DsLib;

/** An algorithm is unknown, unsupported or failed. */
public class DsAlgorithmException extends DsException
{
	/**
	 * Code 0x70000001, with or without a message.
	 */
	public DsAlgorithmException() { super(0x70000001); }
	public DsAlgorithmException(String message) { super(0x70000001, message); }
	public DsAlgorithmException(String message, Throwable cause) { super(0x70000001, message, cause); }
}
