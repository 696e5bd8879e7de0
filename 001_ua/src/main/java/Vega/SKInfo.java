/*
 * Holds the validity dates, CN and 8-byte Id of a secret key. They are filled either from a key
 * file read through SKfile or by walking the four VS.SecKey slots. SKFF resets the cursor WW and
 * SKFN returns the next slot whose Db is nonzero, so a walk must start with SKFF.
 */
package Vega;

public class SKInfo
{
  public VtDt Db,De;
  public byte Id[];
  public int CN;
  private int WW;
  private Vega_2 VS;
  private void Allc()
  {
    Db=new VtDt();
    De=new VtDt();
    Id=new byte[8];
  }
  public SKInfo(Vega_2 vs)
  {
    Allc();
    VS=vs;
  }
  public SKInfo(String key,String pwd,Vega_2 vs) throws Verr
  {
    int pos;
    SKfile sks=new SKfile(key,pwd,vs);
    // Takes the slot whose De is later; when both De are equal, slot 1 wins.
    pos=(sks.SK[0].De.Cmp(sks.SK[1].De)>0)?0:1;
    Allc();
    VS=vs;
    CpySK(this,sks.SK[pos],sks.Id);
  }
  
  public boolean SKFF()
  {
    WW=0;
    return SKFN();
  }
  
  public boolean SKFN()
  {
    while(WW<4 && VS.SecKey[WW].Db.D==0) WW++;
    if(WW>=4) return false;
    Db.D=VS.SecKey[WW].Db.D;
    De.D=VS.SecKey[WW].De.D;
    CN=VS.SecKey[WW].CN;
    TConv.B2B(Id,0,VS.SecKey[WW].Id,0,8);
    WW++;
    return true;
  }
  static void CpySK(SKInfo info,SKfk skk,byte[] kid)
  {
    if(info!=null)
    {
      info.Db.D=skk.Db.D;
      info.De.D=skk.De.D;
      info.CN=skk.CN;
      // A zero KN gives eight spaces (byte 32) in place of the file's Id.
      if(skk.KN!=0) TConv.B2B(info.Id,0,kid,0,8);
      else for(int i=0;i<8;i++) info.Id[i]=32;
    }
  }
  public static void SecKeyInfo(String key,String pwd,
    SKInfo skinfo,SKInfo skinfo1,SKInfo admPar,Vega_2 vs) throws Verr
  {
    vs.ChkDate();
    
    SKfile sks=new SKfile(key,pwd,vs);
    
    CpySK(skinfo,sks.SK[0],sks.Id);
    CpySK(skinfo1,sks.SK[1],sks.Id);

    if(admPar!=null)
    {
      admPar.Db.D=sks.AdmDb.D;
      admPar.De.D=sks.AdmDe.D;
      admPar.CN=sks.AdmCN;
      // The admin Id is the two configured KrcId bytes padded with six spaces.
      admPar.Id[0]=vs.CFG.KrcId[0];
      admPar.Id[1]=vs.CFG.KrcId[1];
      for(int i=2;i<8;i++) admPar.Id[i]=32;
    }
  }
}
