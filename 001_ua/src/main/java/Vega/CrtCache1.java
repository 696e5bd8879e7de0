/*
 * Serves Crt records from a fixed array of Const.CrtCache1Size slots. Slots that miss are loaded
 * through VS.DB.CrtReq1 and checked with ChkX, and each served slot is stamped in R with the
 * rising counter Req.
 */
package Vega;

public class CrtCache1 {

    private Vega_2 VS;
    private Crt[] C;
    private int[] R;
    private int Req;

    protected CrtCache1(Vega_2 vs) {
        VS = vs;
        Req = 0;
        R = new int[Const.CrtCache1Size];
        C = new Crt[Const.CrtCache1Size];
        for (int i = 0; i < Const.CrtCache1Size; i++) {
            C[i] = new Crt();
            R[i] = 0;
            C[i].Id[0] = 0;
        }
    }

    protected Crt Get(byte[] id) throws Verr {
        Crt ret;
        int rx = 0, rn = 0;
        // Once Req can no longer grow without overflowing int, all stamps are cleared.
        if (Req + 1 < 0) {
            for (int i = 0; i < Const.CrtCache1Size; i++)
                R[i] = 0;
        }
        for (int i = 0; i < Const.CrtCache1Size; i++) {
            if (R[i] < rx) {
                rx = R[i];
                rn = i;
            }
            // A slot is returned as soon as Vega_2.CmpId yields false for its Id and the requested
            // id.
            if (Vega_2.CmpId(C[i].Id, id)) {
                continue;
            }
            R[i] = ++Req;
            return C[i];
        }
        if (!VS.DB.CrtReq1(C[rn], id, VS.V_InitD, VS.V_AdmCN, VS)) {
            return null;
        }
        try {
            C[rn].ChkX(VS);
        } catch (Verr e) {
            // A failed check wipes the slot before rethrowing, so it is not served later.
            R[rn] = 0;
            java.util.Arrays.fill(C[rn].Id, (byte) 0);
            throw e;
        }
        R[rn] = ++Req;
        return C[rn];
    }

}
