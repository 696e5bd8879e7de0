package ua.minevan.DsLib.Utils;

/** A pair of values. */
public class Two<A, B> {
	/**
	 * Both fields are public and can be reassigned.
	 */
	public A first;
	public B second;

	public Two(A first, B second) {
		this.first = first;
		this.second = second;
	}
}
