/*
 * Reads, checks, decrypts and writes a 360-byte secret key file. Reading applies Xcrypt to the
 * whole buffer and checks an MD4 over its first 344 bytes against hSys. It then checks SysId and
 * KrcId and decrypts the 184 bytes from offset 160 with a password key: first the MD4-derived one,
 * then the GOST-hash one. Writing runs the same steps in reverse. Save and Load define the layout
 * every offset here depends on.
 */
package Vega;

import java.io.IOException;
import java.io.RandomAccessFile;

public class SKfile implements Struct
{
  public int Size()
  {
    return 4+2*2+4+4+64+64+
      8+2+4+2+44*3+
      2*2+8*4+
      16+16;
  }
  public int ErrC()
  {
    return 202;
  }
  final static int DcrSKDateX=12577;
  
  protected VtDt AdmDb,AdmDe;
  protected int SysId,AdmCN,AdmCN1,NCurSK,
                       SkaKeyEx,Reserv;
  protected int AdmY[],AdmY1[],SkaKey[],
                       hCrypt[],hSys[];
  protected byte Id[],KrcId[],GrpId[];
  protected SKfk SK[], ReqKey;

  private void Allc()
  {
    SK=new SKfk[2];
    SK[0]=new SKfk();
    SK[1]=new SKfk();
    ReqKey=new SKfk();
    AdmDb=new VtDt();
    AdmDe=new VtDt();
    AdmY=new int[16];
    AdmY1=new int[16];
    SkaKey=new int[8];
    hCrypt=new int[4];
    hSys=new int[4];
    Id=new byte[8];
    KrcId=new byte[2];
    GrpId=new byte[4];
  }
  public SKfile()
  {
    Allc();
  }
  public SKfile(String key,String pwd,Vega_2 vs) throws Verr
  {
    Allc();
    ReadSK(key,pwd,vs);
  }
  private void Err(int err) throws Verr
  {
    // ORs in 0xca, the same 202 that ErrC returns; e.g. 12288 becomes 12490.
    Verr.Err(0xca|err);
  }
  /**
   * Hashes the 8-byte Id followed by the password laid into 32 bytes, giving an eight-int key;
   * use2 selects the GOST hash with the configured init value instead of MD4.
   */
  private int[] GetCrKey(byte id[],String pwd,
      boolean use2,Vega_2 vs)
  {
    int skey[]=new int[8];
    byte pww[]=new byte[32];
    TConv.Str2BL(pww,0,pwd,32);
    if(!use2)
    {
      HashMD4 md=new HashMD4(1);
      md.Step(id,0,8);
      md.Step(pww,0,32);
      md.Get(skey);
    }
    else
    {
      HashGst gst=new HashGst(vs.CFG.HashGstInit,vs.MTH);
      gst.Step(id,0,8);
      gst.Step(pww,0,32);
      gst.Get(skey);
    }
    return skey;
  }
  // Returns true when the decrypted key block fails its hash check
  private boolean DcrSK(byte p[],int key[],Vega_2 vs)
  {
    // The 184 bytes span offsets 160..343: three 44-byte SKfk blocks, SkaKeyEx, Reserv, SkaKey and
    // hCrypt, processed as 23 eight-byte blocks.
    int len=184;
    byte p1[]=new byte[len];
    Gst gst;
    TConv.B2B(p1,0,p,160,len);
    if(VegaMath.Exist) VegaMath.SelectMT(0);
    gst=new Gst(key,vs.MT[0]);
    for(int i=0;i<len;i+=8) gst.GstAD(p1,i);
    // The key array is reused to hold the MD4 of the first 168 decrypted bytes, compared against
    // hCrypt at offset 168.
    HashMD4.GetMD4(key,p1,0,168,0);
    if(Vega_2.CmpHash(key,TConv.B2I(4,p1,168))) return true;
    // Only a passing check writes the plaintext back, so a failed try leaves p intact for the
    // second key.
    TConv.B2B(p,160,p1,0,len);
    return false;
  }
  private byte[] ReadSKF(String key) throws Verr
  {
    byte p[]=new byte[Size()];
    try
    {
      RandomAccessFile kf=new RandomAccessFile(key,"r");
      // A length other than Size() and any IO failure both raise the same error.
      if(kf.length()!=Size()) Err(12288);
      kf.readFully(p);
      kf.close();
    }
    catch(IOException e)
    {
      Err(12288);
    }
    return p;
  }
  private byte[] XcrSK(byte p[]) throws Verr
  {
    int met[]=new int[4];
    Vega_2.Xcrypt(p,0,Size());
    HashMD4.GetMD4(met,p,0,Size()-4*4,0);
    // Load has to come first because hSys is read out of the buffer being checked.
    Load(p,0);
    if(Vega_2.CmpHash(met,hSys)) Err(20480);
    return p;
  }
  protected byte[] ReadSK(String key) throws Verr
  {
    return XcrSK(ReadSKF(key));
  }
  protected void ReadSK(String key,String pwd,Vega_2 vs) throws Verr
  {
    byte p[];
    // A case-insensitive CC:\ prefix sends the read to CCardJ with those four characters stripped.
    if(key.toUpperCase().startsWith("CC:\\"))
    {
      p=XcrSK(CCardJ.Read(key.substring(4),pwd));
    } else p=XcrSK(KeyMgr.Read(key,Size()));
    if(SysId!=vs.CFG.SysId) Verr.Err(209);
    if(!vs.ChkKrcId(Id)) Verr.Err(210);
    // Error 215 is raised only when both derived keys fail the hash check.
    if(DcrSK(p,GetCrKey(Id,pwd,false,vs),vs)&&
       DcrSK(p,GetCrKey(Id,pwd,true,vs),vs)) Verr.Err(215);
    // Reloading picks up the now decrypted SK, ReqKey and SkaKey fields.
    Load(p,0);
    vs.V_Update=false;
  }
  protected void WriteSK(String key,String pwd,Vega_2 vs) throws Verr
  {
    int i;
    byte p[]=new byte[Size()];

    Save(p,0);
    // hCrypt covers bytes 160..327 and is stored at offset 328 (Size()-32) before encryption,
    // matching what DcrSK checks on read.
    HashMD4.GetMD4(hCrypt,p,160,168,0);
    TConv.I2B(p,Size()-32,hCrypt,4);
    if(VegaMath.Exist) VegaMath.SelectMT(0);
    // The GOST-derived key is used when V_InitD compares at or after the VtDt built from
    // DcrSKDateX; otherwise the MD4-derived key is used.
    Gst gst=new Gst(
      GetCrKey(Id,pwd,
        (vs.V_InitD.Cmp(new VtDt(DcrSKDateX))>=0),vs),
                vs.MT[0]);
    i=160;
    for(int j=184;j>0;j-=8)
    { gst.GstA(p,i); i+=8;}
    
    // hSys covers bytes 0..343 after encryption, so XcrSK can verify it right after Xcrypt on
    // read.
    HashMD4.GetMD4(hSys,p,0,Size()-4*4,0);
    TConv.I2B(p,Size()-4*4,hSys,4);
    Vega_2.Xcrypt(p,0,Size());
    if(key.toUpperCase().startsWith("CC:\\"))
    {
      CCardJ.Write(key.substring(4),pwd,p);
    } else KeyMgr.Write(key,p);
  }
  public void Save(byte p[],int pos)
  {
    TConv.I2B(p,pos,SysId);
    pos+=4;
    AdmDb.Save(p,pos);
    pos+=2;
    AdmDe.Save(p,pos);
    pos+=2;
    TConv.I2B(p,pos,AdmCN);
    pos+=4;
    TConv.I2B(p,pos,AdmCN1);
    pos+=4;
    TConv.I2B(p,pos,AdmY,16);
    pos+=16*4;
    TConv.I2B(p,pos,AdmY1,16);
    pos+=16*4;
    TConv.B2B(p,pos,Id,0,8);
    pos+=8;
    TConv.B2B(p,pos,KrcId,0,2);
    pos+=2;
    TConv.B2B(p,pos,GrpId,0,4);
    pos+=4;
    TConv.S2B(p,pos,(short)NCurSK);
    pos+=2;
    SK[0].Save(p,pos);
    pos+=SK[0].Size();
    SK[1].Save(p,pos);
    pos+=SK[1].Size();
    ReqKey.Save(p,pos);
    pos+=ReqKey.Size();
    TConv.S2B(p,pos,(short)SkaKeyEx);
    pos+=2;
    TConv.S2B(p,pos,(short)Reserv);
    pos+=2;
    TConv.I2B(p,pos,SkaKey,8);
    pos+=8*4;
    TConv.I2B(p,pos,hCrypt,4);
    pos+=4*4;
    TConv.I2B(p,pos,hSys,4);
  }
  public void Load(byte p[],int pos)
  {
    SysId=TConv.B2I(p,pos);
    pos+=4;
    AdmDb.Load(p,pos);
    pos+=2;
    AdmDe.Load(p,pos);
    pos+=2;
    AdmCN=TConv.B2I(p,pos);
    pos+=4;
    AdmCN1=TConv.B2I(p,pos);
    pos+=4;
    TConv.B2I(AdmY,16,p,pos);
    pos+=16*4;
    TConv.B2I(AdmY1,16,p,pos);
    pos+=16*4;
    TConv.B2B(Id,0,p,pos,8);
    pos+=8;
    TConv.B2B(KrcId,0,p,pos,2);
    pos+=2;
    TConv.B2B(GrpId,0,p,pos,4);
    pos+=4;
    NCurSK=TConv.B2S(p,pos);
    pos+=2;
    SK[0].Load(p,pos);
    pos+=SK[0].Size();
    SK[1].Load(p,pos);
    pos+=SK[1].Size();
    ReqKey.Load(p,pos);
    pos+=ReqKey.Size();
    SkaKeyEx=TConv.B2S(p,pos);
    pos+=2;
    Reserv=TConv.B2S(p,pos);
    pos+=2;
    TConv.B2I(SkaKey,8,p,pos);
    pos+=8*4;
    TConv.B2I(hCrypt,4,p,pos);
    pos+=4*4;
    TConv.B2I(hSys,4,p,pos);
  }
}
