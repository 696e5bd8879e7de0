/*
 * Checked exception holding an integer error code in mess, whose decimal text is also the message,
 * e.g. -3 gives "-3"; the Throwable constructor leaves mess at 0.
 */
package ua.minevan.DsLib.Utils;

@SuppressWarnings("serial")
public class DdecException extends Exception
{
	final static int derrInvalidType = -1;
	final static int derrInvalidPathType = -2;
	final static int derrOutOfBounds = -3;
	final static int derrElementTooLong = -4;
	final static int derrInvalidTemplate = -5;
	final static int derrInvalidValue = -6;
	final static int derrNoMoreData = -7;
	final static int derrConstructed = -9;
	int mess;
	public DdecException(int mess)
	{
		super(String.valueOf(mess));
		this.mess = 0;
		this.mess = mess;
	}
	public DdecException(Throwable ex)
	{
		super(ex);
	}
}
