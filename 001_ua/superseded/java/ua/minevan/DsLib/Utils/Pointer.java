/*
 * A byte-array cursor: data is the array and pos an index into it, which Next and Prev move
 * without bounds checks. ClonePos makes a second cursor on the same array, so a write through one
 * is seen by the others. Add swaps in a larger array that existing clones do not see.
 */
package ua.minevan.DsLib.Utils;

public class Pointer
{

	int getPosition()
	{
		return pos;
	}

	public void SetPosition(int position)
	{
		this.pos = position;
	}

	byte[] getData()
	{
		return data;
	}

	public byte[] Copy(int size)
	{
		// A size of -1 hands back the backing array itself and 0 gives null; any other size copies
		// that many bytes from pos.
		if (size == -1)
		{
			return data;
		}
		if (size == 0)
		{
			return null;
		}
		byte[] b = new byte[size];
		System.arraycopy(data, pos, b, 0, size);
		return b;
	}

	public void Add(byte[] bb)
	{
		byte[] data1 = data;
		data = new byte[data.length + bb.length];
		System.arraycopy(data1, 0, data, 0, data1.length);
		System.arraycopy(bb, 0, data, data.length - bb.length, bb.length);
	}

	public void UpdateData(Pointer updateData, int size)
	{
		// The source is copied out first, so overlapping ranges in the same array are moved
		// correctly.
		System.arraycopy(updateData.Copy(size), 0, data, pos, size);
	}

	public void UpdateData(byte[] updateData, int size)
	{
		if (size != 0)
			System.arraycopy(updateData, 0, data, pos, size);
	}

	public int Get()
	{
		return Get(0);
	}

	public int Get(int i)
	{
		// Masking with 0xFF returns the byte unsigned, from 0 to 255.
		return data[pos + i] & 0xFF;
	}

	public void Set(byte b)
	{
		data[pos] = b;
	}

	public Pointer(byte[] bb)
	{
		data = bb;
	}

	public Pointer Next()
	{
		pos++;
		return this;
	}

	public Pointer Next(int i)
	{
		pos += i;
		return this;
	}

	public Pointer Prev()
	{
		pos--;
		return this;
	}

	public Pointer Prev(int i)
	{
		pos -= i;
		return this;
	}

	public boolean CompareTo(byte[] b)
	{
		if ((data == null) || (b == null))
			return false;
		// Compares b with the bytes from pos on, giving false when fewer than b.length bytes
		// remain.
		if ((data.length - pos) < b.length)
			return false;
		for (int i = 0; i < b.length; i++)
		{
			if (data[pos + i] != b[i])
				return false;
		}
		return true;
	}

	public Pointer ClonePos(int addPosition)
	{
		Pointer p = new Pointer(data);
		p.SetPosition(pos + addPosition);
		return p;
	}

	public boolean isNULL()
	{
		return (data == null);
	}


	private byte[] data = null;
	private int pos = 0;

}
