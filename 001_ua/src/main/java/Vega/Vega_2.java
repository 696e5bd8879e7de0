/*
 * Implements a key-management and temporary-key service over a shared state of loaded secret keys,
 * mix tables and administrator certificates. Open reads the configuration from DB, loads the mix
 * tables and walks the administrator certificate chain, and it must run before other calls,
 * because ChkDate rejects everything while V_InitD is zero. LoadSecKey validates a key file
 * against current certificates, rewrites it when anything changed and places its current key in a
 * SecKey slot. SendTempKey then decrypts an incoming temporary key with that slot's secret and
 * re-encrypts it for another party. Close wipes every loaded slot.
 */
package Vega;

import Request.SendRecv;
import java.util.Arrays;

public class Vega_2 {
	/**
	 * XORs keylen bytes of c, starting at index len, with a keystream byte that starts from a
	 * fixed value and is updated by an 8-bit multiply and add after each byte, so a second call
	 * with the same arguments restores the input.
	 */
	static public void Xcrypt(byte c[], int len, int keylen) {
		byte x1=(byte)0x56;
		while(keylen>0) {
			c[len]^=x1; x1=(byte)(x1*-83); x1+=(byte)117;
			keylen--; len++;
		}
	}

	// Returns true when the arrays differ
	static public boolean CmpInt(int A1[], int A2[], int len) {
		for(int i=0; i<len; i++) if (A1[i]!=A2[i]) return true;
		return false;
	}

	/**
	 * Same convention as CmpInt: true means the first len bytes differ.
	 */
	static public boolean CmpByte(byte A1[], byte A2[], int len) {
		for(int i=0; i<len; i++) if(A1[i]!=A2[i]) return true;
		return false;
	}

	static public boolean CmpHash(int H1[], int H2[]) {
		return CmpInt(H1,H2,4);
	}

	static public boolean CmpId(byte Id1[], byte Id2[]) {
		return CmpByte(Id1,Id2,8);
	}

	/**
	 * Allocated empty and filled by Open or LoadSecKey.
	 */
	public SendRecv SR;

	/**
	 * V_AdmY/V_AdmCN hold the administrator certificate for the current date; V_AdmY1/V_AdmCN1
	 * hold the top of its chain, where a certificate's issuer number equals its own; CurTab is the
	 * mix-table index in force on V_InitD.
	 */
	protected int  V_AdmCN, V_AdmCN1, V_DaysLeft, V_DaysLeftA;
	protected int  CurTab;
	protected int  V_AdmY[ ];
	protected int  V_AdmY1[ ];
	protected int  TabHash[ ];
	protected byte Pi[ ];
	protected VtDt V_InitD;
	protected VtDt V_AdmDb;
	protected VtDt V_AdmDe;
	protected VtDt V_CC2;
	/**
	 * Set when a loaded key file needs rewriting; LoadSecKey then writes the file back.
	 */
	protected boolean V_Update;

	public byte CSid[ ] ;
	protected DbReq DB;
	protected CFGfile CFG;
	protected ElGamal EW;
	protected CrtCache CCache; 
	protected CrtCache1 CCache1; 
	protected Crt CCache2;
	protected MixTab MTH;
	protected MixTab MT[ ];
	/**
	 * A slot whose CN is 0 is free; StoreSK and SKfind depend on this.
	 */
	protected SKmem SecKey[ ];

	public Vega_2(SendRecv R, String Path) throws Verr { 
		SR = R;
		V_AdmY = new int[16];
		V_AdmY1 = new int[16];
		TabHash = new int[16];
		Pi = new byte[18];
		CSid = new byte[8];
		V_InitD = new VtDt();
		V_AdmDb = new VtDt();
		V_AdmDe = new VtDt();
		V_CC2 = new VtDt();
		DB=new DbReq(this);
		CFG=new CFGfile();
		EW = new ElGamal();
		CCache=new CrtCache(this);
		CCache1=new CrtCache1(this);
		CCache2 = new Crt();
		MTH = new MixTab();
		MT = new MixTab[16];
		for (int i=0; i<16; i++) MT[i] = new MixTab();
		SecKey = new SKmem[Const.MaxSecKey];
		for (int i=0; i<Const.MaxSecKey; i++) {
			SecKey[i] = new SKmem();
			SecKey[i].CN = 0;
		}
		// These objects are discarded at once, so only their constructors' effects on Path matter.
		new VegaMath(Path);
		new CCardJ(Path);
		new KeyMgr(Path);
	}

	public int GetVer () { return 6; };

	public int VegaDaysLeft() { return V_DaysLeft; }
	public int VegaDaysLeftA () { return V_DaysLeftA; } 

	public void ProtInfo (String At) 
		{TConv.Str2BL(Pi,0,At,18);} 

	/**
	 * Picks the table with the latest nonzero date not after V_InitD, using entry 0 as the
	 * fallback; e.g. dates {0:d1, 3:d5, 7:d9} with V_InitD between d5 and d9 give CurTab 3.
	 */
	private  void SetCurTab() {
		int i; VtDt D1=CFG.DatTab[0];
		CurTab=0;
		for(i=1; i<16; i++) {
			if (CFG.DatTab[i].D!=0 && CFG.DatTab[i].Cmp(V_InitD)<=0 && CFG.DatTab[i].Cmp(D1)>0) {
				D1=CFG.DatTab[i]; CurTab=i; 
			}
		}
	}

	public void Open() throws Verr {
		VtDt D1=new VtDt();
		D1.GetDate();
		CFG.ReadCFG(DB.GetCFG());
		EW.SetPQA(CFG.P,CFG.Q,CFG.A);
		if (VegaMath.Exist) {
			for (int i=0; i<16; i++) {
				// Each of the 16 tables is a 64-element slice at offset i*64; slot 16 receives the
				// hash table.
				VegaMath.SetMT(CFG.MixTable, i<<6, i);
			}
			VegaMath.SetMT(CFG.MixTableH, 0, 16);
		}
		else {
			MTH.LoadMT(CFG.MixTableH);
			for (int i=0; i<16; i++) MT[i].LoadMT(CFG.MixTable,i<<6);
		}

		Crt C1=new Crt();
		Crt C2=new Crt();
		// The shared cached certificate for today is copied into C2 before use, because later
		// CrtReq2 calls may overwrite it.
		Crt C3=CrtReq2(D1);
		if (C3==null) {
			C3=new Crt(); 
			if (!DB.CrtReq4(C3,MakeAdmId(),-1,-1)) Verr.Err(216);
		}
		C2.Copy(C3);
		TConv.I2I(V_AdmY,C2.y,16);
		V_AdmCN=C2.CN;
		// Climbs issuer links, checking each certificate against its issuer's key, and stops at
		// the certificate whose issuer is itself.
		while(true) {
			C1.ReqC(C2.SB.CN, this);
			C2.Chk(C1.y,this);
			if (C2.CN==C1.CN) break;
			C2.Copy(C1);
		} ;
		TConv.I2I(V_AdmY1,C2.y,16);
		V_AdmCN1=C2.CN;
		int tmph[]=new int[4];
		for(int i=1; i<16; i++) { 
			HashMD4.GetMD4(tmph,CFG.MixTable,i<<6,64,0);
			// Keeps the top 8 bits of the first MD4 word of each table slice; DcrTK compares this
			// against bits 16-23 of an incoming SysId.
			TabHash[i]=tmph[0]>>>24;
		}
		TabHash[0]=0;
		SetCurTab();
		// A nonzero V_InitD marks the object as open for ChkDate and Close.
		V_InitD.D=D1.D;
		TConv.Str2BL(CSid,0,"IPSERVER",8);
	}

	public void Close() throws Verr {
		if (V_InitD.D!=0) for(int i=0; i<Const.MaxSecKey; i++) DelSK(SecKey[i]);
	}

	/**
	 * Returns VFL_* flags; any Verr is first written to the protocol log with its code and then
	 * rethrown.
	 */
	public int LoadSecKey(String FName, String Psw, byte IdR[ ]) throws Verr {
		Prot Pr=new Prot(1, this);
		ChkDate();
		try {
			SKfile F1=new SKfile(FName, Psw, this);
			TConv.B2B(Pr.Id,0,F1.Id,0,8);
			SKfk P=new SKfk(), P1, P2;
			// Copy of the key that was current before the checks, used to archive it if the
			// current key changes.
			P.Copy(F1.SK[F1.NCurSK]);
			NewAdmCheck(F1);
			TConv.I2I(V_AdmY,F1.AdmY,16);
			TConv.I2I(V_AdmY1,F1.AdmY1,16);
			V_AdmDb.D=F1.AdmDb.D; V_AdmDe.D=F1.AdmDe.D;
			V_AdmCN=F1.AdmCN; V_AdmCN1=F1.AdmCN1;
			NewCrtCheck(F1, 0);
			NewCrtCheck(F1, 1);
			int j=GetCurKey(F1.SK);
			P1=F1.SK[j];
			P2=F1.SK[1-j];
			Pr.CN=P1.CN;
			if (j!=F1.NCurSK) {
				P2.KN=0; P2.CN=0; F1.NCurSK=j; V_Update=true;
			}
			if (V_Update) {
				if (P1.CN!=P.CN) ArcAdd(P,F1.Id,F1.SkaKey);
				F1.WriteSK(FName,Psw, this);
			}
			StoreSK(P1,F1.Id,F1.SkaKey);
			V_DaysLeft=P1.De.Sub(V_InitD);
			V_DaysLeftA=F1.AdmDe.Sub(V_InitD);
			VtDt LT=new VtDt();
			CrtInfo CI=new CrtInfo(this);
			// LT ends as the latest end date among the administrator certificates listed by
			// CrtInfo.
			for(boolean f=CI.CrtFF(false,MakeAdmId()); f; f=CI.CrtFN())
				if (LT.Cmp(CI.De)<0) LT.D=CI.De.D;
			int rc=0;
			if (LT.Sub(V_InitD)<CFG.DaysToGen) rc|=Verr.VFL_NEED_ADM;
			// E.g. DaysToGen 30, V_DaysLeft 10, P2 newer than P1 but with CN 0 gives VFL_NEED_CRT
			// (2); with P2 empty or not newer, VFL_NEED_GEN (1).
			if (V_DaysLeft<CFG.DaysToGen)
				if (P2.KN==0) rc|=Verr.VFL_NEED_GEN; else
				if (P2.De.Cmp(P1.De)<=0) rc|=Verr.VFL_NEED_GEN; else
				if (P2.CN==0) rc|=Verr.VFL_NEED_CRT;
			TConv.B2B(IdR,0,F1.Id,0,8);
			return rc;
   		} catch (Verr E1) {
			Pr.Write(E1.V_Err);
			throw E1;
		}
	}

	public void DelSecKey(byte IdR[ ]) throws Verr {
		DelSK(SKfind(IdR));
	}

	/**
	 * DcrTK returns the mix-table index in its low 4 bits and VFC/VFX flags above them; the index
	 * is reused to re-encrypt and only the flags are returned.
	 */
	public int SendTempKey(TempKey TK, byte Ida[ ]) throws Verr {
		ChkDate();
		int a=DcrTK(TK);
		CrTK(TK,Ida,TK.IdR, a & 0xF);
		return a & 0xF0;
	}

	public void ChangePsw(String FName, String pswOld, String pswNew) throws Verr {
		SKfile F1=new SKfile(FName, pswOld, this);
		F1.WriteSK(FName,pswNew, this);
	}

	/**
	 * Prepares the non-current slot as a pending key and sends a signed request for its
	 * certificate. A slot that is still uncertified and already has the highest key number keeps
	 * its secret, so the request is repeated for the same key.
	 */
	public void ChangeSK(String FName, String Psw, byte Key[] ) throws Verr {
		SKfile F=new SKfile(FName, Psw, this);
		int A2[]=new int[16];
		// j1 becomes the largest key number among the request key and both slots.
		int j, j1=F.ReqKey.KN;
		if (j1<F.SK[0].KN) j1=F.SK[0].KN;
		if (j1<F.SK[1].KN) j1=F.SK[1].KN;
		try {
			j=1-GetCurKey(F.SK);
		} catch (Verr E1) {
			j=1-F.NCurSK;
		} 
		SKfk S2=F.SK[j];
		if (S2.CN!=0 || S2.KN!=j1) {
			TConv.B2I(S2.x,8,Key,0);
			S2.De.D=S2.Db.D=0; S2.CN=0;
			j1++; S2.KN=j1;
		}
		EW.Gen(F.SK[j].x,A2);
		// Layout: 0-7 file Id, 12 key number, 20-83 sixteen public-key ints, 84 signature header,
		// 108 and 140 the two signature halves, 172 a 16-bit MD4 checksum.
		byte Body[]=new byte[174];
		TConv.B2B(Body,0,F.Id,0,8);
		TConv.I2B(Body,8,0);
		TConv.I2B(Body,12,j1);
		TConv.I2B(Body,16,0);
		TConv.I2B(Body,20,A2,16);
		// The file is saved before signing and sending, so the new secret is stored even if the
		// request fails.
		F.WriteSK(FName, Psw, this);
		Sign S=new Sign();
		S.SysId=CFG.SysId;
		S.CN=F.ReqKey.CN;
		S.UId=VtTm.VegaTime();
		S.Dt.D=S.St.D=V_InitD.D;
		S.St.Add(CFG.SignVerifyDay);
		// The signature validity end is capped at the request key's own end date.
		if (S.St.Cmp(F.ReqKey.De)>0) S.St.D=F.ReqKey.De.D;
		TConv.B2B(S.Id,0,MakeAdmId(),0,8);
		S.Save(Body,84);
		int H2[]=new int[8];
		new HashGst(H2, CFG.HashGstInit, Body,0,108,MTH);
		EW.Sign(S.S1,S.S2,H2,F.ReqKey.x);
		TConv.I2B(Body,108,S.S1,8);
		TConv.I2B(Body,140,S.S2,8);
		HashMD4.GetMD4(H2,Body,84, S.Size()-2,0);
		TConv.S2B(Body,172, (short)(H2[0]&0xFFFF));
		DB.R.R_ReqKey(F.Id, Body);
	} 

	public byte[] CheckSK(String FName, byte IdR[ ]) throws Verr {
		SKfile F=new SKfile();
		F.ReadSK(FName);
		if (IdR!=null && CmpId(IdR,F.Id)) Verr.Err(Verr.V_SK_NOT_LOAD);
		return F.Id;
	}



	/**
	 * Runs the full check only when the calendar date has changed since V_InitD; every certified
	 * slot and the administrator window must still contain today, otherwise V_ERDATE.
	 */
	protected void ChkDate() throws Verr {
		if (V_InitD.D==0) Verr.Err(Verr.V_NOT_INIT);
		VtDt C1=new VtDt();
		C1.GetDate();
		if (C1.D==V_InitD.D) return;
		for(int i=0; i<Const.MaxSecKey; i++) if (SecKey[i].CN!=0) 
			if (SecKey[i].Db.Cmp(C1)>0 || SecKey[i].De.Cmp(C1)<0) Verr.Err(Verr.V_ERDATE);
		if (V_AdmDb.Cmp(C1)>0 || V_AdmDe.Cmp(C1)<0) Verr.Err(Verr.V_ERDATE);
		V_InitD.D=C1.D;
		SetCurTab();
	}

	protected byte[ ] MakeAdmId() {
		byte Id[ ];
		Id=new byte[8];
		Id[0]=CFG.KrcId[0]; Id[1]=CFG.KrcId[1];
		TConv.Str2BLsp(Id,2,"",6);
		return Id;
	}

	/**
	 * True only when bytes 2-7 are spaces; the first two bytes are not checked here.
	 */
	protected boolean ChkAdmId(byte Id[ ]) {
		for(int i=2; i<8; i++) if (Id[i]!=' ') return false;
		return true;
	}

	protected boolean ChkKrcId(byte Id[ ]) {
		return (Id[0]==CFG.KrcId[0] && Id[1]==CFG.KrcId[1]);
	}

	/**
	 * Returns the first slot with a matching Id and nonzero CN; Verr.Err always throws, so the
	 * null return is never reached.
	 */
	protected SKmem SKfind(byte Id[ ]) throws Verr {
		for(int i=0; i<Const.MaxSecKey; i++) 
			if (!CmpId(Id,SecKey[i].Id) && SecKey[i].CN!=0) return SecKey[i];
		Verr.Err(Verr.V_SK_NOT_LOAD);
		return null;
	}


	/**
	 * Returns the index of the key whose Db..De window contains V_InitD; when both do, the higher
	 * KN wins, and equal KN gives 1. Case 0 throws V_NOT_SK.
	 */
	private int GetCurKey(SKfk Key[ ]) throws Verr {
		int b=0;
		if (V_InitD.Cmp(Key[0].Db)>=0 && V_InitD.Cmp(Key[0].De)<=0 && Key[0].KN!=0) b|=1;
		if (V_InitD.Cmp(Key[1].Db)>=0 && V_InitD.Cmp(Key[1].De)<=0 && Key[1].KN!=0) b|=2;
		switch(b) {
			case 0: Verr.Err(Verr.V_NOT_SK);
			case 3:
				b--;
				if (Key[1].KN<Key[0].KN) b--;
			break;
		}
		return b-1;
	}

	/**
	 * Overwrites the slot already holding this Id, or takes the first free slot; V_MANY_SK when
	 * all slots are used. P's initial value only satisfies definite assignment.
	 */
	private void StoreSK(SKfk Key, byte Id[ ], int xa[] ) throws Verr {
		SKmem P = SecKey[0];
		try {
			P=SKfind(Id);
		}catch(Verr E1) { 
			int i=0;
			while(i<Const.MaxSecKey) 
				if (SecKey[i].CN!=0) i++; else {
				   P=SecKey[i]; break;
			}
			if (i==Const.MaxSecKey) Verr.Err(Verr.V_MANY_SK);
		};
		P.Db.D=Key.Db.D;
		P.De.D=Key.De.D;
		P.CN=Key.CN;
		TConv.B2B(P.Id,0,Id,0,8);
		TConv.I2I(P.x,Key.x,8);
		TConv.I2I(P.xa,xa,8);
	}

	/**
	 * Logs the removal, then clears CN and zeroes the key material so the slot becomes free.
	 */
	private void DelSK(SKmem Key) throws Verr {
		if (Key.CN!=0) {
			Prot Pr=new Prot(2,this);
			TConv.B2B(Pr.Id,0,Key.Id,0,8);
			Pr.Write(0);
			Key.CN=0; Arrays.fill(Key.x,0); Arrays.fill(Key.xa,0);
		}
	}

	/**
	 * Encrypts the eight-int secret as four two-int blocks under ka with table 0 before archiving;
	 * DcrTK reverses this with GstADI.
	 */
	private void ArcAdd(SKfk Key, byte Id[ ], int ka[]) throws Verr {

		Ska K1=new Ska();
		K1.Db.D=Key.Db.D; K1.De.D=Key.De.D; K1.CN=Key.CN;
		TConv.B2B(K1.Id,0,Id,0,8);
		TConv.I2I(K1.x,Key.x,8);
		if (VegaMath.Exist) VegaMath.SelectMT(0);
		Gst G=new Gst(ka, MT[0]);
		G.GstAI(K1.x,0);
		G.GstAI(K1.x,2);
		G.GstAI(K1.x,4);
		G.GstAI(K1.x,6);
		DB.ArcReq1(K1);
	}

	/**
	 * Caches one certificate per date in CCache2; when DB has none, null is returned and the
	 * cached date is left unchanged.
	 */
	private Crt CrtReq2(VtDt D1) throws Verr {
		if (D1.D!=V_CC2.D) {
			if (!DB.CrtReq2(CCache2, D1)) return null;
			V_CC2.D=D1.D;
		};
		return CCache2;
	}

	/**
	 * Without a certificate for today, the file's stored administrator window must contain today;
	 * a certificate with a different number is checked and written into the file.
	 */
	private void NewAdmCheck(SKfile F2)  throws Verr {
		Crt C2=CrtReq2(V_InitD);
		if (C2==null) {
			if (V_InitD.Cmp(F2.AdmDb)<0 || V_InitD.Cmp(F2.AdmDe)>0) Verr.Err(Verr.V_NOT_NEWADM);
		} else
		if (C2.CN!=F2.AdmCN) 
		{
			C2.ChkX(this);

			F2.AdmDb.D=C2.Db.D;
			F2.AdmDe.D=C2.De.D;
			F2.AdmCN=C2.CN;
			TConv.I2I(F2.AdmY,C2.y,16);
			Prot Pr=new Prot(5,this);
			Pr.Set(C2.CN,0,null,F2.Id,null);
			Pr.Write(0);
			V_Update=true;
		}
	}

	/**
	 * Skips empty slots and certified keys that have expired. A cached certificate already issued
	 * under the current administrator certificate is only re-checked; otherwise one is requested,
	 * and if DB has none the slot is left untouched.
	 */
	private void NewCrtCheck(SKfile F1, int i) throws Verr {
		SKfk S1 = F1.SK[i];
		if (S1.KN==0) return;
		if (S1.CN!=0 && V_InitD.Cmp(S1.De)>0) return;
		boolean flag=true;
		boolean fl=false;
		Crt C1;
		if (S1.CN!=0) {
			C1=CCache.Get(S1.CN);
			if (C1.SB.CN==V_AdmCN) flag=false;
		} else C1=new Crt();;

		if (flag) {
			if (!DB.CrtReq3(C1,F1.Id, V_AdmCN, S1.KN)) return;
			fl=true;
		};
		C1.ChkX(this);
		if (fl) {
			S1.CN=C1.CN;
			S1.Db.D=C1.Db.D;
			S1.De.D=C1.De.D;
		};
		int Y1[]=new int[16];
		EW.Gen(S1.x, Y1);
		// Clears the slot when the certificate's Id, public key derived from x, key number or
		// start date disagree, or when its Di date is not after today.
		if (CmpId(C1.Id,F1.Id) || CmpInt(C1.y,Y1,16) || C1.KN!=S1.KN || C1.Db.D!=S1.Db.D || C1.Di.Cmp(V_InitD)<=0) {
			S1.KN=0; S1.CN=0;
			fl=true;
		} else if (S1.De.Cmp(C1.De)<0) {
			S1.De.D=C1.De.D;
			fl=true;
		}
		if (fl) {
			Prot Pr = new Prot(4,this);
			Pr.Set(C1.CN,0,null,C1.Id,null);
			Pr.Write(0);
			V_Update=true;
		}
	}

	/**
	 * SysId packs the system id in bits 0-15, the table hash in 16-23 and the table index in
	 * 24-27; e.g. 0x0A7F1234 needs CFG.SysId 0x1234 and TabHash[10] 0x7F, and selects table 10.
	 */
	protected int  DcrTK(TempKey K1) throws Verr {
		int Rc, Tab;
		if ((K1.SysId & 0xFFFF)!=CFG.SysId) Verr.Err(Verr.V_SYSID);
		Tab=(K1.SysId>>>24) & 0xF;
		if (CFG.DatTab[Tab].D ==0) Verr.Err(Verr.V_NOT_MT);
		if (TabHash[Tab]!=((K1.SysId>>>16) & 0xFF)) Verr.Err(Verr.V_HASH_MT);
		Rc=Tab;
		if (Tab!=CurTab) Rc|=Verr.VFX_OLD_MT;
		SKmem Sk1 = SKfind(K1.IdR);
		int x[] ;
		// A different recipient certificate number means the key was made for an earlier secret,
		// which is fetched from the archive and decrypted with the slot's xa.
		if (Sk1.CN!=K1.CNR) { 
			Ska K2 = new Ska();
			if (!DB.ArcReq0(K2,K1.CNR)) Verr.Err(Verr.V_DECRYPT_SK);
			if (CmpId(K2.Id,K1.IdR)) Verr.Err(Verr.V_DECRYPT_SK);
			if (VegaMath.Exist) VegaMath.SelectMT(0);
			Gst G=new Gst(Sk1.xa, MT[0]);
			G.GstADI(K2.x,0);
			G.GstADI(K2.x,2);
			G.GstADI(K2.x,4);
			G.GstADI(K2.x,6);
			x=K2.x;
			Rc|=Verr.VFC_CDI;
		} else x=Sk1.x;
		Crt C1=CCache.Get(K1.CN);
		if (CmpId(C1.Id,K1.Id)) Verr.Err(Verr.V_DECRYPT_CRT);
		if (VegaMath.Exist) {
			// Derives a Diffie-Hellman key from the sender's public key and the recipient secret,
			// then decrypts Key as four two-int blocks and Sinh as one block under table Tab.
			VegaMath.GetTK(K1.Key, K1.Sinh, C1.y, x, Tab);
		}
		else {
			Gst G=new Gst(EW.GetDHkey(C1.y, x), MT[Tab]);
			G.GstADI(K1.Key,0);
			G.GstADI(K1.Key,2);
			G.GstADI(K1.Key,4);
			G.GstADI(K1.Key,6);
			G.GstADI(K1.Sinh,0);
		};
		Prot Pr=new Prot(10,this);
		Pr.Set(K1.CN,K1.CNR,V_InitD,K1.Id,K1.IdR);
		Pr.Write(0);
		return Rc;
	}

	/**
	 * Encrypts for recipient Id1, found by Id in CCache1, using loaded key Id2, and records both
	 * parties and certificate numbers in K1.
	 */
	protected void CrTK(TempKey K1, byte Id1[] , byte Id2[] , int tab) throws Verr {
		SKmem Sk1=SKfind(Id2);
		Crt C1 = CCache1.Get(Id1);
		if (C1==null) Verr.Err(Verr.V_NOT_CRT);
		if (VegaMath.Exist) {
			VegaMath.SetTK(K1.Key,K1.Sinh,C1.y,Sk1.x,tab);
		} else {
			Gst G=new Gst(EW.GetDHkey(C1.y,Sk1.x), MT[tab]);
			G.GstAI(K1.Key,0);
			G.GstAI(K1.Key,2);
			G.GstAI(K1.Key,4);
			G.GstAI(K1.Key,6);
			G.GstAI(K1.Sinh,0);
		};
		TConv.B2B(K1.Id,0,Id2,0,8);
		TConv.B2B(K1.IdR,0,Id1,0,8);
		K1.CN=Sk1.CN; K1.CNR=C1.CN;
		Prot Pr=new Prot(9, this);
		Pr.Set(K1.CN,K1.CNR,V_InitD,Id2,Id1);
		Pr.Write(0);
	}
	
}
