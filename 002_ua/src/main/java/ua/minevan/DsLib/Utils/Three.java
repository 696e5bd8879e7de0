package ua.minevan.DsLib.Utils;

/** A triple of values; usable wherever its first two are wanted. */
public class Three<A, B, C> extends Two<A, B> {
	/**
	 * Public and reassignable, like the first two.
	 */
	public C third;

	public Three(A first, B second, C third) {
		super(first, second);
		this.third = third;
	}
}
