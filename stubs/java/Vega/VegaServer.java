/*
 * Stand-in for the VS server that the Vega library asks, through its connector Vb2Connect3.dll
 * (stubs/native/Vb2Connect3.c calls Init and Trans here), for its configuration, certificates and
 * protocol and archive records; the server and its database cannot be had. It keeps no data of its
 * own: on first use it generates P/Q/A and builds the configuration and a self-signed root
 * administrator certificate with the project's Vega classes; IssueKey issues a user's certificate
 * and key file (SKfile.WriteSK). Each answer is computed in the exchange's layouts (requests 10,
 * 2, 0, 4, 3, 7, 6); other requests get the protocol's error.
 */
package Vega;

import Request.SendRecv;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

public class VegaServer {

	/** KrcId of this VS: administrators' Ids are KrcId and six spaces, users' Ids begin with it. */
	public static final String KrcId = "UA";
	/** Answer payload "record not found" (Db_Err 6). */
	static final int DbFndErr = 6 << 16;
	static final byte[] VVSh = { 86, 86, 83, 104, 97, 115, 104, 0 };
	/** Request payload sizes by request number; -1: not served. */
	static final int[] ReqSize = { 4, -1, 2, 16, 16, -1, 48, 68, -1, -1, 0 };

	private static VegaServer vs;

	private final SecureRandom rnd = new SecureRandom();
	/** Holds the configuration, P/Q/A and tables as an opened client does. */
	private final Vega_2 V;
	private final VtDt today = new VtDt();
	/** The configuration as sent: encrypted with the key from Const.CFGKey. */
	private final byte[] cfg = new byte[1536];
	private final List<Crt> crts = new ArrayList<>();
	private final int[] admX = new int[8];
	/** Protocol (request 7) and archive (request 6) records received. */
	final List<byte[]> protocol = new ArrayList<>(), archive = new ArrayList<>();

	public static synchronized VegaServer get() throws Verr {
		if (vs == null) vs = new VegaServer();
		return vs;
	}

	/** The connector's Init: the VS is there. */
	public static int Init(byte[] dbDir) throws Verr {
		get();
		return 0;
	}

	/** The connector's Trans: the answer to one request. */
	public static byte[] Trans(byte[] request) throws Verr {
		return get().answer(request);
	}

	private VegaServer() throws Verr {
		V = new Vega_2(new SendRecv(), null);
		today.GetDate();
		CFGfile C = V.CFG;
		BigInteger q = BigInteger.probablePrime(256, rnd), p, a;
		do {
			p = new BigInteger(512, rnd).setBit(511);
			p = p.subtract(p.mod(q)).add(BigInteger.ONE);
		} while (!p.isProbablePrime(64));
		BigInteger e = p.subtract(BigInteger.ONE).divide(q);
		for (int g = 2; (a = BigInteger.valueOf(g).modPow(e, p)).equals(BigInteger.ONE); g++) ;
		ElGamal.SetI(p, C.P, 16);
		ElGamal.SetI(q, C.Q, 8);
		ElGamal.SetI(a, C.A, 16);
		C.SysId = 1;
		C.SignVerifyDay = 30;
		C.ArchStoreDay = 365;
		C.DaysToGen = 14;
		C.DaysToDKE = 30;
		C.Dt.D = C.DatTab[0].D = today.D;
		TConv.Str2BLsp(C.KrcId, 0, KrcId, 2);
		TConv.Str2BLsp(C.GrpId, 0, "0001", 4);
		TConv.Str2BLsp(C.cOwnNm, 0, "VS", 8);
		TConv.Str2BLsp(C.sOwnNm, 0, "VS", 8);
		TConv.Str2BLsp(C.aOwnNm, 0, "VS", 8);
		for (int i = 0; i < 8; i++) C.HashGstInit[i] = rnd.nextInt();
		mixTable(C.MixTableH);
		mixTable(C.MixTable);
		C.Save(cfg, 0);
		sealConfig();

		V.EW.SetPQA(C.P, C.Q, C.A);
		V.MTH.LoadMT(C.MixTableH);
		for (int i = 0; i < 16; i++) V.MT[i].LoadMT(C.MixTable, i << 6);
		V.V_InitD.D = today.D;
		Crt adm = newCrt(V.MakeAdmId(), "VS administrator", admX);
		sign(adm, adm.CN, admX);
	}

	/** Substitution rows of 16 bytes: high and low nibbles each a permutation of 0..15. */
	private void mixTable(byte[] t) {
		List<Integer> hi = new ArrayList<>(), lo = new ArrayList<>();
		for (int i = 0; i < 16; i++) { hi.add(i); lo.add(i); }
		for (int r = 0; r < t.length; r += 16) {
			Collections.shuffle(hi, rnd);
			Collections.shuffle(lo, rnd);
			for (int k = 0; k < 16; k++) t[r + k] = (byte) (hi.get(k) << 4 | lo.get(k));
		}
	}

	/** Hash over the rest, then the whole encrypted as CFGfile.ReadCFG decrypts it. */
	private void sealConfig() {
		int[] h = new int[8];
		HashMD4.GetMD4(V.CFG.Hash, cfg, 0, cfg.length - 16, 0);
		V.CFG.Save(cfg, 0);
		HashMD4.GetMD4(h, Const.CFGKey, 0, Const.CFGKey.length, 1);
		Gst G = new Gst(h, h, new MixTab(Const.CFGMT));
		for (int i = 0; i < cfg.length; i += 8) G.GstC(cfg, i);
	}

	private Crt newCrt(byte[] Id, String name, int[] x) {
		Crt c = new Crt();
		c.CN = crts.size() + 1;
		c.KN = 1;
		TConv.B2B(c.Id, 0, Id, 0, 8);
		TConv.Str2BLsp(c.Nm, 0, name, 40);
		for (int i = 0; i < 8; i++) x[i] = rnd.nextInt();
		V.EW.Gen(x, c.y);
		c.Db.D = c.De.D = today.D;
		c.De.Add(365);
		c.Di.D = c.Df.D = c.De.D;
		c.Di.Add(V.CFG.SignVerifyDay);
		c.Df.Add(V.CFG.SignVerifyDay);
		crts.add(c);
		return c;
	}

	/** The issuer's signature in the certificate's trailing Sign, as Vsign.CheckSY checks it. */
	private void sign(Crt c, int issuerCN, int[] x) {
		Sign S = c.SB;
		S.SysId = V.CFG.SysId;
		S.CN = issuerCN;
		S.UId = VtTm.VegaTime();
		S.Dt.D = today.D;
		S.St.D = c.De.D;
		byte[] b = new byte[c.Size()];
		int[] h = new int[8];
		c.Save(b, 0);
		new HashGst(h, V.CFG.HashGstInit, b, 0, c.Size() - 66, V.MTH);
		V.EW.Sign(S.S1, S.S2, h, x);
		c.Save(b, 0);
		HashMD4.GetMD4(h, b, c.Size() - S.Size(), S.Size() - 2, 0);
		S.hSign = h[0] & 0xFFFF;
	}

	/**
	 * Issues the user Id a certificate signed by the root administrator and writes the user's key
	 * file under the password, as the VS administrator hands it out.
	 */
	public static synchronized void IssueKey(String file, String id, String psw) throws Verr {
		VegaServer s = get();
		byte[] Id = new byte[8];
		TConv.Str2BLsp(Id, 0, id, 8);
		int[] x = new int[8];
		Crt adm = s.crts.get(0), c = s.newCrt(Id, id, x);
		s.sign(c, adm.CN, s.admX);
		SKfile F = new SKfile();
		F.SysId = s.V.CFG.SysId;
		F.AdmDb.D = adm.Db.D;
		F.AdmDe.D = adm.De.D;
		F.AdmCN = F.AdmCN1 = adm.CN;
		TConv.I2I(F.AdmY, adm.y, 16);
		TConv.I2I(F.AdmY1, adm.y, 16);
		TConv.B2B(F.Id, 0, Id, 0, 8);
		TConv.B2B(F.KrcId, 0, s.V.CFG.KrcId, 0, 2);
		TConv.B2B(F.GrpId, 0, s.V.CFG.GrpId, 0, 4);
		F.SK[0].Db.D = c.Db.D;
		F.SK[0].De.D = c.De.D;
		F.SK[0].CN = c.CN;
		F.SK[0].KN = c.KN;
		TConv.I2I(F.SK[0].x, x, 8);
		for (int i = 0; i < 8; i++) F.SkaKey[i] = s.rnd.nextInt();
		F.WriteSK(file, psw, s.V);
	}

	synchronized byte[] answer(byte[] r) {
		int n = r.length - 28;
		if (n < 0) return sealed(TConv.I2B(Verr.V_R_REQLEN));
		int[] h = new int[4];
		HashMD4.GetMD4(h, r, 16, n + 12, 0);
		if (Vega_2.CmpHash(h, TConv.B2I(4, r, 0))) return sealed(TConv.I2B(Verr.V_R_HASH));
		int rq = TConv.B2I(r, 24);
		if (rq < 0 || rq >= ReqSize.length || ReqSize[rq] < 0) return sealed(TConv.I2B(Verr.V_R_REQTYPE));
		if (n != ReqSize[rq]) return sealed(TConv.I2B(Verr.V_R_REQLEN));
		Vega_2.Xcrypt(r, 28, n);
		byte[] Id = Arrays.copyOfRange(r, 28, 36);
		int i1 = n < 16 ? 0 : TConv.B2I(r, 36), i2 = n < 16 ? 0 : TConv.B2I(r, 40);
		switch (rq) {
		case 10:
			return data(cfg);
		case 0:
			return crt(c -> c.CN == TConv.B2I(r, 28));
		case 2:
			VtDt d = new VtDt();
			d.Load(r, 28);
			return crt(c -> V.ChkAdmId(c.Id) && c.Db.Cmp(d) <= 0 && c.De.Cmp(d) >= 0);
		case 3:
			return crt(c -> !Vega_2.CmpId(c.Id, Id) && c.SB.CN == i1 && c.KN == i2);
		case 4:
			return crt(c -> !Vega_2.CmpId(c.Id, Id) && (c.SB.CN > i1 || c.SB.CN == i1 && c.KN > i2));
		default:
			(rq == 7 ? protocol : archive).add(Arrays.copyOfRange(r, 28, r.length));
			return sealed(TConv.I2B(0));
		}
	}

	/** The certificate asked for: the first in (issuer, key number) order, or "not found". */
	private byte[] crt(Predicate<Crt> asked) {
		return crts.stream().filter(asked)
			.min(Comparator.comparingInt((Crt c) -> c.SB.CN).thenComparingInt(c -> c.KN))
			.map(c -> {
				byte[] b = new byte[c.Size()];
				c.Save(b, 0);
				return data(b);
			}).orElse(sealed(TConv.I2B(DbFndErr)));
	}

	private static byte[] data(byte[] d) {
		byte[] p = d.clone();
		Vega_2.Xcrypt(p, 0, p.length);
		return sealed(p);
	}

	/** payload || MD4("VVShash\0" || payload) */
	static byte[] sealed(byte[] p) {
		HashMD4 md = new HashMD4(0);
		md.Step(VVSh, 0, 8);
		md.Step(p, 0, p.length);
		int[] h = new int[4];
		md.Get(h);
		byte[] a = Arrays.copyOf(p, p.length + 16);
		TConv.I2B(a, p.length, h, 4);
		return a;
	}
}
