/*
 * Loads an optional native library and declares its routines, setting the static Exist flag that
 * TConv and Vcrypt test before each native call; with Exist false they run their Java code
 * instead. Exist is shared by all users, so the most recent constructor call decides it.
 */
package Vega;

public class VegaMath {
  static final String DllName ="VegaJ3.dll";

  public static boolean Exist;

  // when the native library is missing or of another version, the Java fallbacks are used
  public VegaMath(String dir) { 
    try {
      // Cleared first, so a failed load also turns off natives that an earlier call enabled.
      Exist=false;
      // dir is joined to the file name with no separator, so it must end in one; a null dir leaves
      // a bare file name, which is not absolute, so System.load throws UnsatisfiedLinkError,
      // caught below.
      if (dir==null) dir=""; System.load(dir+DllName); 
      // A library reporting any version other than 3 leaves Exist false.
      if (VegaJGetVer()==3) Exist=true;
    } catch (UnsatisfiedLinkError linkerr) {    } 
      catch (SecurityException segerr) {    }      
  }

  protected native static int  VegaJGetVer();

  /**
   * Vcrypt calls SelectMT to pick the table before WA.Init, and passes the Gst state array WA.WA
   * to CrStep.
   */
  protected native static void SelectMT(int I);
  protected native static void SetMT(byte[] B, int ms0, int ms1);
  protected native static void GstInit(int[] K, int[] S, int ms);
  protected native static void GstInitS(int[] K, int[] S, int[] Pstate, int ms);
  protected native static void GstAI(int[] Pstate, int[] A, int len);
  protected native static void GstADI(int[] Pstate, int[] B, int len);
  protected native static void GstA(int[] Pstate, byte[] A, int len);
  protected native static void GstAD(int[] Pstate, byte[] B, int len);
  protected native static void GstB0(int[] Pstate, byte[] B, int csize);
  protected native static void GstB1(int[] Pstate, byte[] B, int csize);
  protected native static void GstC(int[] Pstate, byte[] B, int cn);
  protected native static void GstCD(int[] Pstate, byte[] B, int cn);
  protected native static void SetTK(int[] Key, int[] Sinh, int[] Id, int[] IdR, int ms);
  protected native static void GetTK(int[] Key, int[] Sinh, int[] Id, int[] IdR, int ms);
  protected native static void CrStep(int[] Pstate, byte[] B, int csize, int cn, int de);
  protected native static void HGstInit(int[] Pstate, int[] A);
  protected native static void HGstStep(int[] Pstate, byte[] B, int len, int fs);
  protected native static void HGstGet(int[] PS1, int[] Ph);
  protected native static void HMD4Init(int[] Pstate, int ms);
  protected native static void HMD4Step(int[] Pstate, byte[] B, int len, int fs);
  protected native static void HMD4Get(int[] Pstate, int[] Ph);
  protected native static void HMD4(int[] Ph, byte[] B, int len, int ms, int fs);
  protected native static void SetPQA(int[] P, int[] Q, int[] A);
  protected native static void GetDHkey(int[] Dhkey, int[] MyKey, int[] Ppublic);
  protected native static void Gen(int[] Pass, int[] Pkey);
  protected native static void Sign(int[] Sign, int[] Hash, int[] Pkey, int[] Pass);
  protected native static int  Check(int[] Sign, int[] Hash, int[] Pkey, int[] Pass);

  protected native static void S2B(byte[] b, int i, short v);
  protected native static void I2B(byte[] b, int i, int v);
  protected native static void I2B1(byte[] b, int i, int[] v, int l);

  protected native static short B2S(byte[] b, int i);
  protected native static int   B2I(byte[] b, int i);
  protected native static void  B2I1(int[] d, int l, byte[] s, int p);

  protected native static void B2B(byte[] d, int id, byte[] s, int is, int l);
  protected native static void I2I(int[] d, int[] s, int l);

}
