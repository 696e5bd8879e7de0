/*
 * One 44-byte key slot: dates at offsets 0 and 2, CN at 4, KN at 8 and eight ints from 12. Copy
 * duplicates every field.
 */
package Vega;

public class SKfk implements Struct
{
  public int Size()
  {
    return 2*2+4+4+8*4;
  }
  public int ErrC()
  {
    return 0;
  }
  protected VtDt Db=new VtDt(),De=new VtDt();
  /**
   * A zero KN makes SKInfo.CpySK blank the Id.
   */
  protected int CN,KN;
  protected int x[]=new int[8];

  protected SKfk()
  { }
  protected void Copy(SKfk s)
  {
    Db.D=s.Db.D;
    De.D=s.De.D;
    CN=s.CN;
    KN=s.KN;
    TConv.I2I(x,s.x,8);
  }
  public void Save(byte p[],int pos)
  {
    Db.Save(p,pos);
    De.Save(p,pos+2);
    TConv.I2B(p,pos+4,CN);
    TConv.I2B(p,pos+8,KN);
    TConv.I2B(p,pos+12,x,8);
  }
  public void Load(byte p[],int pos)
  {
    Db.Load(p,pos);
    De.Load(p,pos+2);
    CN=TConv.B2I(p,pos+4);
    KN=TConv.B2I(p,pos+8);
    TConv.B2I(x,8,p,pos+12);
  }
}
