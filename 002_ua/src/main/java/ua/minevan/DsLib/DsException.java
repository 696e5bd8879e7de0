package ua.minevan.DsLib;

/**
 * Root of the library's errors: carries a numeric error code (0x70000001 not supported,
 * 0x70000003 PKCS#11 failure, -3 file not found, -9 data corrupted, ...).
 * Unchecked, so that callers handle it where they can act on it.
 */
public class DsException extends RuntimeException
{
	private final int errorCode;

	public DsException(int errorCode)
	{
		this(errorCode, null, null);
	}

	public DsException(int errorCode, String message)
	{
		this(errorCode, message, null);
	}

	public DsException(int errorCode, Throwable cause)
	{
		// The cause's toString becomes the message.
		this(errorCode, cause == null ? null : cause.toString(), cause);
	}

	protected DsException(int errorCode, String message, Throwable cause)
	{
		// Without a message, the code is shown in hex. For example, -9 gives "DsLib error
		// 0xfffffff7".
		super(message == null ? "DsLib error 0x" + Integer.toHexString(errorCode) : message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() { return errorCode; }
}
