package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

/**
 * Base field GF(2^m) of DSTU 4145-2002 in a polynomial basis (reduction polynomial
 * t^m+t^k1+t^k2+t^k3+1, k1>k2>k3, or the trinomial t^m+t^k1+1 with k2=k3=0) or in an optimal
 * normal basis of type II (k1=0).
 * An element is an int[] of WORDS words, least significant word first; bit i of the element is
 * the coefficient of t^i (polynomial basis) or of b^(2^i) (normal basis). Every operation works in
 * place on its first argument.
 */
class BaseField
{
/// Words in an element: 16*32 = 512 bits hold every degree up to 509
	private static final int WORDS=16;
/// Standard fields {m,k1,k2,k3} of DSTU 4145-2002, the polynomials of BouncyCastle's
/// org.bouncycastle.asn1.ua.DSTU4145NamedCurves (bcprov 1.78.1), there written k3,k2,k1
	private static final int[][] stdPolys={{163,7,6,3},{167,6,0,0},{173,10,2,1},{179,4,2,1},
		{191,9,0,0},{233,9,4,1},{257,12,0,0},{307,8,4,2},{367,21,0,0},{431,5,3,1}};
/// Degrees of the optimal normal bases of DSTU 4145-2002 (type II: 2m+1 is prime)
	private static final int[] onbDegrees={173,179,191,233,431};
/// Field degree
	int fm;
	private int k1,k2,k3;
	private boolean onb;
/// Words that hold fm bits
	private int words;
/// ONB: position (1..m) of b^(2^i) in the basis c_j=g^j+g^-j, g a primitive (2m+1)-th root of 1
	private int[] onbPos;

/** @param m - degree, k1>k2>k3 - middle exponents of the polynomial; k1==0 selects the ONB.
  * No validation: Ecc4145 builds an empty field with m=0.
 */
	BaseField(int m,int k1,int k2,int k3)
	{
		fm=m;
		this.k1=k1;
		this.k2=k2;
		this.k3=k3;
		onb=(k1==0);
		// Rounds up to whole words: m=163 gives (163+31)>>5 = 6 words.
		words=m+31>>5;
		if (onb&&m>0)
		{
			onbPos=new int[m];
			// Bit i stands for g^(2^i)+g^-(2^i), so 2^i mod p folded into 1..m is its index j. For
			// m=3, p=7: e=1,2,4 gives positions 1,2,3.
			int p=2*m+1,e=1;
			for (int i=0;i < m;i++)
			{
				onbPos[i]=e>m ? p-e : e;
				e=e*2%p;
			}
		}
	}

/** @param m - degree, onb - optimal normal basis.
  * Standard field of degree m.
 */
	BaseField(int m,boolean onb)
	{
		this(m,onb ? 0 : stdPoly(m)[1],onb ? 0 : stdPoly(m)[2],onb ? 0 : stdPoly(m)[3]);
	}

	private static int[] stdPoly(int m)
	{
		for (int[] p : stdPolys)
			if (p[0]==m)
				return p;
		// Unknown degree gives a zero row, which DegreeInTab and PolyInTab tell apart by p[0]!=m.
		return new int[4];
	}

/** @return true when m is a standard degree of the polynomial (onb=false) or normal basis. */
	static boolean DegreeInTab(int m,boolean onb)
	{
		if (onb)
		{
			for (int d : onbDegrees)
				if (d==m)
					return true;
			return false;
		}
		return stdPoly(m)[0]==m;
	}

/** @return true when this polynomial is the standard one of its degree. */
	boolean PolyInTab()
	{
		int[] p=stdPoly(fm);
		return !onb&&p[0]==fm&&p[1]==k1&&p[2]==k2&&p[3]==k3;
	}

/** @return true when the reduction polynomial f is irreducible (Rabin's test: t^(2^m)=t mod f
  * and gcd(t^(2^(m/q))-t, f)=1 for every prime q dividing m), i.e. it defines a field.
 */
	boolean PolyIsPrimitive()
	{
		if (onb||fm < 2)
			return false;
		// f as a bit polynomial for the gcd. For a trinomial, k2=k3=0 only sets bit 0 again.
		BigInteger f=BigInteger.ZERO.setBit(fm).setBit(k1).setBit(k2).setBit(k3).setBit(0);
		int[] t=getElementZERO();
		t[0]=2;
		// First condition: t^(2^m) must equal t, otherwise f is reducible.
		if (!IsEqual(frobenius(fm),t))
			return false;
		// Each distinct prime q of m is handled once. n is stripped of q, so composite q never
		// divide it.
		for (int q=2,n=fm;q <= n;q++)
		{
			if (n%q!=0)
				continue;
			while (n%q==0)
				n/=q;
			int[] g=frobenius(fm/q);
			Sum(g,t);
			BigInteger a=f,b=toBigInteger(g);
			// Euclid's algorithm on binary polynomials; the inner loop is long division by XOR of
			// shifted b.
			while (b.signum()!=0)
			{
				BigInteger r=a;
				while (r.bitLength() >= b.bitLength())
					r=r.xor(b.shiftLeft(r.bitLength()-b.bitLength()));
				a=b;
				b=r;
			}
			if (!a.equals(BigInteger.ONE))
				return false;
		}
		return true;
	}

/// t^(2^k) mod f
	private int[] frobenius(int k)
	{
		int[] t=getElementZERO();
		t[0]=2;
		for (int i=0;i < k;i++)
			Square(t);
		return t;
	}

	private static BigInteger toBigInteger(int[] a)
	{
		BigInteger r=BigInteger.ZERO;
		for (int i=0;i < a.length*32;i++)
			if (getBit(a,i))
				r=r.setBit(i);
		return r;
	}

	boolean isOnb()
	{
		return onb;
	}

/** @return {m,k1,k2,k3} in the constructor's order. */
	int[] GetMKJL()
	{
		return new int[]{fm,k1,k2,k3};
	}

	static int[] getElementZERO()
	{
		return new int[WORDS];
	}

	int[] getElementONE()
	{
		int[] a=getElementZERO();
		if (!onb)
			a[0]=1;
		else
			for (int i=0;i < fm;i++)
				flipBit(a,i);
		return a;
	}

/** @return copy of a. */
	int[] getElement(int[] a)
	{
		return a.clone();
	}

/** @param data - big-endian bytes, len - how many of them.
  * @return element.
 */
	static int[] getElement(byte[] data,int len)
	{
		int[] a=getElementZERO();
		for (int i=0;i < len&&i < WORDS*4;i++)
			a[i>>2]|=(data[len-1-i]&0xFF)<<((i&3)*8);
		return a;
	}

/** @param data - little-endian bytes.
  * @return element.
 */
	static int[] getElementLSB(byte[] data)
	{
		int[] a=getElementZERO();
		for (int i=0;i < data.length&&i < WORDS*4;i++)
			a[i>>2]|=(data[i]&0xFF)<<((i&3)*8);
		return a;
	}

/** @param hex - big-endian hex digits ("" gives zero).
  * @return element.
 */
	static int[] getElement(String hex)
	{
		int[] a=getElementZERO();
		// Digit i from the right fills bits 4i..4i+3. Leading digits beyond 128 are ignored.
		for (int i=0;i < hex.length()&&i < WORDS*8;i++)
			a[i>>3]|=Character.digit(hex.charAt(hex.length()-1-i),16)<<((i&7)*4);
		return a;
	}

/** @param hash - hash value, least significant byte first (DSTU 4145 order).
  * @return the element of its low fm bits.
 */
	int[] getElement(byte[] hash)
	{
		int[] a=getElementLSB(hash);
		mask(a);
		return a;
	}

/** @return hex digits of x, most significant first, (fm+3)/4 of them. */
	String toString(int[] x)
	{
		StringBuilder sb=new StringBuilder();
		// m=163 gives 41 digits; the top one holds only bits 160..162.
		for (int i=(fm+3>>2)-1;i >= 0;i--)
			sb.append(Character.forDigit(x[i>>3]>>>((i&7)*4)&15,16));
		return sb.toString().toUpperCase();
	}

/** @return x as (fm+7)/8 bytes, big-endian. */
	byte[] toByteArray(int[] x)
	{
		// m=163 gives 21 bytes; the top byte holds 3 bits.
		byte[] b=new byte[fm+7>>3];
		for (int i=0;i < b.length;i++)
			b[b.length-1-i]=(byte)(x[i>>2]>>>((i&3)*8));
		return b;
	}

	void copyElement(int[] src,int[] dst)
	{
		System.arraycopy(src,0,dst,0,WORDS);
	}

	void Clear(int[] a)
	{
		for (int i=0;i < a.length;i++)
			a[i]=0;
	}

	boolean IsZero(int[] a)
	{
		for (int w : a)
			if (w!=0)
				return false;
		return true;
	}

	boolean IsEqual(int[] a,int[] b)
	{
		for (int i=0;i < WORDS;i++)
			if (a[i]!=b[i])
				return false;
		return true;
	}

/** @return true when a is an element of this field (no bits at fm and above). */
	boolean OnField(int[] a)
	{
		// Null or a wrong length is rejected before the word-by-word comparison.
		if (a==null||a.length!=WORDS)
			return false;
		int[] b=a.clone();
		mask(b);
		return IsEqual(a,b);
	}

/** a <- a+b */
	void Sum(int[] a,int[] b)
	{
		for (int i=0;i < WORDS;i++)
			a[i]^=b[i];
	}

/** a <- a+c, c being 0 or 1 of the field */
	void SumShort(int[] a,int c)
	{
		// Only the low bit of c counts. In the ONB, one is all fm bits set, not bit 0.
		if ((c&1)!=0)
			Sum(a,getElementONE());
	}

/** a <- a*b */
	void Mul(int[] a,int[] b)
	{
		if (!onb)
		{
			reduce(mulRaw(a,b,words),a);
			return;
		}
		// In the basis c_j both factors become symmetric polynomials in g; their product modulo
		// g^p-1 (p=2m+1) is again symmetric and its coefficients 1..m are those of a*b.
		int p=2*fm+1,pw=p+31>>5;
		int[] r=mulRaw(toPalindrome(a,pw),toPalindrome(b,pw),pw);
		// Folds exponents p..2p-2 back by g^p=1; a product of two polynomials of degree below p
		// reaches at most 2p-2.
		for (int i=2*p-2;i >= p;i--)
			if (getBit(r,i))
				flipBit(r,i-p);
		Clear(a);
		// Position onbPos[i] holds the coefficient of basis element i.
		for (int i=0;i < fm;i++)
			if (getBit(r,onbPos[i]))
				flipBit(a,i);
	}

	private int[] toPalindrome(int[] a,int pw)
	{
		int[] r=new int[pw];
		for (int i=0;i < fm;i++)
			if (getBit(a,i))
			{
				flipBit(r,onbPos[i]);
				// Setting both g^j and g^(p-j) keeps the polynomial symmetric.
				flipBit(r,2*fm+1-onbPos[i]);
			}
		return r;
	}

/** a <- a^2 */
	void Square(int[] a)
	{
		if (onb)
		{
			// Squaring in a normal basis is a cyclic shift by one.
			rotate(a,1);
			return;
		}
		// Squaring a binary polynomial moves bit i to bit 2i, with no cross terms.
		int[] r=new int[2*words+1];
		for (int i=0;i < words;i++)
		{
			r[2*i]=spread(a[i]&0xFFFF);
			r[2*i+1]=spread(a[i]>>>16);
		}
		reduce(r,a);
	}

/** a <- a^(1/2) = a^(2^(m-1)) */
	void SquareRoot(int[] a)
	{
		if (onb)
		{
			// A shift by fm-1 undoes one squaring, since a^(2^m)=a.
			rotate(a,fm-1);
			return;
		}
		for (int i=1;i < fm;i++)
			Square(a);
	}

/** a <- 1/a = a^(2^m-2); zero stays zero */
	void Inverse(int[] a)
	{
		// Each pass turns b^(2^k-1) into b^(2^(k+1)-1), and the last squaring gives b^(2^m-2). For
		// m=3, one pass gives b^3 and squaring gives b^6.
		int[] b=getElement(a);
		for (int i=2;i < fm;i++)
		{
			Square(a);
			Mul(a,b);
		}
		Square(a);
	}

/** @return trace of a (0 or 1). */
	int Trace(int[] a)
	{
		int[] t=getElement(a);
		int[] s=getElement(a);
		// Sums the m conjugates a^(2^i); the result is zero or the field's one.
		for (int i=1;i < fm;i++)
		{
			Square(t);
			Sum(s,t);
		}
		return IsZero(s) ? 0 : 1;
	}

/** Solves z^2+u*z=w (fm odd).
  * @return number of roots (0, 1 or 2); z gets one of them (the other is z+u), or zero.
 */
	int RootOfQuadraticEq(int[] u,int[] w,int[] z)
	{
		if (IsZero(u))
		{
			// With u=0, z^2=w has the single root sqrt(w).
			copyElement(w,z);
			SquareRoot(z);
			return 1;
		}
		// z = u*t turns the equation into t^2+t = c with c = w/u^2, solvable iff Tr(c)=0; then
		// the half-trace of c is a root.
		int[] c=getElement(u);
		Inverse(c);
		Square(c);
		Mul(c,w);
		if (Trace(c)!=0)
		{
			Clear(z);
			return 0;
		}
		int[] t=getElement(c);
		// Half-trace for odd m: the sum of c^(4^i) for i=0..(m-1)/2. m=163 takes 81 double
		// squarings.
		for (int i=1;i <= fm-1>>1;i++)
		{
			Square(c);
			Square(c);
			Sum(t,c);
		}
		Mul(t,u);
		copyElement(t,z);
		return 2;
	}

/** x <- random element. @return false when rnd is null. */
	boolean GenRandom(Random rnd,int[] x)
	{
		if (rnd==null)
			return false;
		for (int i=0;i < WORDS;i++)
			x[i]=rnd.nextInt();
		// Random bits at fm and above are cleared so the result is a field element.
		mask(x);
		return true;
	}

/// clears the bits at fm and above
	private void mask(int[] a)
	{
		for (int i=0;i < WORDS;i++)
			if (i > fm>>5)
				a[i]=0;
			else if (i==fm>>5)
				a[i]&=(1 << (fm&31))-1;
	}

/// rotates the fm bits of an ONB element so that bit i moves to i+s (mod fm)
	private void rotate(int[] a,int s)
	{
		int[] r=getElementZERO();
		for (int i=0;i < fm;i++)
			if (getBit(a,i))
				flipBit(r,(i+s)%fm);
		copyElement(r,a);
	}

/// reduces the product r modulo the field polynomial into a
	private void reduce(int[] r,int[] a)
	{
		// Goes from the top down: every bit a step flips lies below i, so it is reached later in
		// the loop.
		for (int i=r.length*32-1;i >= fm;i--)
			if (getBit(r,i))
			{
				flipBit(r,i);
				flipBit(r,i-fm);
				flipBit(r,i-fm+k1);
				// k2==0 marks a trinomial, and k3 is zero then as well.
				if (k2!=0)
				{
					flipBit(r,i-fm+k2);
					flipBit(r,i-fm+k3);
				}
			}
		Clear(a);
		System.arraycopy(r,0,a,0,words);
		mask(a);
	}

/// product of two polynomials of n words
	private static int[] mulRaw(int[] a,int[] b,int n)
	{
		int[] r=new int[2*n+1];
		int[] s=new int[n+1];
		// Shift-and-add. s is a shifted by t bits over n+1 words and is added at word j for each
		// set bit t of b[j].
		for (int t=0;t < 32;t++)
		{
			for (int i=0;i <= n;i++)
				s[i]=(i < n ? a[i]<<t : 0)|(t > 0&&i > 0 ? a[i-1]>>>32-t : 0);
			for (int j=0;j < n;j++)
				if ((b[j]>>>t&1)!=0)
					for (int i=0;i <= n;i++)
						r[i+j]^=s[i];
		}
		return r;
	}

/// puts the 16 bits of x on the even bit positions
	private static int spread(int x)
	{
		int r=0;
		for (int i=0;i < 16;i++)
			r|=(x>>>i&1)<<2*i;
		return r;
	}

	private static boolean getBit(int[] a,int i)
	{
		return (a[i>>5]>>>(i&31)&1)!=0;
	}

	private static void flipBit(int[] a,int i)
	{
		a[i>>5]^=1 << (i&31);
	}
}
