package ua.minevan.DsLib;

/** A parameter passed to the library is invalid. */
public class DsInvalidParamException extends DsException
{
	/**
	 * Code 0x70000002, with or without a message.
	 */
	public DsInvalidParamException() { super(0x70000002); }
	public DsInvalidParamException(String message, Throwable cause) { super(0x70000002, message, cause); }
}
