/*
 * Encrypts and decrypts byte buffers in place in 8-byte blocks, using a fresh random Key and Sinh
 * for each message that are handed out as a TempKey processed by VS.CrTK and recovered by
 * VS.DcrTK. CrStart must run before CrStep and GetTempKey, since both use the Key, Sinh and WA it
 * sets; DcrStart must likewise run before DcrStep.
 */
package Vega;

public class Vcrypt {

  private Vega_2 VS;
  private Gst WA;
  private int   Key[], Sinh[];
  private boolean Mode ;
  
  public Vcrypt(Vega_2 PVega) {
    VS=PVega; WA=new Gst();
    Key=new int[8]; Sinh=new int[2];
    Mode=false;
  }

  public void CrStart() throws Verr {
    VS.ChkDate();
    VS.EW.GetRnd(Key, 8);  VS.EW.GetRnd(Sinh, 2);
    if (VegaMath.Exist) VegaMath.SelectMT(VS.CurTab);
    WA.Init(Key, Sinh, VS.MT[VS.CurTab]);
  }

  public void CrStep(byte[] B, int i, int len) {
    // Rounds up to whole 8-byte blocks: len 9 gives 2.
    int l=len+7>>>3;
    if (VegaMath.Exist) VegaMath.CrStep(WA.WA, B, i, len, 1); else  
    while (l>0) {WA.GstB1(B, i); l--; i+=8;}
  }

  public TempKey GetTempKey(byte[] Id, byte[] IdR) throws Verr {
    VS.ChkDate();
    TempKey PTK=new TempKey();
    PTK.SysId=(VS.CFG.SysId & 65535) | (VS.CurTab<<24) | (VS.TabHash[VS.CurTab]<<16);
    // The top bit becomes Mode in DcrStart, choosing GstBD1 over GstBD0.
    PTK.SysId|=0x80000000;
    TConv.I2I(PTK.Key, Key, 8);
    TConv.I2I(PTK.Sinh, Sinh, 2);
    VS.CrTK(PTK, Id, IdR, VS.CurTab);
    return PTK;
  }

  public int DcrStart(TempKey PTK) throws Verr {
    VS.ChkDate();
    TempKey ptk=new TempKey();
    ptk.SysId=PTK.SysId;
    ptk.CN=PTK.CN; ptk.CNR=PTK.CNR;
    TConv.B2B(ptk.Id, 0, PTK.Id, 0, 8);
    TConv.B2B(ptk.IdR, 0, PTK.IdR, 0, 8);
    TConv.I2I(ptk.Key, PTK.Key, 8);
    TConv.I2I(ptk.Sinh, PTK.Sinh, 2);
    // The low four bits of S pick the table, and bits 4-7 are returned to the caller.
    int S=VS.DcrTK(ptk);
    if (VegaMath.Exist) VegaMath.SelectMT(S & 15);
    WA.Init(ptk.Key, ptk.Sinh, VS.MT[S & 15]);
    Mode=((PTK.SysId & 0x80000000)!=0);
    return (S & 240);
  }   

  public void DcrStep(byte[] B, int i, int len) {
    int l=len+7>>>3;
    if (VegaMath.Exist) VegaMath.CrStep(WA.WA, B, i, len, (Mode ? 1 : 0)); else  
    while (l>0) {
      if (Mode) WA.GstBD1(B, i); else WA.GstBD0(B, i);
      l--; i+=8;
    }
  }

  public TempKey Crypt(byte[] B, int i, int len, byte[] Id, byte[] IdR) throws Verr {
    CrStart(); CrStep(B, i, len);
    return GetTempKey(Id, IdR);
  }

  public void Decrypt(TempKey PTK, byte[] B, int i, int len) throws Verr {
    DcrStart(PTK); DcrStep(B, i, len);
  }

}
