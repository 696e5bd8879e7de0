/*
 * Serializes a 90-byte signature header and builds one for a key held in SKmem. The constructor
 * takes SysId from the config, CN from the key and UId from the current Vega time, and sets Dt to
 * V_InitD.
 */
package Vega;

public class Sign implements Struct
{
  public int Size()
  {
    return 4*3+2*2+8+2*8*4+2;
  }
  public int ErrC()
  {
    return 0;
  }
  protected VtDt St,Dt;
  protected int SysId,UId,CN;
  protected int hSign;
  protected int S1[],S2[];
  protected byte Id[];
  
  private void Allc()
  {
    St=new VtDt();
    Dt=new VtDt();
    S1=new int[8];
    S2=new int[8];
    Id=new byte[8];
    hSign=SysId=UId=CN=0;
  }
  public Sign()
  {
    Allc();
  }
  protected Sign(SKmem vs,Vega_2 vs2)
  {
    Allc();
    SysId=vs2.CFG.SysId;
    CN=vs.CN;
    UId=VtTm.VegaTime();
    Dt.D=vs2.V_InitD.D;
    St.D=vs2.V_InitD.D;
    St.Add(vs2.CFG.SignVerifyDay);
    // St is V_InitD advanced by SignVerifyDay and capped at the key's end date De; a key ending
    // sooner gives St equal to De.
    if(St.Cmp(vs.De)>0) St.D=vs.De.D;
  }

  protected void Copy(Sign s)
  {
    St.D=s.St.D;
    Dt.D=s.Dt.D;
    SysId=s.SysId;
    UId=s.UId;
    CN=s.CN;
    hSign=s.hSign;
    TConv.I2I(S1,s.S1,8);
    TConv.I2I(S2,s.S2,8);
    TConv.B2B(Id,0,s.Id,0,8);
  }
  public void Save(byte p[],int pos)
  {
    TConv.I2B(p,pos,SysId);
    pos+=4;
    TConv.I2B(p,pos,CN);
    pos+=4;
    TConv.I2B(p,pos,UId);
    pos+=4;
    St.Save(p,pos);
    pos+=2;
    Dt.Save(p,pos);
    pos+=2;
    TConv.B2B(p,pos,Id,0,8);
    pos+=8;
    TConv.I2B(p,pos,S1,8);
    pos+=8*4;
    TConv.I2B(p,pos,S2,8);
    pos+=8*4;
    // Written as a short, so only 16 bits of hSign are kept in the record.
    TConv.S2B(p,pos,(short)hSign);
  }
  public void Load(byte p[],int pos)
  {
    SysId=TConv.B2I(p,pos);
    pos+=4;
    CN=TConv.B2I(p,pos);
    pos+=4;
    UId=TConv.B2I(p,pos);
    pos+=4;
    St.Load(p,pos);
    pos+=2;
    Dt.Load(p,pos);
    pos+=2;
    TConv.B2B(Id,0,p,pos,8);
    pos+=8;
    TConv.B2I(S1,8,p,pos);
    pos+=8*4;
    TConv.B2I(S2,8,p,pos);
    pos+=8*4;
    hSign=TConv.B2S(p,pos);
  }
}
