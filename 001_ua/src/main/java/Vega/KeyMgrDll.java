/*
 * Declares native entry points synchronized on the class; KeyMgr inherits KM0 and KM1 for its
 * command exchange.
 */
package Vega;

public class KeyMgrDll {
    
    public synchronized static native int GetHW(byte[] Data);


    protected static synchronized native void KM0(int[] Data);

    protected static synchronized native int KM1(int[] Data,byte[] Name,byte[] Fdata,int Mode);
}
