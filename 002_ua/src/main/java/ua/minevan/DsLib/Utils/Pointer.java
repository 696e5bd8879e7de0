package ua.minevan.DsLib.Utils;

/**
 * Moving position over a shared byte array. ClonePos shares the array, so writes through any clone
 * are visible to all.
 */
public class Pointer
{
	private byte[] data = null;

	private int pos = 0;

	/**
	 * Создание указателя на буфер начиная с текущей позиции pos = 0
	 * 
	 * @param data буфер из которого создается указатель
	 */
	public Pointer(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Создание указателя на буфер с позиции pos
	 * 
	 * @param data буфер из которого создается указатель
	 * @param pos стартовая позиция
	 */
	public Pointer(byte[] data, int pos)
	{
		this.data = data;
		this.pos = pos;
	}

	/**
	 * Получение текущей позиции в буфере
	 * 
	 * @return Позиция в буфере в диапазоне(0..N-1), где N - размер буфера
	 */
	int getPosition()
	{
		return this.pos;
	}

	/**
	 * Установка текущей позиции в буфере
	 * 
	 * @param position позиция в буфере в диапазоне(0..N-1), где N - размер буфера
	 */
	public void SetPosition(int position)
	{
		this.pos = position;
	}

	byte[] getData()
	{
		return this.data;
	}

	/**
	 * Функция копирования данных из буфера начиная с текущей позиции pos
	 * 
	 * @param length количество байтов для копирования, возможные значения: 0, -1, N - где N - колличество копируемых данных
	 * @return массив байтов содержащий копию данных начиная с текущей позиции pos , возможные варианты:
	 *         0 - возвращается null
	 *        -1 - возвращается весь буфер независимо от текущей позиции pos
	 *         N - возвращается N байтов данных начиная с текущей позиции
	 */
	public byte[] Copy(int length)
	{
		// -1 returns the array itself, not a copy, and ignores pos. 0 returns null instead of an
		// empty array.
		if (length == -1)
			return this.data;
		if (length == 0)
			return null;
		byte[] newdat = new byte[length];
		System.arraycopy(this.data, this.pos, newdat, 0, length);
		return newdat;
	}

	/**
	 * Функция копирования данных из текущей позиции pos
	 * в буфер назначения, начиная с позиции offset
	 * 
	 * @param dest буфер-приемник
	 * @param offset позиция в приемнике, куда будут записываться данные
	 * @param length количество байтов, которое необходимо скопировать 
	 */
	public void CopyTo(byte[] dest, int offset, int length)
	{
		System.arraycopy(this.data, this.pos, dest, offset, length);
	}

	/**
	 * Функция наращивания буфера и добавления в него массива байтов
	 * 
	 * @param add массив байтов для добавления в конец исходного буфера
	 */
	public void Add(byte[] add)
	{
		byte[] olddata = this.data;
		// Makes a new array, so Pointers made earlier by ClonePos still refer to the old data.
		this.data = new byte[this.data.length + add.length];
		System.arraycopy(olddata, 0, this.data, 0, olddata.length);
		System.arraycopy(add, 0, this.data, this.data.length - add.length, add.length);

	}

	/**
	 * Обновление данными из другого указателя с текущей позиции pos
	 * 
	 * @param from Указатель, содержащий данные для обновления
	 * @param length Количество байтов, которое можно использовать для обновления
	 */
	public void UpdateData(Pointer from, int length)
	{
		// Copying through from.Copy first allows the source and destination ranges to overlap in
		// the same array, as correctLength needs. A length of 0 gets null and throws here.
		System.arraycopy(from.Copy(length), 0, this.data, this.pos, length);
	}

	/**
	 * Обновление данных массива байтов с текущей позиции pos
	 * 
	 * @param from Массив байтов, содержащий данные для обновления
	 * @param length Количество байтов, которое можно использовать для обновления
	 */
	public void UpdateData(byte[] from, int length)
	{
		// A length of 0 is skipped, which lets from be null.
		if (length != 0)
			System.arraycopy(from, 0, this.data, this.pos, length);
	}

	/**
	 * Функция чтения из буфера байта
	 * по текущей позиции pos
	 * Возвращает прочитанное значение как беззнаковую величиину
	 * 
	 * @return байт
	 */
	public int Get()
	{
		return (int) (this.data[this.pos] & 0xFF);
	}

	/**
	 * Функция чтения из буфера байта, начиная с текущей позиции + смещение
	 * Возвращает прочитанное значение как беззнаковую величиину
	 * 
	 * @param offset - смещение относительно текущей позиции
	 * @return байт
	 */
	public int Get(int offset)
	{
		return (int) (this.data[this.pos + offset] & 0xFF);
	}

	/**
	 * Функция записи в буфер байта
	 * по текущей позиции pos
	 * 
	 * @param data записываемые данные
	 */
	public void Set(byte data)
	{
		this.data[this.pos] = data;
	}

	/**
	 *  сдвиг текущей позиции на 1 вперед
	 */
	public Pointer Next()
	{
		this.pos += 1;
		return this;
	}

	/**
	 * сдвиг текущей позиции на n вперед
	 * @param n - сдвиг текущей позиции
	 */
	public Pointer Next(int n)
	{
		this.pos += n;
		return this;
	}

	/**
	 * сдвиг текущей позиции на 1 назад
	 * 
	 */
	public Pointer Prev()
	{
		this.pos -= 1;
		return this;
	}

	/**
	 * сдвиг текущей позиции на n назад
	 * @param n - сдвиг текущей позиции
	 */
	public Pointer Prev(int n)
	{
		this.pos -= n;
		return this;
	}

	/**
	 * сравнение содержимого буфера 
	 * с другим буфером по текущей позиции pos
	 * 
	 * @param other - сравниваемый буфер
	 * @return true - если другой буфер совпадает с текущим 
	 *               по текущей позиции, иначе - false
	 */
	public boolean CompareTo(byte[] other)
	{
		if ((this.data == null) || (other == null))
			return false;
		if ((this.data.length - this.pos) < other.length)
			return false;
		for (int i = 0; i < other.length; i++)
		{
			// Compares only other.length bytes, so a matching prefix counts as equal.
			if (this.data[this.pos + i] != other[i])
				return false;
		}
		return true;
	}

	/**
	 * клонирование текущего указателя на новую позицию
	 * @param offset -  Новое смещение указателя от тек.позиции
	 */
	public Pointer ClonePos(int offset)
	{
		return new Pointer(this.data, this.pos + offset);
	}

	public boolean isNULL()
	{
		return this.data == null; 
	}
}
