/*
 * Sends record lookups through one Request_2 built from the Vega_2, and each lookup's bytes are
 * loaded into the caller's Struct. The Arc1, Prt0 and config calls pass straight through to it.
 */
package Vega;

import Request.Request_2;

public class DbReq {

    protected Request_2 R;

    protected DbReq(Vega_2 vs) {
        R = new Request_2(vs);
    }

    /**
     * A null reply means nothing was found, so false is returned and s is left as it was;
     * otherwise s is filled from offset 0.
     */
    private boolean ReqX(Struct s, byte[] b) throws Verr {
        if (b == null)
            return false;
        s.Load(b, 0);
        return true;
    }

    protected boolean CrtReq0(Crt c, int CN) throws Verr {
        return ReqX(c, R.R_Crt0(CN));
    }

    protected boolean CrtReq1(Crt c, byte[] Id, VtDt D, int V_AdmCN, Vega_2 vs) throws Verr {
        return ReqX(c, R.R_Crt1(Id, V_AdmCN, D));
    }

    protected boolean CrtReq2(Crt c, VtDt D) throws Verr {
        return ReqX(c, R.R_Crt2(D));
    }

    protected boolean CrtReq3(Crt c, byte[] Id, int CN, int KN) throws Verr {
        return ReqX(c, R.R_Crt3(Id, CN, KN));
    }

    protected boolean CrtReq4(Crt c, byte[] Id, int CN, int KN) throws Verr {
        return ReqX(c, R.R_Crt4(Id, CN, KN));
    }

    protected boolean ArcReq0(Ska s, int Id_h) throws Verr {
        return ReqX(s, R.R_Arc0(Id_h));
    }

    protected void ArcReq1(Ska s) throws Verr {
        R.R_Arc1(s);
    }

    protected void PrtReq0(Prot p) throws Verr {
        R.R_Prt0(p);
    }

    public byte[] GetCFG() throws Verr {
        return R.R_GetCFG();
    }

}
