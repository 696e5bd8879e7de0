package ua.minevan.DsLib;

/** A time-stamp authority answered with a failure status (RFC 3161 PKIStatus). */
public class DsTspException extends DsException
{
	/**
	 * Every status gets code 0x70000005; the status itself appears only in the message.
	 */
	public DsTspException(int status) { super(0x70000005, "TSP status " + status); }
}
