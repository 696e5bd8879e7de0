/*
 * Sends key store commands to a native library, or falls back to plain files when it did not load.
 * The constructor loads the library only after its bytes followed by C1 hash to HashDll, recording
 * success in DllLoad. Each native command first runs a challenge exchange through KM0 in the
 * shared static array X, then calls KM1 with a mode code or length.
 */
package Vega;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Random;

public class KeyMgr extends KeyMgrDll {

    public static int LE;
    public static final String Ver = "01";
    public static boolean DllLoad;

    private static int[] X;
    private static Random RR;

    // KeyMgr hash value and consts
    static final int[] HashDll = {
	0x88883F44,0x8453AA10,0xC7FA13F9,0x729A598E};	
    static final byte C1[] = new byte[]
	                         {(byte)'V',(byte)'V',(byte)'S',(byte)'h',(byte)'a',(byte)'s',(byte)'h',0};

    public KeyMgr(String Path){
	DllLoad = false;
	X = new int[4];
	try{
	    String DN = Path+"KeyMgr"+Ver+".dll";
	    RandomAccessFile F = new RandomAccessFile(DN,"r");
	    byte[] K = new byte[(int)F.length()];	

	    F.readFully(K);
	    F.close();

	    HashMD4 M = new HashMD4(0);
	    M.Step(K,0,K.length);
	    M.Step(C1,0,8);
	    int[] H;
	    M.Get(H = new int[4]);

	    // A true CmpHash result aborts loading; every caught failure is only printed and leaves
	    // DllLoad false.
	    if(Vega_2.CmpHash(H,HashDll)) throw(new IOException());
	    System.load(DN);
	    RR = new Random();
	    DllLoad = true;
	}
	catch(IOException   e){ XPrn.Prn(e.toString()); }
	catch(UnsatisfiedLinkError e){ XPrn.Prn(e.toString());}
	catch(SecurityException    e){ XPrn.Prn(e.toString());}
    }

    /**
     * Hashes C1, the phase and the key, each int as 4 bytes, and keeps the third digest word.
     */
    private static int AuthStep(int Phase,int Key){
	HashMD4 M = new HashMD4(0);
	M.Step(C1,0,8);
	M.Step(TConv.I2B(Phase),0,4);
	M.Step(TConv.I2B(Key),0,4);
	int[] K = new int[4];
	M.Get(K);
	return K[2];
    }
    
    private static byte[] GetB(String S){
	if(S == null) S = "";
	int N = S.length();
	byte[] B = new byte[N+1];
	TConv.Str2BL(B,0,S,N);
	B[N] = 0;
	return B;
    }

    private static void KMcall(byte[] Fn,byte[] Data,int Mode)
	throws Verr {
	if(!DllLoad) Verr.Err(0xe3);
	do{
	    X[0] = RR.nextInt();
	}while(X[0] == 0);
	X[1] = AuthStep(1,X[0]);
	KM0(X);
	// KM0 must put AuthStep(2, X[1]) in X[2] for the nonzero challenge in X[0], or the call fails
	// with 0xe3.
	if(X[2] != AuthStep(2,X[1]))Verr.Err(0xe3);
	X[3] = AuthStep(3,X[2]);
	if((LE=KM1(X,Fn,Data,Mode)) != 0){
	    XPrn.Prn("KeyMgr error "+LE);
	    Verr.Err(0x10ca);
	}
    }

    public static void Done() throws Verr {
	if(DllLoad) KMcall(GetB(null),GetB(null),0x0100000);
    }

    public static int GetUID() throws Verr {
	if(!DllLoad) return 0;	
	KMcall(GetB(null),GetB(null),0x0500000);
	return X[0];
    }

    public static void SetPIN(String Pin,String NewPin)
	throws Verr {
	KMcall(GetB(Pin),GetB(NewPin),0x0200000);
    }

    public static void ChgPIN(String NewPin)
	throws Verr {
	KMcall(GetB(NewPin),GetB(null),0x0300000);
    }

    public static String[] Dir() throws Verr {
	byte[] B = new byte[2000];
	KMcall(B,GetB(null),0x0400000);
	
	int i = 0;
	// Up to 100 records of 20 bytes; a zero first byte ends the list, e.g. one at offset 40 gives
	// two names, each from its record's first 16 bytes.
	for(i=0; i<100; i++) if(B[i*20] == 0) break;
	if(i == 0) return null;

	String[] S = new String[i];
	for(int j=0; j<i; j++) S[j] = TConv.B2Str(B,j*20,16);
	return S;
    }

    public static byte[] Read(String Fn,int L)
	throws Verr {
	byte[] B = new byte[L];
	if(DllLoad){
	    KMcall(GetB(Fn),B,L);
	    return B;
	}
	try{
	    RandomAccessFile F = new RandomAccessFile(Fn,"r");
	    // Without the library the file is read only if its length is exactly L; otherwise 0x30ca
	    // is reported.
	    if(F.length() == L){
		F.readFully(B);
		F.close();
		return B;
	    }
	}catch(IOException e){ XPrn.Prn(e.toString());}
	Verr.Err(0x30ca);
	return null;
    }

    public static void Write(String Fn,byte[] Data)
	throws Verr {
	if(DllLoad){
	    // The negated length marks a write, as Read passes the positive length.
	    KMcall(GetB(Fn),Data,-Data.length);
	    return;
	}
	try{
	    RandomAccessFile F = new RandomAccessFile(Fn,"rw");
	    F.write(Data,0,Data.length);
	    F.close();
	}catch(IOException e){
	    XPrn.Prn(e.toString());
	    Verr.Err(0x40ca);
	}
    }

    public static void Del(String Fn)
	throws Verr {
	if(DllLoad) KMcall(GetB(Fn),GetB(null),0x0600000);
	else{
	    if(!new File(Fn).delete()){
		XPrn.Prn("Delete file error "+Fn);
		Verr.Err(0x40ca);
	    }
	}
    }
}
