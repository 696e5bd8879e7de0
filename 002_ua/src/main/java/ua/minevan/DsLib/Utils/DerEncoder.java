package ua.minevan.DsLib.Utils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds DER data in a growing buffer. Nesting depth is limited by the 30-slot sequenceStarts
 * array; slot 0 is never used.
 */
public class DerEncoder
{

	private Pointer boxPointer;

	private Pointer out;

	private Pointer start;

	private int boxSize;

	private int[] sequenceStarts = new int[30];

	private int sequenceDepth;

	/**
	 * Конструктор DerEncoder, по-умолчанию размер буфера для упаковки равен 768 байт.
	 */
	public DerEncoder()
	{
		this.boxSize = 768;
		this.boxPointer = new Pointer(new byte[this.boxSize]);
		this.start = boxPointer.ClonePos(0);
		this.out = this.start.ClonePos(0);
		sequenceDepth = 0; // только что создали, это уровень 0
	}

	/**
	 * Возвращает количество байт упакованных данных
	 * 
	 * @return Количество байт упакованных данных .
	 */
	public final int getSize()
	{
		return out.getPosition() - start.getPosition();
	}

	/**
	 * Возвращает массив байтов упакованных данных.
	 * 
	 * @return Массив, содержащий упакованные данные объекта.
	 */
	public final byte[] getEncoded()
	{
		return start.Copy(getSize());
	}

	/**
	 * Открывает новый объект произвольного типа
	 * 
	 * @param aTag
	 *            Code of universal class
	 */
	public final void SpecificBegin(byte aTag)
	{
		// enlarge(0) still guarantees 30 spare bytes, so the two header bytes always fit.
		enlarge(0); // убедится что еще хотя бы 2 байта в массиве будет + спец содержимое
		sequenceDepth += 1;
		// Records the offset of the tag byte. The 0x80 placeholder length is later fixed by
		// SpecificEnd or SpecificStop.
		this.sequenceStarts[sequenceDepth] = getSize();
		this.out.Set(aTag);
		this.out.Next().Set((byte) (0x80));
		this.out.Next();
	}

	/**
	 * Закрывает текущий объект произвольного типа
	 */
	public final void SpecificEnd()
	{
		if (sequenceDepth == 0) // что именно закрывать на уровне 0?
			return;
		// Content length excludes the 2 header bytes. Example: tag at 10, size now 50, so the
		// length is 38.
		int length = getSize() - sequenceStarts[sequenceDepth] - 2;
		// If the length needs more than one byte, correctLength shifts the content right to make
		// room.
		correctLength(sequenceStarts[sequenceDepth], length);
		sequenceDepth -= 1;
	}

	/**
	 * Закрывает текущий объект произвольного типа при подсчете длина не учитывается
	 */
	public final void SpecificStop()
	{
		if (sequenceDepth == 0) // что именно закрывать на уровне 0?
			return;
		enlarge(0); // убедится что еще хотя бы 3 байта в массиве будет
		// Moves start forward temporarily to rewrite the length byte as 0x80 (indefinite), then
		// moves it back.
		this.start.Next(sequenceStarts[sequenceDepth] + 1).Set((byte) (0x80));
		this.start.Prev(sequenceStarts[sequenceDepth] + 1);
		// Writes the two zero bytes that end an indefinite-length form.
		this.out.Set((byte) (0));
		this.out.Next().Set((byte) (0));
		this.out.Next();
		sequenceDepth -= 1;
	}

	/** 
	 * Создает новый вложенный объект SEQUENCE
	 */
	public final void SeqBegin()
	{
		SpecificBegin((byte) 0x30);
	}

	/**
	 * Завершает создание текущего объекта последовательности.
	 */
	public final void SeqEnd()
	{
		SpecificEnd();
	}

	/**
	 * Создает новый вложенный объект SEQUENCE при подсчете длина не учитывается
	 */
	public final void SeqStop()
	{
		SpecificStop();
	}

	/**
	 * Создает новый вложенный объект SET
	 */
	public final void SetBegin()
	{
		SpecificBegin((byte) 0x31);
	}

	/**
	 * Завершает создание текущего объекта SET.
	 */
	public final void SetEnd()
	{
		SpecificEnd();
	}

	/**
	 * Создает новый вложенный объект OCTETSTRING
	 */
	public final void OctetBegin()
	{
		SpecificBegin((byte) 0x04);
	}

	/**
	 * Завершает создание текущего объекта OCTETSTRING.
	 */
	public final void OctetEnd()
	{
		SpecificEnd();
	}

	/**
	 * Создает новый вложенный объекта BIT STRING.
	 */
	public final void BitstringBegin()
	{
		SpecificBegin((byte) 0x03);
		// The first content byte of a BIT STRING is the unused-bit count, fixed here at 0.
		this.out.Set((byte) 0);
		this.out.Next();
	}

	/**
	 * Завершает создание текущего BIT STRING.
	 */
	public final void BitstringEnd()
	{
		SpecificEnd();
	}

	/**
	 * Функция добавления INTEGER
	 * 
	 * @param value
	 *            Число типа int
	 */
	public final void addInteger(int value)
	{
		byte[] data = new byte[4];
		data[0] = (byte) value;
		data[1] = (byte) (value >> 8);
		data[2] = (byte) (value >> 16);
		data[3] = (byte) (value >> 24);
		// Bytes are little-endian; addSignedBigintLSB drops redundant sign bytes. Example: 5 gives
		// 02 01 05, and -1 gives 02 01 FF.
		addSignedBigintLSB(data, 4);
	}

	/**
	 * Функция добавления OCTETSTRING
	 * 
	 * @param value
	 *            Массив байт, который нужно сконвертировать в OCTETSTRING
	 */
	public final void addOctets(byte[] value)
	{
		addSpecific((byte) 0x04, value);
	}

	/**
	 * Функция добавления OCTETSTRING, с заменой режима LSB на MSB.
	 * 
	 * @param value
	 *            Массив байт, который нужно сконвертировать в OCTETSTRING
	 */
	public final void addOctetsReverse(byte[] value)
	{
		byte[] rvalue = new byte[value.length];
		for (int i = 0; i < value.length; i++)
		{
			rvalue[i] = value[value.length - 1 - i];
		}
		addSpecific((byte) 0x04, rvalue);
	}

	/**
	 * Функция добавления BIT STRING.
	 * 
	 * @param value
	 *            Массив байт, который нужно сконвертировать в BITSTRING
	 * @param len
	 *            Длина массива байт
	 * @param crop
	 *            Количество наполнещих бит
	 */
	public final void addBitstring(byte[] value, int len, int crop)
	{
		enlarge(len);
		this.out.Set((byte) 0x03);
		this.out.Next();
		// The extra byte counted in the length is the crop (unused bits) byte.
		this.addLength(len + 1);
		this.out.Set((byte) crop);
		this.out.Next();
		this.out.UpdateData(value, len);
		this.out.Next(len);
	}

	/**
	 * Функция добавления BIT STRING с заменой режима LSB на MSB.
	 * 
	 * @param value
	 *            Массив байт, который нужно сконвертировать в BITSTRING.
	 * @param len   
	 *            длина массива байт
	 * @param crop
	 *            Количество наполнещих бит.
	 */
	public final void addBitstringReverse(byte[] value, int len, int crop)
	{
		enlarge(len);
		this.out.Set((byte) 0x03);
		this.out.Next();
		this.addLength(len + 1);
		this.out.Set((byte) crop);
		this.out.Next();
		for (int i = len - 1; i >= 0; i--)
		{
			this.out.Set(value[i]);
			this.out.Next();
		}
	}

	/**
	 * Функция добавления целых(BigInteger) чисел в кодировке LSB
	 * 
	 * @param value
	 *            Массив байт, который нужно сконвертировать в bigint
	 */
	public final void addBigintLSB(byte[] value)
	{
		int len = value.length;
		enlarge(len);
		this.out.Set((byte) 0x02);
		this.out.Next();
		int ptr = len;
		// Trailing zero bytes in LSB order are leading zeros of the value. At least one byte is
		// kept, and an empty array throws.
		while (ptr > 1 && value[ptr - 1] == 0)
			ptr -= 1;
		// If the top bit is set, a 0x00 byte is added in front so the value stays positive.
		// Example: 0x80 is encoded as 02 02 00 80.
		int bfirst = (value[ptr - 1] >> 7) & 1;
		this.addLength(bfirst + ptr);

		if (bfirst != 0)
		{
			this.out.Set((byte) (0));
			this.out.Next();
		}

		for (int i = ptr - 1; i >= 0; i--)
		{
			this.out.Set(value[i]);
			this.out.Next();
		}
	}

	/**
	 * Функция добавления целых (BigInteger) чисел в кодировке MSB
	 * 
	 * @param value
	 *            Массив байтов, который нужно сконвертировать в BigInteger.
	 */
	public final void addBigintMSB(byte[] value)
	{
		Pointer val = new Pointer(value);
		int ptr = value.length;
		int len = ptr;
		enlarge(len);
		this.out.Set((byte) 0x02);
		this.out.Next();
		// Skips leading zeros but keeps one byte, so an all-zero value encodes as 02 01 00.
		while (ptr > 1 && val.Get() == 0)
		{
			ptr -= 1;
			val.Next();
		}
		int bfirst = 1;
		if (ptr > 0)
			bfirst = ((val.Get() & 0xFF) >> 7) & 1;
		this.addLength(bfirst + ptr);
		if (bfirst != 0)
		{
			this.out.Set((byte) (0));
			this.out.Next();
		}
		for (int i = 0; i < ptr; i++)
		{
			this.out.Set((byte) val.Get(i));
			this.out.Next();
		}

	}

	/**
	 * Функция добавления специфичного объекта в виде строки
	 * 
	 * @param typ
	 *            Код универсального класса
	 * @param value
	 *            Строка
	 */
	public final void addSpecific(byte typ, String value)
	{
		byte[] vals = null;
		try
		{
			// A missing UTF-8 charset would leave vals null, which then encodes as zero-length
			// content.
			vals = value.getBytes("UTF8");
		}
		catch (java.io.UnsupportedEncodingException e)
		{
		}
		addSpecific(typ, vals);
	}

	/**
	 * Функция для добавления специфичного объекта байтового массива - перегрузка addSpecific(typ, pointer, length)
	 * 
	 * @param typ
	 *            Код универсального класса
	 * @param values
	 *            Массив байтов
	 */
	public final void addSpecific(byte typ, byte[] values)
	{
		addSpecific(typ, values, values == null ? 0 : values.length);
	}

	/**
	 * Добавление специфичного объекта
	 * 
	 * @param typ
	 *            Код универсального класса
	 * @param value
	 *            Массив байтов.
	 * @param len
	 *            Количество байтов, которые необходимо преобразовать
	 */
	public final void addSpecific(byte typ, byte[] value, int len)
	{
		enlarge(len);
		this.out.Set(typ);
		this.out.Next();
		this.addLength(len);
		this.out.UpdateData(value, len);
		this.out.Next(len);
	}

	/**
	 * Функция добавления OBJECT IDENTIFIER
	 * 
	 * @param str
	 *            "1.2.3.4"
	 */
	public final void addOid(String str)
	{
		// Reserves 64 bytes for the OID; much longer OIDs could run past the buffer.
		enlarge(64);
		int start = this.getSize();
		this.out.Set((byte) 0x06);
		this.out.Next();
		this.out.Set((byte) 0);
		this.out.Next();
		int len = oidstr2Octets(str, this.out.ClonePos(0));
		this.out.Next(len);
		// The length is written as 0 first and then patched once the encoded size is known.
		this.correctLength(start, len);
	}
	
	/**
	 * Функция добавления данных времени
	 * 
	 * @param t
	 *            Данные времени
	 */
	public final void addTime(long t)
	{
		Calendar gc = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gc.setTimeInMillis(t);
		Pointer timeStr = new Pointer(new byte[0]);
		try
		{
			timeStr.Add(new java.text.DecimalFormat("0000").format(gc.get(Calendar.YEAR)).getBytes("UTF8"));
			timeStr.Add(new java.text.DecimalFormat("00").format(gc.get(Calendar.MONTH) + 1).getBytes("UTF8"));
			timeStr.Add(new java.text.DecimalFormat("00").format(gc.get(Calendar.DAY_OF_MONTH)).getBytes("UTF8"));
			timeStr.Add(new java.text.DecimalFormat("00").format(gc.get(Calendar.HOUR_OF_DAY)).getBytes("UTF8"));
			timeStr.Add(new java.text.DecimalFormat("00").format(gc.get(Calendar.MINUTE)).getBytes("UTF8"));
			timeStr.Add(new java.text.DecimalFormat("00").format(gc.get(Calendar.SECOND)).getBytes("UTF8"));
			timeStr.Add("Z".getBytes("UTF8"));
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Years 1950 to 2049 use UTCTime (tag 23, two-digit year, 13 chars). Other years use
		// GeneralizedTime (tag 24, 15 chars).
		if (gc.get(Calendar.YEAR) <= 2049 && gc.get(Calendar.YEAR) >= 1950)
			this.addSpecific((byte) 23, timeStr.Next(2).Copy(13));
		else
			this.addSpecific((byte) 24, timeStr.Copy(15));
	}

	public final void addObject(byte[] values)
	{
		int len = values.length;
		enlarge(len);
		this.out.UpdateData(values, len);
		this.out.Next(len);
	}

	public final void addObject(byte[] values, int len)
	{
		enlarge(len);
		this.out.UpdateData(values, len);
		this.out.Next(len);
	}

	/**
	 * The tag is written at the current position, over the first byte of values, replacing its
	 * original tag.
	 */
	public final void addObjectImplicit(byte typ, byte[] values)
	{
		int len = values.length;
		enlarge(len);
		this.out.UpdateData(values, len);
		this.out.Set(typ);
		this.out.Next(len);
	}

	/**
	 * Функция добавления готовых DER-данных, длина берется из их заголовка.
	 * 
	 * @param value
	 *            упакованые данные по формату der
	 */
	public final void addDerParams(byte[] value)
	{
		// Copies only as many bytes as the DER header declares, so any trailing bytes are ignored.
		// A size of 0 or less adds nothing.
		int chlen = Ddec.DerGetTotalSize(value);
		if (chlen > 0)
			addObject(value, chlen);
	}

	/**
	 * Функция добавления логического BOOL типа.
	 * 
	 * @param val
	 *            Логические данные
	 */
	public final void addBool(boolean val)
	{
		enlarge(1);
		this.out.Set((byte) 0x01);
		this.out.Next();
		this.out.Set((byte) 1);
		this.out.Next();
		this.out.Set(val ? (byte) 0xFF : (byte) 0x00);
		this.out.Next();
	}

	/**
	 * Функция добавления типа NULL.
	 * 
	 */
	public final void addNull()
	{
		enlarge(0);
		this.out.Set((byte) 0x05);
		this.out.Next();
		this.out.Set((byte) 0);
		this.out.Next();
	}

	private void addSignedBigintLSB(byte[] value, int len)
	{
		enlarge(len);
		this.out.Set((byte) 0x02);
		this.out.Next();
		if ((int) (value[len - 1] & 0xFF & 0x80) == 0) // неотрицательное число
		{
			// Drops a leading 0x00 only when the next byte keeps bit 7 clear, so the sign is kept.
			while (len > 1 && value[len - 1] == 0 && (int) (value[len - 2] & 0xFF & 0x80) == 0)
				len--;
		}
		else { // отрицательное число
			// Drops a leading 0xFF only when the next byte keeps bit 7 set.
			while (len > 1 && (int) (value[len - 1] & 0xFF) == 0xFF && (int) (value[len - 2] & 0xFF & 0x80) != 0)
				len--;
		}
		this.addLength(len);
		for (int i = len - 1; i >= 0; i--)
		{
			this.out.Set(value[i]);
			this.out.Next();
		}
	}

	private void enlarge(int len)
	{
		int datalen = this.getSize();
		// Keeps at least 30 spare bytes for headers written without their own size check.
		if (datalen + len + 30 < this.boxSize)
			return;
		int newboxsize = this.boxSize + len + 2048;
		byte[] newbox = new byte[newboxsize];
		// Both start and out must be rebuilt, because Pointer keeps a reference to the old array.
		System.arraycopy(this.boxPointer.getData(), 0, newbox, 0, this.boxPointer.getData().length);
		this.boxPointer = new Pointer(newbox);
		this.boxSize = newboxsize;
		this.start = this.boxPointer.ClonePos(0);
		this.out = this.boxPointer.ClonePos(datalen);
	}

	/**
	 * Definite-length form. Example: 200 gives 81 C8, and 300 gives 82 01 2C. Returns the number
	 * of bytes written.
	 */
	private int addLength(int len)
	{
		if (len <= 127)
		{
			this.out.Set((byte) (len));
			this.out.Next();
			return 1;
		}
		else if (len <= 255)
		{
			this.out.Set((byte) (0x81));
			this.out.Next();
			this.out.Set((byte) (len));
			this.out.Next();
			return 2;
		}
		else if (len <= 65535)
		{
			this.out.Set((byte) (0x82));
			this.out.Next();
			this.out.Set((byte) (len >> 8));
			this.out.Next();
			this.out.Set((byte) (len));
			this.out.Next();
			return 3;
		}
		else if (len <= 16777215)
		{
			this.out.Set((byte) (0x83));
			this.out.Next();
			this.out.Set((byte) (len >> 16));
			this.out.Next();
			this.out.Set((byte) (len >> 8));
			this.out.Next();
			this.out.Set((byte) (len));
			this.out.Next();
			return 4;
		}
		this.out.Set((byte) (0x84));
		this.out.Next();
		this.out.Set((byte) (len >> 24));
		this.out.Next();
		this.out.Set((byte) (len >> 16));
		this.out.Next();
		this.out.Set((byte) (len >> 8));
		this.out.Next();
		this.out.Set((byte) (len));
		this.out.Next();
		return 5;
	}

	private int correctLength(int dataPos, int len)
	{
		Pointer lenBuff = new Pointer(new byte[5]);
		Pointer oldOut = this.out;
		// Writes the length into a scratch buffer first to learn its size before changing the
		// output.
		this.out = lenBuff.ClonePos(0);
		int lenlen = this.addLength(len);
		int lenlencor = lenlen - 1;
		this.out = oldOut;
		Pointer datFrom = this.start.ClonePos(dataPos + 2);
		Pointer datTo = datFrom.ClonePos(lenlencor);
		if (lenlencor != 0)
		{
			// The data grows by the extra length bytes, so out moves forward by the same amount.
			this.out.Next(lenlencor);
			datTo.UpdateData(datFrom, len);
		}
		datFrom.Prev().UpdateData(lenBuff, lenlen);
		datFrom.Next();
		return lenlen;
	}

	private int oidstr2Octets(String str, Pointer outp)
	{
		int olen = outp.getPosition();
		int sptr = 2;
		int val = 0;
		// The first arc is one digit, and sptr=2 skips it and its dot. Its value is folded into
		// the second arc as first*40+second.
		int accum = (int) (str.charAt(0) - 48);
		while (sptr != str.length())
		{
			while (sptr != str.length() && (int) (str.charAt(sptr)) != 46)
			{
				val = val * 10 + (int) (str.charAt(sptr) - 48);
				sptr++;
			}
			if (sptr != str.length() && (int) (str.charAt(sptr)) == 46)
				sptr += 1;
			// Writes base-128 groups from the most significant, each with the continuation bit
			// set. Zero groups above the top are skipped, but so are zero groups in the middle.
			for (int i = 4; i >= 1; i--)
			{
				if ((val >> (i * 7)) != 0)
				{
					outp.Set((byte) (0x80 | ((val >> (i * 7)) & 0x7F)));
					outp.Next();
				}
			}
			if (accum >= 0)
			{
				val += accum * 40;
			}
			outp.Set((byte) (val & 0x7F));
			outp.Next();
			val = 0;
			accum = -1;
		}
		return outp.getPosition() - olen;
	}
}
