package Vega;

/**
 * Information of a crt.
 */
public class CrtInfo {

    public VtDt Db, De, Di, Df;
    public byte[] Id, Nm;
    public int CN, KN, CA;
    private int _CN, _KN;
    private boolean _Id, _Cur;
    private Vega_2 VS;

    public CrtInfo(Vega_2 vs) {
        Db = new VtDt();
        De = new VtDt();
        Di = new VtDt();
        Df = new VtDt();
        Id = new byte[8];
        Nm = new byte[40];
        VS = vs;
    }

    private void CpyCrt(Crt c) {
        TConv.B2B(Id, 0, c.Id, 0, 8);
        TConv.B2B(Nm, 0, c.Nm, 0, 40);
        CN = c.CN;
        KN = c.KN;
        CA = c.SB.CN;
        Db.D = c.Db.D;
        De.D = c.De.D;
        Di.D = c.Di.D;
        Df.D = c.Df.D;
    }

    /**
     * Starts a crt search and gets the first crt found.
     *
     * @param cur  Only crts valid for V_AdmCN at V_InitD, or all crts.
     * @param k_id The starting Crt_Id.<br>
     *             null to start over.
     * @return true if a crt was found; its information is then copied in.
     */
    public boolean CrtFF(boolean cur, byte[] k_id) throws Verr {
        // A starting id confines the search to crts with that id. Without one, the search runs
        // over all ids from zero.
        if (k_id != null) {
            TConv.B2B(Id, 0, k_id, 0, 8);
            _Id = true;
        } else {
            for (int i = 0; i < 8; i++)
                Id[i] = 0;
            _Id = false;
        }
        // -1 is the start position passed to CrtReq4 for a fresh search.
        _KN = -1;
        _CN = -1;
        _Cur = cur;
        return CrtFN();
    }

    /**
     * To get all the information of the next crt.
     * Must call CrtFF() once first.
     *
     * @return true if the next crt was found and its information copied in.
     */
    public boolean CrtFN() throws Verr {
        Crt c = new Crt();
        // A current-only search needs a V_AdmCN; zero raises error 24780.
        if (_Cur && VS.V_AdmCN == 0)
            Verr.Err(24780);
        do {
            if (!VS.DB.CrtReq4(c, Id, _CN, _KN))
                return false;
            // With a starting id, the search ends as soon as the returned crt has another id.
            if (_Id && Vega_2.CmpId(Id, c.Id)) {
                return false;
            }
            // The id is kept so that the next CrtReq4 call continues after it.
            TConv.B2B(Id, 0, c.Id, 0, 8);
            // In an all-crts search, the CN/KN of this crt become the position for the next
            // request.
            if (!_Cur) {
                _CN = c.SB.CN;
                _KN = c.KN;
                CpyCrt(c);
                return true;
            }
            // In a current-only search, CrtReq1 picks the crt valid at V_InitD. When it finds
            // none, the loop moves to the next id, but only when no starting id was given.
            _KN = 0;
            _CN = 0;
            if (VS.DB.CrtReq1(c, Id, VS.V_InitD, VS.V_AdmCN, VS)) {
                CpyCrt(c);
                return true;
            }
        } while (!_Id);
        return false;
    }

}
