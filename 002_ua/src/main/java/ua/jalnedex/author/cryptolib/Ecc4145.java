package ua.jalnedex.author.cryptolib;

import java.math.BigInteger;
import java.util.Random;

public class Ecc4145
{
/// Base field
	private BaseField baseField;
/// 0 or 1
	private int curveA;
/// Parameter of curve
	private int[] curveB;
/// Order of base point
	private BigInteger order;
/// Base point
	EcPoint basePoint;
/// random
	private Random random;
/// Empty value
	private static final BigInteger zero= new BigInteger(new byte[]{0});
/// 1
	private static final BigInteger one=new BigInteger(new byte[]{1});
/// Дополнение к OID для стандартных кривых
	private static final byte[] stdOidPrefix={6,13,42,-122,36,2,1,1,1,1,3,1};
/// Степени для базовых полей
	private static final int[] polyDegrees={163,167,173,179,191,233,257,307,367,431};
/// Степени для оптимальных нормальных базисов
	private static final int[] onbDegrees={173,179,191,233,431};
/// Признак наличия базовой точки
	public boolean BpPresent;
/// Размер подписи в байтах
	public int SignSize;
/// Размер элемента базового поля в байтах
	public int BaseSize;

/** @param None.
  * @return None.
  * Empty constructor.
 */
	public Ecc4145()
	{
		baseField=new BaseField(0,0,0,0);
		curveB=BaseField.getElementZERO();
		order=zero;
	}

/** @param rnd - random generator.
  * @return None.
  * Constructor.
 */
	public Ecc4145(Random rnd)
	{
		this();
		random=rnd;
	}

/** @param p - point.
  * @return If element satisfies the equation of curve - true, otherwise - false.
 */
	private boolean isOnCurve(EcPoint p)
	{
		int[] tmp0=baseField.getElement(p.x);
		int[] tmp1=baseField.getElement(p.x);
		baseField.Sum(tmp0, p.y);
		baseField.Mul(tmp0, p.y);
		baseField.Square(tmp1);
		if (curveA!=0)
			baseField.Sum(tmp0, tmp1);
		baseField.Mul(tmp1, p.x);
		baseField.Sum(tmp0, tmp1);
		baseField.Sum(tmp0, curveB);
		return baseField.IsZero(tmp0);
	}

/** @return The generated (pseudo)random big number in range [0, order).
  * This random number is suitable as private key or ephemeral parameter 'k' in signature computation algorithm.
 */
	private BigInteger randomScalar()
	{
		// Byte count for order.bitLength()-1 bits, so the scalar stays below 2^(bitLength-1) and
		// therefore below order. Example: a 163-bit order gives 162 bits, (162+7)>>3 = 21 bytes.
		int size=order.bitLength()-1+7>>3;
		byte[] tmp1=new byte[size];
		byte[] tmp2=new byte[size+1];
		random.nextBytes(tmp1);
		// Masks the top byte so only order.bitLength()-1 bits survive. With 21 bytes and 162 bits,
		// 0xFF>>>6 keeps the low 2 bits of the last byte.
		tmp1[size-1]&=0xFF>>> size*8-(order.bitLength()-1);
		for (int i=0;i < size;i++)
			tmp2[i+1]=tmp1[size-1-i];
		return new BigInteger(tmp2);
	}

/** @param num - Element (BigInteger).
  * @return true - if element is probable prime, otherwise - false.
  * This is implementation of Miller-Rabin Prime Test.
 */
	private boolean isProbablePrime(BigInteger num)
	{
		// Even numbers are rejected at once; a null generator also gives false, because
		// randomScalar needs it.
		if (num.testBit(0)==false||random==null)
			return false;
		BigInteger numMinus1=num.subtract(one);
		BigInteger numMinus1DevByPot2=numMinus1;
		int potOf2=0;
		// Splits num-1 into d*2^potOf2 with d odd, as the Miller-Rabin test requires.
		while (numMinus1DevByPot2.testBit(0)==false)
		{
			numMinus1DevByPot2=numMinus1DevByPot2.shiftRight(1);
			potOf2++;
		}
/// We loop through "c"-number of probabilistic tests in order to be sure.
		int c=50;
		for (int i=0;i < c;i++)
		{
			BigInteger random=null;
			// Witnesses below 2 (0 and 1) are drawn again, since they prove nothing.
			do random=randomScalar(); while (random.bitLength() < 2);
			BigInteger rT=random.modPow(numMinus1DevByPot2,num);
			if (!rT.equals(one)&&!rT.equals(numMinus1))
			{
				boolean proceed=true;
				for (int j=1;j < potOf2&&proceed;j++)
				{
					rT=rT.modPow(BigInteger.valueOf(2),num);
/// if condition then num is definitly not prime
					if (rT.equals(one))
						return false;
					if (rT.equals(numMinus1))
						proceed=false;
				}
/// if condition then it is definitly not prime.
				if (!rT.equals(numMinus1))
					return false;
			}
		}
		return true;
	}
	
/** @param None.
  * @return true - OK, false - not OK
 */
	private boolean isOrderNotWeak()
	{
		// The field degree fm is encoded as a positive two-byte value for the exponent 2^fm mod
		// order.
		byte tmp[]={0,(byte)(baseField.fm>>8),(byte)baseField.fm};
		BigInteger bd=BigInteger.valueOf(2).modPow(new BigInteger(tmp),order);
		BigInteger mult=one;
		// Rejects the order if (2^fm)^i ≡ 1 mod order for some i from 1 to 32.
		for (int i=0;i < 32;i++)
		{
			mult=mult.multiply(bd).mod(order);
			if (mult.equals(one))
				return false;
		}
		return true;
	}
	
/** @param x - Element (byte[]).
  * @return Converted element (int[]).
  * A zero element is replaced by one.
 */
	private int[] elementFromBytes(byte[] x)
	{
		int[] Axy=baseField.getElement(x);
		// A zero hash element is replaced by one, so the product with x in Sign and Check is never
		// zero from the hash alone.
		if (baseField.IsZero(Axy))
			Axy=baseField.getElementONE();
		return Axy;
	}

/** @param Axy - element for signing or verifying (int[]).
  * @return BigInteger.
  * Get big integer from element for signing or verifying.
 */
	private BigInteger scalarFromElement(int[] Axy)
	{
		// Holds order.bitLength()-1 bits plus one extra leading zero byte, so the result is never
		// negative. Example: 163-bit order gives (162+15)>>3 = 22 bytes.
		byte[] tmp=new byte[order.bitLength()-1+15>>3];
		for (int i=0;i < tmp.length-1;i++)
			tmp[tmp.length-1-i]=(byte)(Axy[i>>2]>>((i & 3) * 8));
/// Setting of (order.bitLength()-1) significant bits only.
		tmp[1]&=0xFF>>>(tmp.length-1)*8-(order.bitLength()-1);
		return new BigInteger(tmp);
	}

/** @param r - first part of signature.
  * @param s - second part of signature.
  * @return Signature as byte[].
  * Converting signature (r,s) to byte[] (least significant byte first).
 */
	private byte[] encodeSignature(BigInteger r,BigInteger s)
	{
		// Each half is (order.bitLength()+7)>>3 bytes, set by SetCurve; r and s are written least
		// significant byte first.
		byte[] bySignature=new byte[SignSize];
		byte[] byR=r.toByteArray();
		byte[] byS=s.toByteArray();
		int half=SignSize>>1;
		for (int i=0;i < half;i++)
		{
			// The length check skips the sign byte that toByteArray adds and leaves zero padding
			// when a value is shorter than half.
			if (i < byR.length)
				bySignature[i]=byR[byR.length-1-i];
			if (i < byS.length)
				bySignature[i+half]=byS[byS.length-1-i];
		}
		return bySignature;
	}

/** @param byTlsSign - signature as byte[].
  * @return  signature (r,s).
  * Parsing signature
 */
	private BigInteger[] decodeSignature(byte[] byTlsSign)
	{
		BigInteger[] vector=new BigInteger[2];
		int half=byTlsSign.length>>1;
		// The extra leading zero byte keeps each half non-negative when read as BigInteger.
		byte[] byR=new byte[half+1];
		for (int i=0;i < half;i++)
			byR[i+1]=byTlsSign[half-1-i];
		vector[0]=new BigInteger(byR);
		for (int i=0;i < half;i++)
			byR[i+1]=byTlsSign[half+half-1-i];
		vector[1]=new BigInteger(byR);
		return vector;
	}

/** @param Xo1,Zo1,Xo2,Zo2 - ladder elements, x - coordinate x of the point.
  * @return None.
  * Addition step of the Montgomery ladder: o1 <- o1+o2
 */
	private void ladderStepAdd(int[] Xo1,int[] Zo1,int[] Xo2,int[] Zo2,int[] x)
	{
		// Both operands are brought to a common denominator before summing, which is why o1 and o2
		// must hold P·k and P·(k+1).
		baseField.Mul(Xo1,Zo2);
		baseField.Mul(Zo1,Xo2);
		int[] tmp=baseField.getElement(Zo1);
		baseField.Mul(tmp,Xo1);
		baseField.Sum(Zo1,Xo1);
		baseField.Square(Zo1);
		baseField.copyElement(x,Xo1);
		baseField.Mul(Xo1,Zo1);
		baseField.Sum(Xo1,tmp);
	}

/** @param Xo,Zo - ladder elements.
  * @return None.
  * Doubling step of the Montgomery ladder: o <- 2o
 */
	private void ladderStepDouble(int[] Xo,int[] Zo)
	{
		baseField.Square(Xo);
		baseField.Square(Zo);
		// tmp becomes the new Z as Xo^2·Zo^2; Xo then gets Xo^4 + b·Zo^4.
		int[] tmp=baseField.getElement(Xo);
		baseField.Mul(tmp,Zo);
		baseField.Square(Xo);
		baseField.Square(Zo);
		baseField.Mul(Zo,curveB);
		baseField.Sum(Xo,Zo);
		baseField.copyElement(tmp,Zo);
	}
	
/** @param Xo1,Zo1,Xo2,Zo2 - ladder elements, x,y - coordinates of the point.
  * @return Point in affine coordinates.
  * Getting of point from the ladder result.
 */
	private EcPoint ladderToPoint(int[] Xo1,int[] Zo1,int[] Xo2,int[] Zo2,int[] x,int[] y)
	{
		int[] tmp0=baseField.getElement(Zo1);
		// tmp0 = Zo1·Zo2 is the shared denominator; it is multiplied by x and inverted once, so a
		// single Inverse recovers both coordinates.
		baseField.Mul(tmp0,Zo2);
		baseField.Mul(Zo1,x);
		baseField.Sum(Zo1,Xo1);
		baseField.Mul(Zo2,x);
		baseField.Mul(Xo1,Zo2);
		baseField.Sum(Zo2,Xo2);
		baseField.Mul(Zo2,Zo1);
		int[] tmp1=baseField.getElement(x);
		baseField.Square(tmp1);
		baseField.Sum(tmp1,y);
		baseField.Mul(tmp1,tmp0);
		baseField.Sum(tmp1,Zo2);
		baseField.Mul(tmp0,x);
		baseField.Inverse(tmp0);
		baseField.Mul(tmp1,tmp0);
		baseField.Mul(Xo1,tmp0);
		baseField.copyElement(x,Zo1);
		baseField.Sum(Zo1,Xo1);
		baseField.Mul(Zo1,tmp1);
		baseField.Sum(Zo1,y);
		return new EcPoint(Xo1,Zo1);
	}

/** @param scalar - BigInteger
  * @param point - Point
  * @return Point scalar*point (Montgomery ladder).
  * Getting d*P
 */
	public EcPoint ScalarMul(BigInteger scalar,EcPoint point)
	{
/// 1. Initialization of four elements - Xo1:=1, Zo1:=0, Xo2:=x, Zo2:=1.
		int[] Xo1=baseField.getElementONE();
		int[] Zo1=baseField.getElementZERO();
		int[] Xo2=baseField.getElement(point.x);
		int[] Zo2=baseField.getElementONE();
/// 2. Main loop
		for (int i=baseField.fm-1;i >= 0;i--)
		{
			if (scalar.testBit(i))
			{
				// Keeps the invariant o2 - o1 = P: on a set bit o1 takes the sum and o2 doubles;
				// on a clear bit the roles swap.
				ladderStepAdd(Xo1,Zo1,Xo2,Zo2,point.x);
				ladderStepDouble(Xo2,Zo2);
			}
			else
			{
				ladderStepAdd(Xo2,Zo2,Xo1,Zo1,point.x);
				ladderStepDouble(Xo1,Zo1);
			}
		}
/// 3. Test for infinity
		if (baseField.IsZero(Zo1))
			return new EcPoint();
/// 4. Test for Zo2 equal to zero
		if (baseField.IsZero(Zo2))
		{
			EcPoint tmp=point.newCopy();
			baseField.Sum(tmp.y,tmp.x);
			return tmp;
		}
/// 5. Getting of point in affine coordinates
		EcPoint multi=ladderToPoint(Xo1,Zo1,Xo2,Zo2,point.x,point.y);
		return multi;
	}

/** @param point - Point
  * @return None.
  * Doubling in affine coordinate system, result is placed in point.
 */
	private void doublePoint(EcPoint point)
	{
		int[] tmp1=baseField.getElement(point.x);
		// Needs point.x non-zero; the slope is x + y/x.
		baseField.Inverse(tmp1);
		baseField.Mul(tmp1,point.y);
		baseField.Sum(tmp1,point.x);
		int[] tmp2=baseField.getElement(tmp1);
		baseField.Square(tmp2);
		baseField.Sum(tmp2,tmp1);
		// Adds the curve coefficient a (0 or 1) to the new x coordinate.
		baseField.SumShort(tmp2,curveA);
		baseField.Sum(point.x,tmp2);
		baseField.Mul(point.x,tmp1);
		baseField.Sum(point.x,tmp2);
		baseField.Sum(point.y,point.x);
		baseField.copyElement(tmp2,point.x);
		return;
	}

/** @param point1 - first Point
  * @param point2 - second Point
  * @return None.
  * Adding in affine coordinate system.
  * В результате получим point1+point2 в point1
 */
	public void AfSum(EcPoint point1,EcPoint point2)
	{
		if (point1.isInfinity())
		{
			point1.update(point2.x,point2.y);
			return;
		}
		if (point2.isInfinity())
			return;
		// Equal x means the points are either equal (doubling) or negatives of each other; the
		// second case is stored as all-zero coordinates, the infinity form.
		if (baseField.IsEqual(point1.x,point2.x))
		{
			if (baseField.IsEqual(point1.y,point2.y))
				doublePoint(point1);
			else
			{
				baseField.Clear(point1.x);
				baseField.Clear(point1.y);
			}
			return;
		}
		// Slope λ = (y1+y2)/(x1+x2); the x values differ here, so the inverse exists.
		int[] tmpE=baseField.getElement(point1.x);
		baseField.Sum(tmpE,point2.x);
		baseField.Inverse(tmpE);
		int[] tmp1=baseField.getElement(point1.y);
		baseField.Sum(tmp1,point2.y);
		baseField.Mul(tmp1,tmpE);
		baseField.copyElement(tmp1,tmpE);
		baseField.Square(tmpE);
		baseField.Sum(tmpE,tmp1);
		baseField.Sum(tmpE,point1.x);
		baseField.Sum(tmpE,point2.x);
		baseField.SumShort(tmpE,curveA);
		baseField.Sum(point1.x,tmpE);
		baseField.Mul(point1.x,tmp1);
		baseField.Sum(point1.x,tmpE);
		baseField.Sum(point1.y,point1.x);
		baseField.copyElement(tmpE,point1.x);
		return;
	}

/** @param degree - степень поля
  * @param k1 - параметр k1
  * @param k2 - параметр k2
  * @param k3 - параметр k3
  * @return Результат выполнения (true=Норма, false=Ошибка).
  * Задание базового поля
 */
	public boolean SetBaseField(int degree,int k1,int k2,int k3)
	{
		// k2 and k3 must be both set (pentanomial) or both zero; k1=0 with k2 set is refused.
		if (k2==0&&k3!=0)
			return false;
		if (k2!=0&&k3==0)
			return false;
		if (k1==0&&k2!=0)
			return false;
		// A degree check comes first; k1==0 asks for the table of optimal normal bases.
		if (baseField.DegreeInTab(degree,k1==0)==false)
			return false;
		if (k1 < 0||k1>=degree||k2 < 0||k2>=degree||k3 < 0||k3>=degree)
			return false;
		// A new field clears the order and base point, so a curve must be set again.
		baseField=new BaseField(degree,k1,k2,k3);
		order=zero;
		BpPresent=false;
		SignSize=0;
		BaseSize=baseField.fm+7>>3;
		return true;
	}

/** @param degree - степень поля
  * @param isSvest - признак Свеста
  * @return Результат выполнения (true=Норма, false=Ошибка).
  * Задание базового поля
 */
	public boolean SetStdField(int degree,boolean isSvest)
	{
		if (baseField.DegreeInTab(degree,isSvest)==false)
			return false;
		baseField=new BaseField(degree,isSvest);
		order=zero;
		BpPresent=false;
		SignSize=0;
		BaseSize=baseField.fm+7>>3;
		return true;
	}

/** @param None.
  * @return mkjl (m,k1,k2,k3).
  * Получение параметров базового поля
 */
	public int[] GetBaseField()
	{
		return baseField.GetMKJL();
	}

/** @param bufin - string.
  * @return Element (int[]).
  * Преобразование строки в известный нам элемент
 */
	public int[] getElement(java.lang.String bufin)
	{
		return BaseField.getElement(bufin);
	}

/** @param bufin - byte[].
  * @return Element (int[]).
  * Преобразование набора байт в известный нам элемент.
 */
	public int[] getElement(byte[] bufin)
	{
		return baseField.getElement(bufin);
	}

/** @param x - element.
  * @return string.
  * Representation of element as string
 */
	public java.lang.String toString(int[] x)
	{
		return baseField.toString(x);
	}

/** @param x - BigInteger.
  * @return string.
  * Representation of BigInteger as string
 */
	public java.lang.String toString(BigInteger x)
	{
		return x.toString(16);
	}

/** @param x - element.
  * @return byte[].
  * Representation of element as byte[]
 */
	public byte[] toByteArray(int[] x)
	{
		return(baseField.toByteArray(x));
	}

/** @param x - BigInteger.
  * @return byte[].
  * Representation of BigInteger as byte[]
 */
	public byte[] toByteArray(BigInteger x)
	{
		return(x.toByteArray());
	}

/** @param x - byte[].
  * @return int[].
  * Conversion of byte[] to int[]
 */
	public int[] fromByteArrayEl(byte[] x)
	{
		return(BaseField.getElement(x,x.length));
	}

/** @param x - byte[].
  * @return int[].
  * Conversion of byte[] to int[]
 */
	public int[] fromByteArrayLsbEl(byte[] x)
	{
		return(BaseField.getElementLSB(x));
	}

/** @param C - коэффициент A кривой (0 или 1).
  * @param b - B.
  * @param q - порядок.
  * @return Результат выполнения (true=Норма, false=Ошибка).
  * Задание кривой
 */
	public boolean SetCurve(int C,int[] b,BigInteger q)
	{
		if (baseField.fm==0)
			return false;
		if (C!=0&&C!=1)
			return false;
		if (baseField.OnField(b)==false)
			return false;
		// b must be non-zero and the order odd, positive and no longer than fm bits.
		if (baseField.IsZero(b)||q.testBit(0)==false)
			return false;
		if (q.signum()!=1||q.bitLength()>baseField.fm)
			return false;
		curveA=C;
		curveB=baseField.getElement(b);
		order=q;
		BpPresent=false;
		// Two equal halves for r and s, e.g. a 163-bit order gives 21 bytes each, 42 in all.
		SignSize=(order.bitLength()+7>>3)*2;
		return true;
	}

/** @param degree - степень поля
  * @param isSvest - признак Свеста
  * @return Результат выполнения (true=Норма, false=Ошибка).
  * Задание кривой
 */
	public boolean SetStdCurve(int degree,boolean isSvest)
	{
		if (SetStdField(degree,isSvest)==false)
			return false;
		Object[] tmp=StdCurves.GetStandardCurve(degree,isSvest);
		if (tmp==null)
			return false;
		return SetCurve(((Integer)tmp[0]).intValue(),((int[])tmp[1]),((BigInteger)tmp[2]));
	}

/** @param None.
  * @return C,b,q.
  * Получение параметров кривой
 */
	public Object[] GetCurve()
	{
		Object[] arrResult=new Object[3];
		arrResult[0]=new Integer(curveA);
		arrResult[1]=curveB.clone();
		arrResult[2]=order;
		return(arrResult);
	}

/** @param point - Point.
  * @return Результат выполнения:
  * false - Ошибка, базовая точка отсутствует
  * true - Норма
  * Задание базовой точки
 */
	public boolean SetBasePoint(EcPoint point)
	{
		if (order.signum()==0)
			return false;
		if (baseField.OnField(point.x)==false||baseField.OnField(point.y)==false)
			return false;
		if (baseField.IsZero(point.x))
			return false;
		basePoint=point.newCopy();
		BpPresent=true;
		return true;
	}

/** @param None.
  * @return Результат выполнения:
  * false - Ошибка, базовая точка отсутствует
  * true - Норма
  * Задание базовой точки
 */
	public boolean SetStdBasePoint()
	{
		if (order.signum()==0)
			return false;
		basePoint=StdCurves.GetStandardBasePoint(baseField.fm,baseField.isOnb());
		if (basePoint==null)
			return false;
		BpPresent=true;
		return true;
	}

/** @param None.
  * @return Базовая точка.
  * Получение базовой точки
 */
	public EcPoint GetBasePoint()
	{
		if (BpPresent==false)
			return null;
		return new EcPoint(basePoint.x,basePoint.y);
	}

/** @param mas - OID ASN.1, offset - данные, начинающиеся после OID tag и Length.
  * @return TRUE - OK, FALSE - ошибка.
  * Задание базового поля, кривой и базовой точки по ASN.1 стандартному OID
 */
	public boolean SetStdParamsByEncodedOid(byte[] mas,int offset)
	{
		if (mas.length < offset+15)
			return false;
		// Byte 12 selects the basis type (2 means ONB); byte 13 must be 2; byte 14 indexes the
		// degree table.
		if ((mas[offset+12]&0x00FF)>2||mas[offset+13]!=2)
			return false;
		for (int i=0;i < 12;i++)
			if (stdOidPrefix[i]!=mas[offset+i])
				return false;
		boolean isOnb=(mas[offset+12]==2);
		int degree;
		if (isOnb)
		{
			if ((mas[offset+14]&0x00FF)>4)
				return false;
			// The masked range check keeps the index inside onbDegrees (5 entries) or polyDegrees
			// (10 entries).
			degree=onbDegrees[mas[offset+14]];
		}
		else
		{
			if ((mas[offset+14]&0x00FF)>9)
				return false;
			degree=polyDegrees[mas[offset+14]];
		}
		if (SetStdCurve(degree,isOnb)==false)
			return false;
		return SetStdBasePoint();
	}

/** @param None.
  * @return Сгенерированная базовая точка или null.
  * Генерация базовой точки по параметрам поля и кривой
 */
	public EcPoint GenerateBasePoint()
	{
		int count=0;
		int[] xelem=baseField.getElementZERO();
		int[] yelem=baseField.getElementZERO();
		if (order.signum()==0)
			return null;
		// Gives up after 665 attempts and returns null.
		while (++count <= 665)
		{
			if (baseField.GenRandom(random,xelem)==false)
				return null;
			int[] alpha=baseField.getElement(xelem);
			baseField.Square(alpha);
			int[] beta=baseField.getElement(alpha);
			baseField.Mul(beta,xelem);
			if (curveA!=0)
				baseField.Sum(beta,alpha);
			baseField.Sum(beta,curveB);
			// A non-zero result means y^2 + xy = beta has a root, so (x, y) lies on the curve.
			if (baseField.RootOfQuadraticEq(xelem,beta,yelem)!=0)
			{
				EcPoint tmpPoint=new EcPoint(xelem,yelem);
				if (VerifyPublicKey(tmpPoint)==true)
					return tmpPoint;
			}
		}
		return null;
	}

/** @param point - точкa.
  * @return Сжатая координата X точки.
  * Сжатие точки до стандартных размеров
 */
	public int[] ShrinkPoint(EcPoint point)
	{
		int[] x=baseField.getElementZERO();
		if (baseField.fm==0||baseField.IsZero(point.x))
			return x;
		baseField.copyElement(point.x,x);
		baseField.Inverse(x);
		baseField.Mul(x,point.y);
		// Compressed form is x with bit 0 replaced by trace(y/x); x cannot be zero here.
		int bit1=baseField.Trace(x);
		baseField.copyElement(point.x,x);
		x[0]=(x[0]& ~1)|bit1;
		return x;
	}

/** @param Z - Сжатая координата X точки.
  * @return Точкa.
  * Расширение сжатой точки
 */
	public EcPoint ExpandPoint(int[] Z)
	{
		EcPoint point=new EcPoint();
		int[] x=point.x;
		int[] y=point.y;
		if (order.signum()==0)
			return point;
		// Zero input gives the point with x = 0, whose y is the square root of b.
		if (baseField.IsZero(Z))
		{
			baseField.copyElement(curveB,y);
			baseField.SquareRoot(y);
			return point;
		}
		baseField.copyElement(Z,x);
		int bit1=x[0]&1;
		x[0]=(x[0]& ~1);
		int bit2=baseField.Trace(x);
		// Bit 0 of x is rebuilt so that trace(x) equals curveA, which every valid x on this curve
		// satisfies.
		if (bit2!=curveA)
			x[0]=x[0]|1;
		int[] tmp=baseField.getElement(x);
		int[] param_z=baseField.getElementONE();
		baseField.Inverse(tmp);
		baseField.Square(tmp);
		baseField.Mul(tmp,curveB);
		baseField.Sum(tmp,x);
		baseField.SumShort(tmp,curveA);
		baseField.RootOfQuadraticEq(param_z,tmp,y);
		// Chooses the root whose trace matches the stored bit, then y = x·z.
		if (baseField.Trace(y)!=bit1)
			baseField.SumShort(y,1);
		baseField.Mul(y,x);
		return point;
	}

/** @param point - открытая точка
  * @return Результат выполнения
  * Проверка достоверности Q без порядка
 */
	public boolean VerifyPublicKeyPartial(EcPoint point)
	{
		if (order.signum()==0)
			return false;
/// Проверка, что точка принадлежит полю K
		if (baseField.OnField(point.x)==false||baseField.OnField(point.y)==false)
			return false;
/// Проверка, что точка не равна бесконечности
		if (point.isInfinity())
			return false;
/// Проверка, что точка принадлежит кривой
		if (isOnCurve(point)==false)
			return false;
		return true;
	}

/** @param point - открытая точка
  * @return Результат выполнения
  * Проверка достоверности Q
 */
	public boolean VerifyPublicKey(EcPoint point)
	{
		if (VerifyPublicKeyPartial(point)==false)
			return false;
/// Проверка, что Q*n равно бесконечности
		EcPoint multOrd=ScalarMul(order,point);
		return multOrd.isInfinity();
	}

/** @param mode - битовая маска проверок (1 - поле, 2 - порядок, 4 - базовая точка)
  * @return Результат выполнения
  * Проверка достоверности параметров поля и кривой
 */
	public boolean VerifyParams(int mode)
	{
/// Mode=1 => Проверка базового поля
		if ((mode&1)!=0)
		{
			if (baseField.fm==0)
				return false;
			if (baseField.isOnb()==false
				&&baseField.PolyInTab()==false&&baseField.PolyIsPrimitive()==false)
				return false;
		}
/// Mode=2 => Проверка порядка кривой
		if ((mode&2)!=0)
		{
			if (order.signum()==0)
				return false;
			if (isProbablePrime(order)==false)
				return false;
/// Теорема Хассе
			if (baseField.fm >= 316)
			{
				if (order.bitLength() <= (baseField.fm >> 1)+3)
				{
					BigInteger bi_509=new BigInteger("5A827999FCEF32422CBEC4D9BAA55F4F8EB7B05D449DD426768BD642C199CC8B",16);
					BigInteger bi_509_2m=bi_509.shiftRight(509-baseField.fm >> 1);
					bi_509_2m=bi_509_2m.add(one).multiply(new BigInteger("4"));
					if (order.compareTo(bi_509_2m) < 0)
						return false;
				}
			}
			else if (order.bitLength() <= 160)
				return false;
			if (isOrderNotWeak()==false)
				return false;
		}
/// Mode=4 => Проверка базовой точки
		if ((mode&4)!=0)
		{
			if (BpPresent==false)
				return false;
			if (VerifyPublicKey(basePoint)==false)
				return false;
		}
		return true;
	}

/** @param None.
  * @return d.
  * Генерация закрытого ключа (число от 1 до q-1)
 */
	public BigInteger GeneratePrivateKey()
	{
		if (BpPresent==false||random==null)
			return null;
		BigInteger d;
		// Zero is drawn again, so d lies in 1..2^(bitLength-1)-1.
		do d=randomScalar(); while (d.signum()==0);
		return d;
	}

/** @param m - закрытый ключ.
  * @return Q=dP.
  * Получение открытого ключа из закрытого ключа
 */
	public EcPoint CalcPublicKey(BigInteger m)
	{
		if (BpPresent==false)
			return null;
		EcPoint point=ScalarMul(m,basePoint);
		// The public key is the negation of d·P, that is (x, x+y).
		baseField.Sum(point.y,point.x);
		return point;
	}

/** @param d - закрытый ключ.
  * @param dgHashValue - хэш подписываемых данных.
  * @return s[]=(r,s).
  * Подпись сообщения
 */
	public byte[] Sign(BigInteger d,byte[] dgHashValue)
	{
		if (BpPresent==false||random==null)
			return null;
		BigInteger k=null;
		EcPoint point;
		int[] alpha;
		BigInteger z,r,s;
		do
		{
			do
			{
				k=randomScalar();
				point=ScalarMul(k,basePoint);
			}
			while (baseField.IsZero(point.x));
			alpha=elementFromBytes(dgHashValue);
			baseField.Mul(alpha,point.x);
			r=scalarFromElement(alpha);
			z=r.multiply(d);
			// s = (k + r·d) mod order; a zero r or s starts again with a new k.
			s=k.add(z).mod(order);
		}
		while (r.signum()==0||s.signum()==0);
		return encodeSignature(r,s);
	}

/** @param q - открытый ключ
  * @param dgHashValue - хэш подписываемых данных.
  * @param data - подпись.
  * @return Результат выполнения (true=Норма, false=Ошибка).
  * Проверка подписи
*/
	public boolean Check(EcPoint q,byte[] dgHashValue,byte[] data)
	{
		if (BpPresent==false)
			return false;
		// An odd length cannot split into equal r and s halves.
		if ((data.length&1)!=0)
			return false;
		EcPoint point;
		BigInteger z2;
		BigInteger[] sign=decodeSignature(data);
		int[] alpha=elementFromBytes(dgHashValue);
		if (sign[0].signum()==0||sign[1].signum()==0)
			return false;
		// Both values must lie in 1..order-1.
		if (sign[0].compareTo(order) >= 0||sign[1].compareTo(order) >= 0)
			return false;
		point=ScalarMul(sign[1],basePoint);
		EcPoint z1=ScalarMul(sign[0],q);
		// sP + rQ is computed with Q = -dP, giving kP again when the signature is valid, so r can
		// be recomputed from its x.
		AfSum(point,z1);
		baseField.Mul(alpha,point.x);
		z2=scalarFromElement(alpha);
		if (sign[0].compareTo(z2)!=0)
			return false;
		return true;
	}
}
