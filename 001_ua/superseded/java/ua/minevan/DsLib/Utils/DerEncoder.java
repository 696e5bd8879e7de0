/*
 * Builds DER encodings in a growable byte buffer by appending tag, length and content bytes at the
 * write cursor pOut, while pStart stays at offset zero. Scalar values are written whole.
 * Constructed and string elements are opened by SpecificBegin with a one-byte placeholder length,
 * and seqLst remembers where each open element starts. When the element is closed, SpecificEnd
 * patches the length through correctLength, shifting the content if the length needs more bytes.
 * Begin and End or Stop calls must pair up in nesting order, and getEncoded returns the bytes
 * written so far.
 */
package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DerEncoder
{

	//初始化 Pointer 结构。
	public DerEncoder()
	{
		boxPtr = new Pointer(new byte[boxSize]);
		// All three Pointers share one array, and pStart stays at position 0 while pOut advances
		// with each byte written.
		pStart = boxPtr.ClonePos(0);
		pOut = pStart.ClonePos(0);
		seqDeep = 0;
	}

	//编码大小。
	public final int getSize()
	{
		return pOut.getPosition() - pStart.getPosition();
	}

	public final byte[] getEncoded()
	{
		// Returns a fresh copy of the written bytes; with nothing written, Pointer.Copy(0) yields
		// null rather than an empty array.
		return pStart.Copy(getSize());
	}

	//开始一个构造类型——“种类”。
	//长度字节先写为 0x80，在 SpecificEnd 中修正。
	public final void SpecificBegin(byte id)
	{
		// enlarge must run before any write, since it may replace the array and rebuild pStart and
		// pOut. The saved offset is that of the tag byte; index 0 of seqLst is never used, so at
		// most 29 elements can be open at once.
		enlarge(0);
		seqDeep++;
		seqLst[seqDeep] = getSize();
		pOut.Set(id);
		pOut.Next();
		pOut.Set((byte) 0x80);
		pOut.Next();
	}

	//结束“种类”，修正其长度。
	public final void SpecificEnd()
	{
		if (seqDeep == 0)
			return;
		// The content size leaves out the tag and the one placeholder length byte, hence the
		// subtraction of 2.
		int Sz = getSize() - seqLst[seqDeep] - 2;
		correctLength(seqLst[seqDeep], Sz);
		seqDeep--;
	}

	//以不定长形式结束“种类”：
	//长度字节为 0x80，并追加 00 00 结束标记。
	public final void SpecificStop()
	{
		if (seqDeep == 0)
			return;
		enlarge(0);
		// A pStart-based cursor is moved to the element's length byte and back again, so pStart
		// ends at offset 0.
		pStart.Next(seqLst[seqDeep] + 1).Set((byte) 0x80);
		pStart.Prev(seqLst[seqDeep] + 1);
		pOut.Set((byte) 0x00);
		pOut.Next();
		pOut.Set((byte) 0x00);
		pOut.Next();
		seqDeep--;
	}



	//组合器。
	public final void SeqBegin()
	{
		SpecificBegin((byte) 0x30);
	}

	public final void SeqEnd()
	{
		SpecificEnd();
	}

	public final void SeqStop()
	{
		SpecificStop();
	}

	public final void SetBegin()
	{
		SpecificBegin((byte) 0x31);
	}

	public final void SetEnd()
	{
		SpecificEnd();
	}



	//初始八位字节字符串（未终止）。
	//在适当的“End”之后，长度将被更新且有效。
	public final void OctetBegin()
	{
		SpecificBegin((byte) 0x04);
	}

	//结束八位字节字符串。
	public final void OctetEnd()
	{
		SpecificEnd();
	}

	//初始化位字符串（明确填充为零）。
	public final void BitstringBegin()
	{
		SpecificBegin((byte) 0x03);
		// The zero unused-bits byte is written after the header, so SpecificEnd counts it in the
		// content length.
		pOut.Set((byte) 0x00);
		pOut.Next();
	}

	//结束位串。
	public final void BitstringEnd()
	{
		SpecificEnd();
	}

	//有符号的小端序大整数（最低字节在前），去掉多余的符号字节。
	private void addSignedBigintLSB(byte[] body, int bodyLen)
	{
		enlarge(bodyLen);
		pOut.Set((byte) 0x02);
		pOut.Next();
		// A top byte of 0x00 (or 0xFF) is dropped while the byte below it has the same sign bit,
		// so 5 gives 02 01 05, 128 gives 02 02 00 80 and -1 gives 02 01 FF.
		int sign = body[bodyLen - 1] >> 7;
		while (bodyLen > 1 && body[bodyLen - 1] == sign && (body[bodyLen - 2] >> 7) == sign)
		{
			bodyLen--;
		}
		addLength(bodyLen);
		for (int i = bodyLen - 1; i >= 0; i--)
		{
			pOut.Set(body[i]);
			pOut.Next();
		}
	}

	//(Signed!)由平台的小端排序的int32。反转。
	public final void addInteger(int h)
	{
		// 300 is split as 2C 01 00 00, and addSignedBigintLSB trims it to 02 02 01 2C.
		byte[] a = new byte[4];
		a[0] = (byte) h;
		a[1] = (byte) (h >> 8);
		a[2] = (byte) (h >> 16);
		a[3] = (byte) (h >> 24);
		addSignedBigintLSB(a, 4);
	}

	//八位字节字符串。
	public final void addOctets(byte[] octets)
	{
		addSpecific((byte) 0x04, octets);
	}

	//八位字节字符串反向排列（带八位字节[0]的大端组织）。
	public final void addOctetsReverse(byte[] octets)
	{
		byte[] v = new byte[octets.length];
		for (int i = 0; i < v.length; i++)
		{
			v[i] = octets[v.length - 1 - i];
		}
		addSpecific((byte) 0x04, v);
	}

	//位字符串。
	public final void addBitstring(byte[] body, int bodyLen, int lowIgnoreBits)
	{
		enlarge(bodyLen);
		pOut.Set((byte) 0x03);
		pOut.Next();
		// The length counts the unused-bits byte written ahead of the body.
		addLength(bodyLen + 1);
		pOut.Set((byte) lowIgnoreBits);
		pOut.Next();
		pOut.UpdateData(body, bodyLen);
		pOut.Next(bodyLen);
	}

	//位字符串（在位域中字节反转）。
	public final void addBitstringReverse(byte[] body, int bodyLen, int lowIgnoreBits)
	{
		enlarge(bodyLen);
		pOut.Set((byte) 0x03);
		pOut.Next();
		addLength(bodyLen + 1);
		pOut.Set((byte) lowIgnoreBits);
		pOut.Next();
		for (int i = bodyLen - 1; i >= 0; i--)
		{
			pOut.Set(body[i]);
			pOut.Next();
		}
	}

	//无符号的小端序大整数（最低字节在前）。
	public final void addBigintLSB(byte[] body)
	{
		int bodyLen = body.length;
		enlarge(bodyLen);
		pOut.Set((byte) 0x02);
		pOut.Next();
		// High zero bytes are dropped, but one byte is always kept. A 00 is then prefixed if the
		// top bit is set, so {0x80} gives 02 02 00 80 and {0,0} gives 02 01 00.
		while (bodyLen > 1 && body[bodyLen - 1] == 0)
		{
			bodyLen--;
		}
		int hasLeadingZero = (body[bodyLen - 1] >> 7) & 1;
		addLength(hasLeadingZero + bodyLen);
		if (hasLeadingZero != 0)
		{
			pOut.Set((byte) 0x00);
			pOut.Next();
		}
		for (int i = bodyLen - 1; i >= 0; i--)
		{
			pOut.Set(body[i]);
			pOut.Next();
		}
	}

	//无符号的大端序大整数（最高字节在前）。
	public final void addBigintMSB(byte[] body)
	{
		Pointer bf = new Pointer(body);
		int bodyLen = body.length;
		enlarge(bodyLen);
		pOut.Set((byte) 0x02);
		pOut.Next();
		// Leading zeros are skipped by moving bf forward, keeping at least one byte. bf.Get
		// returns the byte unsigned, so the shift picks out its top bit.
		while (bodyLen > 1 && bf.Get() == 0)
		{
			bodyLen--;
			bf.Next();
		}
		int hasLeadingZero = 1;
		if (bodyLen > 0)
		{
			hasLeadingZero = (bf.Get() >> 7) & 1;
		}
		addLength(hasLeadingZero + bodyLen);
		if (hasLeadingZero != 0)
		{
			pOut.Set((byte) 0x00);
			pOut.Next();
		}
		for (int i = 0; i < bodyLen; i++)
		{
			// bf.Get(i) reads relative to the first kept byte, not the start of body.
			pOut.Set((byte) bf.Get(i));
			pOut.Next();
		}
	}



	//UTF8字符串。
	public final void addSpecific(byte tag, String s)
	{
		byte[] bStr = null;
		try
		{
			bStr = s.getBytes("UTF8");
		}
		catch (UnsupportedEncodingException e)
		{
		}
		addSpecific(tag, bStr);
	}

	//“tag”中的任何值和二进制元素。
	public final void addSpecific(byte tag, byte[] body)
	{
		int len = 0;
		if (body != null)
		{
			len = body.length;
		}
		addSpecific(tag, body, len);
	}

	//对于特定的只读值。
	public final void addSpecific(byte tag, byte[] body, int bodyLen)
	{
		enlarge(bodyLen);
		pOut.Set(tag);
		pOut.Next();
		addLength(bodyLen);
		// The length is written before the body. A zero bodyLen writes no body, so a null body
		// gives just the tag followed by 00.
		pOut.UpdateData(body, bodyLen);
		pOut.Next(bodyLen);
	}

	//十进制值中的OID字符串“0.1.2.3”。
	public final void addOid(String oidstr)
	{
		// A fixed 64 bytes are reserved because the encoded size is known only after conversion.
		// The placeholder length 0 is later patched by correctLength, which expects the content
		// two bytes past psz.
		enlarge(64);
		int psz = getSize();
		pOut.Set((byte) 0x06);
		pOut.Next();
		pOut.Set((byte) 0);
		pOut.Next();
		// The clone shares the buffer array, so oidstr2Octets writes the arcs straight into the
		// output.
		int len = oidstr2Octets(oidstr, pOut.ClonePos(0));
		pOut.Next(len);
		correctLength(psz, len);
	}

	//时间戳。
	public final void addTime(long utc)
	{
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(utc);
		Pointer buf = new Pointer(new byte[0]);
		try
		{
			// The string is always built with a four-digit year as YYYYMMDDHHMMSSZ, which is 15
			// bytes.
			buf.Add(new DecimalFormat("0000").format(c.get(Calendar.YEAR)).getBytes("UTF8"));
			buf.Add(new DecimalFormat("00").format(c.get(Calendar.MONTH) + 1).getBytes("UTF8"));
			buf.Add(new DecimalFormat("00").format(c.get(Calendar.DAY_OF_MONTH)).getBytes("UTF8"));
			buf.Add(new DecimalFormat("00").format(c.get(Calendar.HOUR_OF_DAY)).getBytes("UTF8"));
			buf.Add(new DecimalFormat("00").format(c.get(Calendar.MINUTE)).getBytes("UTF8"));
			buf.Add(new DecimalFormat("00").format(c.get(Calendar.SECOND)).getBytes("UTF8"));
			buf.Add("Z".getBytes("UTF8"));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		// Years 1950 to 2049 use tag 0x17 and skip the two century digits, leaving 13 bytes; other
		// years use tag 0x18 with all 15 bytes.
		if (c.get(Calendar.YEAR) <= 2049 && c.get(Calendar.YEAR) >= 1950)
		{
			addSpecific((byte) 0x17, buf.Next(2).Copy(13));
		}
		else
		{
			addSpecific((byte) 0x18, buf.Copy(15));
		}
	}

	//添加已编码的对象。
	public final void addObject(byte[] encoded)
	{
		int len = encoded.length;
		enlarge(len);
		pOut.UpdateData(encoded, len);
		pOut.Next(len);
	}

	//添加已编码对象的前 encodedLen 字节。
	public final void addObject(byte[] encoded, int encodedLen)
	{
		enlarge(encodedLen);
		pOut.UpdateData(encoded, encodedLen);
		pOut.Next(encodedLen);
	}

	//添加已编码的对象，并将其标签替换为 classtag（隐式标记）。
	public final void addObjectImplicit(byte classtag, byte[] drv)
	{
		int vs = drv.length;
		enlarge(vs);
		// The full encoding is copied first, and then its first byte is overwritten with classtag
		// before the cursor moves past it; the length and content stay as they were.
		pOut.UpdateData(drv, vs);
		pOut.Set(classtag);
		pOut.Next(vs);
	}

	//添加 DER 编码的参数，长度由其编码决定。
	public final void addDerParams(byte[] der)
	{
		// Only the first sz bytes, as sized by Ddec.DerGetTotalSize, are appended, and nothing is
		// added when that size is not positive.
		int sz = Ddec.DerGetTotalSize(der);
		if (sz > 0)
			addObject(der, sz);
	}



	//标量。
	//布尔值。
	public final void addBool(boolean val)
	{
		enlarge(1);
		pOut.Set((byte) 0x01);
		pOut.Next();
		pOut.Set((byte) 0x01);
		pOut.Next();
		// True is written as FF, and the element is always three bytes.
		pOut.Set((byte) (val ? 0xFF : 0x00));
		pOut.Next();
	}

	//空值（NULL）。
	public final void addNull()
	{
		enlarge(0);
		pOut.Set((byte) 0x05);
		pOut.Next();
		pOut.Set((byte) 0);
		pOut.Next();
	}




	//--------------------------------------内部方法和fields--------------------------------用于编码。
	private Pointer boxPtr;
	/**
	 * Capacity of the current buffer; enlarge keeps at least 30 spare bytes beyond what is about
	 * to be written.
	 */
	private int boxSize = 768;
	private Pointer pStart;
	private Pointer pOut;




	//已保存/已恢复的元素地址和大小。
	private int seqLst[] = new int[30];
	/**
	 * seqLst[seqDeep] holds the tag offset of the innermost open element. seqDeep 0 means none is
	 * open, and End or Stop then does nothing.
	 */
	private int seqDeep;
	//必要时扩大缓冲区，以便添加 nElements 字节。
	private void enlarge(int nElements)
	{
		int oldSize = getSize();
		// The 30-byte slack also leaves room for correctLength to shift content right by up to
		// four bytes without another check.
		if ((oldSize + nElements + 30) < boxSize)
			return;
		int newSize = boxSize + nElements + 2048;
		byte[] _data = new byte[newSize];
		System.arraycopy(boxPtr.getData(), 0, _data, 0, boxPtr.getData().length);
		boxPtr = new Pointer(_data);
		boxSize = newSize;
		// Any other Pointer still refers to the old array, so pStart and pOut are rebuilt on the
		// new one at the same offsets.
		pStart = boxPtr.ClonePos(0);
		pOut = boxPtr.ClonePos(oldSize);
	}




	/**
	 * Writes a DER length at pOut and returns how many bytes it took. Lengths up to 127 take the
	 * short form; longer ones take 0x81 to 0x84 followed by that many big-endian bytes, so 300
	 * gives 82 01 2C.
	 */
	private int addLength(int Length)
	{
		if (Length <= 127)
		{
			pOut.Set((byte) Length);
			pOut.Next();
			return 1;
		}

		if (Length <= 0xFF)
		{
			pOut.Set((byte) (0x80 | 1));
			pOut.Next();
			pOut.Set((byte) (Length >> 0));
			pOut.Next();
			return 2;
		}

		if (Length <= 0xFFFF)
		{
			pOut.Set((byte) (0x80 | 2));
			pOut.Next();
			pOut.Set((byte) (Length >> 8));
			pOut.Next();
			pOut.Set((byte) (Length >> 0));
			pOut.Next();
			return 3;
		}

		if (Length <= 0xFFFFFF)
		{
			pOut.Set((byte) (0x80 | 3));
			pOut.Next();
			pOut.Set((byte) (Length >> 16));
			pOut.Next();
			pOut.Set((byte) (Length >> 8));
			pOut.Next();
			pOut.Set((byte) (Length >> 0));
			pOut.Next();
			return 4;
		}
		pOut.Set((byte) (0x80 | 4));
		pOut.Next();
		pOut.Set((byte) (Length >> 24));
		pOut.Next();
		pOut.Set((byte) (Length >> 16));
		pOut.Next();
		pOut.Set((byte) (Length >> 8));
		pOut.Next();
		pOut.Set((byte) (Length >> 0));
		pOut.Next();
		return 5;
	}



	//修正 ValOfs 处元素的长度；长度需要多于一个字节时，将内容右移。
	private int correctLength(int ValOfs, int NewSz)
	{
		// addLength is reused by pointing pOut at a scratch buffer for a moment; dl is how many
		// bytes beyond the single placeholder the length needs.
		Pointer LenBuf = new Pointer(new byte[5]);
		Pointer oldPtr = pOut;
		pOut = LenBuf.ClonePos(0);
		int LenSz = addLength(NewSz);
		int dl = LenSz - 1;
		pOut = oldPtr;

		// The content starts two bytes past ValOfs. For 200 bytes of content the length is 81 C8,
		// so dl is 1 and the content moves one byte right while pOut advances by 1 to match.
		Pointer VPtr = pStart.ClonePos(ValOfs + 2);
		Pointer p = VPtr.ClonePos(dl);
		if (dl != 0)
		{
			pOut.Next(dl);
			// UpdateData copies the source to a new array first, so the overlapping source and
			// target ranges do not corrupt each other.
			p.UpdateData(VPtr, NewSz);
		}
		// Steps back to the placeholder byte, writes the length bytes there, and then restores
		// VPtr.
		VPtr.Prev().UpdateData(LenBuf, LenSz);
		VPtr.Next();
		return LenSz;
	}




	/**
	 * Encodes the dotted OID at pData and returns the byte count. Only a single-digit first arc is
	 * read, and p starts at 2 to skip it and its dot. That arc is folded into the second as 40 *
	 * first + second, and each arc is written in base 128, high groups first with bit 8 set, so
	 * "1.2.840" gives 2A 86 48.
	 */
	private int oidstr2Octets(String ss, Pointer pData)
	{
		int oldPos = pData.getPosition();
		int p = 2; //解析位置
		int fid = (int) ss.charAt(0) - '0';
		int id = 0;
		while (p != ss.length())
		{
			for (; (p != ss.length()) && ss.charAt(p) != '.'; p++)
			{
				id = id * 10 + ((int) ss.charAt(p) - '0');
			}
			if ((p != ss.length()) && ss.charAt(p) == '.')
				p++;
			for (int i = 4; i >= 1; i--)
			{
				if ((id >> (i * 7)) != 0)
				{
					pData.Set((byte) (((id >> (i * 7)) & 0x7F) | 0x80));
					pData.Next();
				}
			}
			if (fid >= 0)
				id += 40 * fid;
			pData.Set((byte) ((id >> 0) & 0x7F));
			pData.Next();
			id = 0;
			fid = -1;
		}
		return pData.getPosition() - oldPos;
	}


}
