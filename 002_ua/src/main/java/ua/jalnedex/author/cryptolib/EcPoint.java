package ua.jalnedex.author.cryptolib;

import java.util.Arrays;

/**
 * Point (x, y) of a curve over GF(2^m) in affine coordinates; both coordinates zero stand for the
 * point at infinity.
 */
public class EcPoint
{
	public int[] x;
	public int[] y;

/** Point at infinity. */
	public EcPoint()
	{
		// Own arrays of WORDS words; update copies into them rather than sharing the caller's.
		x=BaseField.getElementZERO();
		y=BaseField.getElementZERO();
	}

/** @param x,y - coordinates (copied). */
	public EcPoint(int[] x,int[] y)
	{
		this();
		update(x,y);
	}

/** @param x,y - coordinates, big-endian bytes. */
	public EcPoint(byte[] x,byte[] y)
	{
		this(BaseField.getElement(x,x.length),BaseField.getElement(y,y.length));
	}

/** @param x,y - coordinates, hex digits. */
	public EcPoint(String x,String y)
	{
		this(BaseField.getElement(x),BaseField.getElement(y));
	}

	public EcPoint newCopy()
	{
		return new EcPoint(x,y);
	}

	public boolean isInfinity()
	{
		int[] zero=BaseField.getElementZERO();
		// All words are compared, so arrays of another length never count as infinity.
		return Arrays.equals(x,zero)&&Arrays.equals(y,zero);
	}

/** Copies the coordinates into this point. */
	public void update(int[] x,int[] y)
	{
		// Copies this.x.length words, so x and y must hold at least WORDS words each.
		System.arraycopy(x,0,this.x,0,this.x.length);
		System.arraycopy(y,0,this.y,0,this.y.length);
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof EcPoint))
			return false;
		EcPoint p=(EcPoint)o;
		return Arrays.equals(x,p.x)&&Arrays.equals(y,p.y);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(x)*31+Arrays.hashCode(y);
	}
}
