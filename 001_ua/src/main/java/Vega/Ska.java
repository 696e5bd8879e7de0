/*
 * A 48-byte key record: two dates, CN at offset 4, the 8-byte Id at 8 and eight ints from 16. Copy
 * duplicates every field, and Load reads the layout Save writes.
 */
package Vega;

public class Ska implements Struct
{
  public int Size()
  {
    return 4+2+2+8+4*8;
  }
  public int ErrC()
  {
    return 206;
  }
  protected VtDt Db=new VtDt(),De=new VtDt();
  protected byte Id[]=new byte[8];
  protected int CN;
  protected int x[]=new int[8];

  protected void Copy(Ska s)
  {
    Db.D=s.Db.D;
    De.D=s.De.D;
    CN=s.CN;
    TConv.I2I(x,s.x,8);
    TConv.B2B(Id,0,s.Id,0,8);
  }
  public void Save(byte p[],int pos)
  {
  Db.Save(p,pos);
  De.Save(p,pos+2);
  TConv.I2B(p,pos+4,CN);
  TConv.B2B(p,pos+8,Id,0,8);
  TConv.I2B(p,pos+8+8,x,8);
  }
  public void Load(byte p[],int pos)
  {
  Db.Load(p,pos);
  De.Load(p,pos+2);
  CN=TConv.B2I(p,pos+4);
  TConv.B2B(Id,0,p,pos+8,8);
  TConv.B2I(x,8,p,pos+8+8);
  }
}
