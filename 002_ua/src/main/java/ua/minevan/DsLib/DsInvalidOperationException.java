package ua.minevan.DsLib;

/** The operation is not allowed in the object's current state. */
public class DsInvalidOperationException extends DsException
{
	/**
	 * Code 0x70000004, with or without a message.
	 */
	public DsInvalidOperationException() { super(0x70000004); }
	public DsInvalidOperationException(String message) { super(0x70000004, message); }
}
