/*
 * Builds request packets for the VS connector and checks the replies. Each public method places
 * its payload at offset 28 of a buffer and applies Vega_2.Xcrypt where needed. It then passes the
 * buffer to GetAns with a request number and an expected reply size. GetAns fills the 28-byte
 * header (MD4 hash at 0–15, caller id at 16–23, request number at 24–27), sends it through
 * VS.SR.Transfer, and checks the reply's trailing 16-byte hash. Certificate and archive lookups
 * return null on a database not-found error instead of throwing.
 */
package Request;

import Vega.HashMD4;
import Vega.Prot;
import Vega.Sign;
import Vega.Ska;
import Vega.TConv;
import Vega.TempKey;
import Vega.Vcrypt;
import Vega.Vega_2;
import Vega.Verr;
import Vega.Vsign;
import Vega.VtDt;
import lombok.SneakyThrows;

public class Request_2 {
	private Vega_2 VS;								// родительский объект

	/**
	 * Db_Err value that R_CrtX and R_Arc0 turn into a null result.
	 */
	static final int DbFndErr = 6;					// код ошибки БД: запись не найдена
	static final byte[] NOId = { 32,32,32,32,32,32,32,32};
	/**
	 * Eight bytes fed to the hash ahead of the reply body, so the reply hash covers them too.
	 */
	static final byte[] VVSh = { 86,86,83,104,97,115,104,0};
	
	public Request_2(Vega_2 p_Vega) {
		VS = p_Vega;
	}

	public void R_ReqKey(byte[] idr, byte[] rcm) throws Verr {
		int i;
		// A 174-byte payload selects request 8 and a 392-byte payload selects request 9; any other
		// length raises Verr 251 before anything is sent.
		switch (rcm.length) {									// PrtSize checking
		    case 174: i = 8; break;								// RKeyFID
		    case 392: i = 9; break;								// RKeysFID
			default : throw new Verr(251);						// VCL_SecCodEr
		}
		// 420 = 28-byte header + 392-byte payload, so both accepted sizes fit.
		byte[] msg = new byte[420];
		TConv.B2B(msg, 28, rcm, 0, rcm.length);					// Move
		Vega_2.Xcrypt(msg, 28, rcm.length);						// crypt keycash
		GetAns(i, idr, msg, rcm.length, 0);						// confirmation request
	}

	public byte[] R_GetCFG() throws Verr {						// get closed config
		byte[] msg = new byte[28];
		// Gsize 1552 makes GetAns demand a 1536-byte body (1552 − 16 hash bytes), which is exactly
		// the span decrypted next.
		byte[] ans = GetAns(10, NOId, msg, 0, 1552);			// send request
		Vega_2.Xcrypt(ans, 0, 1536);							// decrypt closed config
		return ans;
	}

	private byte[] R_CrtX(int fid, byte[] msg, int msize) throws Verr {
		Vega_2.Xcrypt(msg, 28, msize);
		try {
			// 234 − 16 = 218 body bytes, the serialized size of one Crt.
			byte[] ans = GetAns(fid, NOId, msg, msize, 234);
			Vega_2.Xcrypt(ans, 0, 218);
			return ans;
		}
		catch (Verr E) {
			// Only this not-found case becomes null; every other error is rethrown.
			if ((E.V_Err == 0) && (E.Db_Err == DbFndErr)) return null;
			throw E;
		}
	}

	public byte[] R_Crt0(int CN) throws Verr {				// request certificate ID
		byte[] msg = new byte[32];
		TConv.I2B(msg, 28, CN);
		return R_CrtX(0, msg, 4);
	}

	public byte[] R_Crt1(byte[] Id, int CN, VtDt D0) throws Verr {		// request certificate by ID
		byte[] msg = new byte[42];
		TConv.B2B(msg, 28, Id, 0, 8);					// Id
		TConv.I2B(msg, 36, CN);							// CN
		D0.Save(msg, 40);								// date
		// msize 14 = 8 bytes of Id + 4 of CN + 2 of date.
		return R_CrtX(1, msg, 14);
	}

	public byte[] R_Crt2(VtDt D0) throws Verr {				// request certificate by date
		byte[] msg = new byte[30];
		D0.Save(msg, 28);
		return R_CrtX(2, msg, 2);
	}

	public byte[] R_Crt3(byte[] Id, int D1, int D2) throws Verr {		// request certificate LastChain
		byte[] msg = new byte[44];
		TConv.B2B(msg, 28, Id, 0, 8);					// Id
		TConv.I2B(msg, 36, D1);							// D1
		TConv.I2B(msg, 40, D2);							// D2
		return R_CrtX(3, msg, 16);
	}

	public byte[] R_Crt4(byte[] Id, int CN, int Kf) throws Verr {		// get certificate chain down
		byte[] msg = new byte[44];
		TConv.B2B(msg, 28, Id, 0, 8);					// Id
		TConv.I2B(msg, 36, CN);							// CN
		TConv.I2B(msg, 40, Kf);							// Kf
		return R_CrtX(4, msg, 16);
	}

	public byte[] R_Arc0(int RK) throws Verr {				// request archive config
		byte[] msg = new byte[32];
		TConv.I2B(msg, 28, RK);
		Vega_2.Xcrypt(msg, 28, 4);						// crypt request code
		try {
			// Gsize 64 expects a 48-byte body, all of which is decrypted.
			byte[] ans = GetAns(5, NOId, msg, 4, 64);
			Vega_2.Xcrypt(ans, 0, 48);						// decrypt
			return ans;
		}
		catch (Verr E) {
			if ((E.V_Err == 0) && (E.Db_Err == DbFndErr)) return null;
			throw E;
		}
	}

	public void R_Arc1(Ska A) throws Verr {				// write to archive
		byte[] msg = new byte[28 + A.Size()];
		A.Save(msg, 28);
		Vega_2.Xcrypt(msg, 28, A.Size());
		// Gsize 0 skips the length check, so only the hash and status are verified.
		GetAns(6, NOId, msg, A.Size(), 0);						// zero-answer
	}

	public void R_Prt0(Prot p) throws Verr {				// send message to owner
		byte[] msg = new byte[28 + p.Size()];
		p.Save(msg, 28);
		Vega_2.Xcrypt(msg, 28, p.Size());
		GetAns(7, NOId, msg, p.Size(), 0);						// zero-answer
	}

	private void SignReq(byte[] Idr, byte[] siz, int rcm_size) throws Verr {		// message signing
		new Vsign(VS).Ensign(siz, 28, rcm_size, VS.CSid, Idr).Save(siz, 28 + rcm_size);
	}

	private void CryptReq(byte[] Idr, byte[] cdb, int rcm_size) throws Verr {	// encrypt message
		new Vcrypt(VS).Crypt(cdb, 28, rcm_size, VS.CSid, Idr).Save(cdb, 28 + rcm_size);
	}

	private void DecryptAns(byte[] enc, byte[] pre) throws Verr {
		TempKey TK = new TempKey();
		int TKPos = enc.length - (TK.Size() + 16);
		TK.Load(enc, TKPos);
		Sign SB = new Sign();
		int SbPos = TKPos - SB.Size();
		SB.Load(enc, SbPos);
		new Vcrypt(VS).Decrypt(TK, enc, 0, SbPos);
		new Vsign(VS).Check(SB, enc, 0, SbPos, pre, null, null);
	}

	private void AnsErr() throws Verr {						// Answer HASH error
		throw new Verr(20706);
	}

	@SneakyThrows
	private byte[] GetAns(int Rcm, byte[] Idr, byte[] rcm, int rcm_size, int Gsize) throws Verr {
		TConv.B2B(rcm, 16, Idr, 0, 8);		// move caller id to RCMHDR
		TConv.I2B(rcm, 24, Rcm);										// request number
		int[] IH = new int[4];
		// Hashes from offset 16 for rcm_size + 12 bytes, covering Idr, the request number and the
		// payload; for R_Crt0's 4-byte payload that is 16 bytes.
		HashMD4.GetMD4(IH, rcm, 16, rcm_size+12, 0);											// get hash
		TConv.I2B(rcm, 0, IH, 4);									// move it to work buffer
		// Sends header plus payload. Transfer yields null when the connector is not initialized,
		// the length is out of range, or the exchange fails, and that null becomes Verr 299.
		byte[] ans = VS.SR.Transfer(rcm,rcm_size+28);											// send request
		if (ans == null) throw new Verr(299);									// Answer is empty
		// The last 16 bytes of the reply are its hash, and a body shorter than 4 bytes is
		// rejected.
		int as = ans.length - 16;
		if (as < 4) AnsErr();
		int[] AH = new int[4];
		HashMD4 md = new HashMD4(0);
		md.Step(VVSh, 0, 8);
		md.Step(ans, 0, as);
		md.Get(IH);
		TConv.B2I(AH, 4, ans, as);
		if (Vega_2.CmpHash(IH, AH)) AnsErr();
		// A 4-byte body is a status word. Values of 100 or more are thrown split into low and high
		// 16 bits; for example, 0x00060000 gives Verr(0, 6).
		if (as==4) {
			as = TConv.B2I(ans);
			if (as >= 100) throw new Verr(as & 0xFFFF, as >>> 16);
		}
		// The returned array still ends with the 16 hash bytes.
		if (Gsize > 0 && as != Gsize - 16) AnsErr();
		return ans;
	}
}
