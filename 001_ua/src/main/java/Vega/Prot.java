/*
 * Builds a 68-byte protocol record for one event and passes it to the database layer. The
 * constructor stamps the time and takes over the pending Pi bytes. It also uses the event number
 * and CFG.ProtFlg to decide whether results below 200 are dropped. Set then fills the ids and
 * Write hashes the record before calling VS.DB.PrtReq0. Save and Load share one field order, so
 * they must change together.
 */
package Vega;

public class Prot implements Struct
{
  public int Size()
  {
    return 4+2*2+8+8+4+4+2+18+4*4;
  }
  public int ErrC()
  {
    return 225;
  }
  final static int PR_LOAD =   1;
  final static int PR_DEL  =   2;
  final static int PR_MAIL =   3;
  final static int PR_UPD =    4;
  final static int PR_UPDADM = 5;
  final static int PR_ENSIGN = 6;
  final static int PR_CHECK =  7;
  final static int PR_KEYGEN = 8;
  final static int PR_CRYPT =  9;
  final static int PR_DCRYPT = 10;
                                        
  protected VtDt Dsg=new VtDt();
  protected int Tm,CN,UId;
  protected int Ev;
  protected int Ret;
  protected int Hash[]=new int[4];
  protected byte Id[]=new byte[8];
  protected byte IdR[]=new byte[8];
  protected byte Pinfo[]=new byte[18];

  private boolean Nw;
  private Vega_2 VS;

  protected Prot(int iev,Vega_2 vs)
  {
    VS=vs;
    // Nw is true for event numbers outside 1..10 or when bit iev-1 of ProtFlg is set; e.g. iev=3
    // tests mask 4.
    Nw=(iev<1 || iev>10 || (VS.CFG.ProtFlg&(1<<(iev-1)))!=0)?true:false;
    Ev=iev;
    Ret=0;
    UId=CN=0;
    Dsg.D=0;
    Tm=VtTm.VegaTime();
    // Pi is taken over into Pinfo and then cleared
    TConv.B2B(Pinfo,0,VS.Pi,0,18);
    TConv.Str2BLsp(VS.Pi,0,"",18);
    TConv.Str2BLsp(Id,0,"",8);
    TConv.Str2BLsp(IdR,0,"",8);
  }
  protected void Set(int cn,int uid,VtDt dsg,byte id[],byte idr[])
  {
    CN=cn;
    UId=uid;
    // A null argument keeps the value the constructor set.
    if(dsg!=null) Dsg.D=dsg.D;
    if(idr!=null) TConv.B2B(IdR,0,idr,0,8);
    if(id!=null) TConv.B2B(Id,0,id,0,8);
  }
  protected void Write(int err) throws Verr
  {
    // With Nw set, only results of 200 or more reach the database.
    if(Nw && err<200) return;
    Ret=err;
    byte p[]=new byte[Size()];
    Save(p,0);
    // The buffer exists only to hash its first 52 bytes; the trailing 16 hash bytes are left out,
    // so Hash covers every other field including the Ret just set.
    HashMD4.GetMD4(Hash,p,0,Size()-4*4,0);
    VS.DB.PrtReq0(this);
  }
  public void Save(byte p[],int pos)
  {
    TConv.I2B(p,pos,Tm);
    pos+=4;
    TConv.S2B(p,pos,(short)Ev);
    pos+=2;
    TConv.S2B(p,pos,(short)Ret);
    pos+=2;
    TConv.B2B(p,pos,Id,0,8);
    pos+=8;
    TConv.B2B(p,pos,IdR,0,8);
    pos+=8;
    TConv.I2B(p,pos,CN);
    pos+=4;
    TConv.I2B(p,pos,UId);
    pos+=4;
    Dsg.Save(p,pos);
    pos+=2;
    TConv.B2B(p,pos,Pinfo,0,18);
    pos+=18;
    TConv.I2B(p,pos,Hash,4);
  }
  public void Load(byte p[],int pos)
  {
    Tm=TConv.B2I(p,pos);
    pos+=4;
    Ev=TConv.B2S(p,pos);
    pos+=2;
    Ret=TConv.B2S(p,pos);
    pos+=2;
    TConv.B2B(Id,0,p,pos,8);
    pos+=8;
    TConv.B2B(IdR,0,p,pos,8);
    pos+=8;
    CN=TConv.B2I(p,pos);
    pos+=4;
    UId=TConv.B2I(p,pos);
    pos+=4;
    Dsg.Load(p,pos);
    pos+=2;
    TConv.B2B(Pinfo,0,p,pos,18);
    pos+=18;
    TConv.B2I(Hash,4,p,pos);
  }
}
