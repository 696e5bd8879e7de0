/*
 * Contract for fixed-size binary records: byte size, error code, and save and load at an offset.
 */
package Vega;

public interface Struct
{
  public int Size();
  public int ErrC();
  public void Save(byte p[],int pos);
  public void Load(byte p[],int pos);
}
