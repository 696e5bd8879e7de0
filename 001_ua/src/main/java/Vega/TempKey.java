/*
 * Holds a key record (three ints, two 8-byte ids, an 8-int Key and a 2-int Sinh) and packs it to
 * or from a fixed little-endian layout, with Load reading exactly what Save writes.
 */
package Vega;

public class TempKey implements Struct {
  public int  SysId, CN, CNR;
  public int[] Key, Sinh;
  public byte[] Id, IdR;

  @Override
  public int Size() {return 68;}
  
  @Override
  public int ErrC() {
    return 0;
  }
  
  private void Allc() {
    Key=new int[8]; Sinh=new int[2];
    Id=new byte[8]; IdR=new byte[8];
  }

  public TempKey() {
    Allc();
  }

  @Override
  public void Save(byte[] B, int i) {
    TConv.I2B(B, i, SysId);                      i+=4;
    TConv.I2B(B, i, CN);                         i+=4;
    TConv.I2B(B, i, CNR);                        i+=4;
    TConv.B2B(B, i, Id, 0, 8);         i+=8;
    TConv.B2B(B, i, IdR, 0, 8);        i+=8;
    // Key starts at offset 28 and Sinh at offset 60.
    TConv.I2B(B, i, Key, 8);
    TConv.I2B(B, i+32, Sinh, 2);
  }

  @Override
  public void Load(byte[] B, int i) {
    SysId=TConv.B2I(B, i);  i+=4;
    CN=TConv.B2I(B, i);     i+=4;
    CNR=TConv.B2I(B, i);    i+=4;
    TConv.B2B(Id, 0, B, i, 8);  i+=8;
    TConv.B2B(IdR, 0, B, i, 8); i+=8;
    TConv.B2I(Key, 8, B, i);
    TConv.B2I(Sinh, 2, B, i+32);
  }
  
}
