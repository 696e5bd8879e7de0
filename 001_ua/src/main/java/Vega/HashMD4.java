/*
 * Computes a digest of 4 words, or 8 when two parallel lines run, over input fed through any
 * number of Step calls, in 64-byte blocks laid out like MD4. Init sets the state, Step buffers
 * bytes in HBUF and compresses each full block, and Get pads, appends the bit count and copies the
 * state out. When VegaMath.Exist is set, each public call goes to VegaMath with WA as its state
 * instead.
 */
package Vega;

// ----- MD4 Hashing -------------------------------------------------
public class HashMD4 {

    static final int[] MDINIT = {
	0x67452301,-0x10325477,-0x67452302,0x10325476,
	0x33221100,0x77665544,-0x44556678,-0x112234};

    /**
     * Columns 0 to 3 choose the state words for a step, column 4 the message word and column 5 the
     * count given to TConv.RCL.
     */
    static final int[][] Op1Tab = {
	{0,1,2,3,0,3},{3,0,1,2,1,7},{2,3,0,1,2,11},{1,2,3,0,3,19},
	{0,1,2,3,4,3},{3,0,1,2,5,7},{2,3,0,1,6,11},{1,2,3,0,7,19},
	{0,1,2,3,8,3},{3,0,1,2,9,7},{2,3,0,1,10,11},{1,2,3,0,11,19},
	{0,1,2,3,12,3},{3,0,1,2,13,7},{2,3,0,1,14,11},{1,2,3,0,15,19}};

    static final int[][] Op2Tab = {
	{0,1,2,3,0,3},{3,0,1,2,4,5},{2,3,0,1,8,9},{1,2,3,0,12,13},
	{0,1,2,3,1,3},{3,0,1,2,5,5},{2,3,0,1,9,9},{1,2,3,0,13,13},
	{0,1,2,3,2,3},{3,0,1,2,6,5},{2,3,0,1,10,9},{1,2,3,0,14,13},
	{0,1,2,3,3,3},{3,0,1,2,7,5},{2,3,0,1,11,9},{1,2,3,0,15,13}};

    static final int[][] Op3Tab = {
	{0,1,2,3,0,3},{3,0,1,2,8,9},{2,3,0,1,4,11},{1,2,3,0,12,15},
	{0,1,2,3,2,3},{3,0,1,2,10,9},{2,3,0,1,6,11},{1,2,3,0,14,15},
	{0,1,2,3,1,3},{3,0,1,2,9,9},{2,3,0,1,5,11},{1,2,3,0,13,15},
	{0,1,2,3,3,3},{3,0,1,2,11,9},{2,3,0,1,7,11},{1,2,3,0,15,15}};

    private int[] WA = new int[29];

    private int[] MDBUF = new int[8];
    private int H_Len;
    private int H_Ptr;
    private int MD4D;
    private byte[] HBUF = new byte[64];


    /**
     * Runs three 16-step rounds over HBUF for the four state words at MDBUF[MI] and XORs the
     * result back into them.
     */
    private void MD4_0(int MI,int RK2,int RK3){
	int[] S = new int[4];
	for(int J = 0; J < 4; J++) S[J] = MDBUF[MI+J];
	for(int J = 0; J < 16; J++){
	    int T = S[Op1Tab[J][0]]^
		(TConv.B2I(HBUF,Op1Tab[J][4]<<2));
	    T ^= (S[Op1Tab[J][1]] & S[Op1Tab[J][2]])|
		(~S[Op1Tab[J][1]] & S[Op1Tab[J][3]]);
	    S[Op1Tab[J][0]] = TConv.RCL(T,Op1Tab[J][5]);
	}
	for(int J = 0; J < 16; J++){
	    int T = S[Op2Tab[J][0]]^
		(TConv.B2I(HBUF,Op2Tab[J][4]<<2))^RK2;
	    T ^= (S[Op2Tab[J][1]] & S[Op2Tab[J][2]])|
		(S[Op2Tab[J][1]] & S[Op2Tab[J][3]])|
		(S[Op2Tab[J][2]] & S[Op2Tab[J][3]]);
	    S[Op2Tab[J][0]] = TConv.RCL(T,Op2Tab[J][5]);
	}
	for(int J = 0; J < 16; J++){
	    int T = (TConv.B2I(HBUF,Op3Tab[J][4]<<2))^RK3;
	    for(int I = 0; I < 4; I++) T ^= S[Op3Tab[J][I]];
	    S[Op3Tab[J][0]] = TConv.RCL(T,Op3Tab[J][5]);
	}
	for(int J = 0; J < 4; J++) MDBUF[MI+J] ^= S[J];
    }

    private void MD4_1(){
	H_Ptr = 0;
	MD4_0(0,0x5a827999,0x6ed9eba1);
	// Mode 8 runs a second line on MDBUF[4..7] with other round constants.
	if(MD4D == 8) MD4_0(4,0x50a28be6,0x5c4dd124);
    }

    private void SetHBUF(int h){
	HBUF[H_Ptr] = (byte)h;
	H_Ptr++;
    }



    public HashMD4(int MODE){
	Init(MODE);
    }

    
    public static void GetMD4(int[] LB, byte[] IB,int SB,int LI,int MODE){
	if(VegaMath.Exist){
	    VegaMath.HMD4(LB,IB,SB,LI,MODE);
	    return;
	}
	HashMD4 M = new HashMD4(MODE);
	M.Step(IB,SB,LI);
	M.Get(LB);
    }

   
    public void Init(int MODE){
	if(VegaMath.Exist){
	    VegaMath.HMD4Init(WA,MODE);
	    return;
	}
	if(MODE != 0) MD4D = 8; else MD4D = 4;
	H_Ptr = 0;
	H_Len = 0;
	TConv.I2I(MDBUF,MDINIT,MD4D);
    }

    
    public void Step(byte[] IB,int SB,int LI){
	if(VegaMath.Exist){
	    VegaMath.HMD4Step(WA,IB,SB,LI);
	    return;
	}
	H_Len += (LI<<3);
	while(LI != 0){
	    SetHBUF(IB[SB]);
	    if(H_Ptr == 64) MD4_1();
	    LI--;
	    SB++;
	}
    }

   
    public void Get(int[] LB){
	if(VegaMath.Exist){
	    VegaMath.HMD4Get(WA,LB);
	    return;
	}
	SetHBUF(0x80);

	// Example: with 3 bytes pending, 0x80 goes at 3 and zeros fill up to 56; with 60 pending,
	// zeros fill the block, it is compressed, and zeros refill up to 56.
	while(H_Ptr != 56){
	    if(H_Ptr == 64) MD4_1();
	    SetHBUF(0);
	}
	// Bytes 56 to 59 get the bit count kept by Step; the state is spent, so Init must run before
	// reuse.
	TConv.I2B(HBUF,56,H_Len);
	HBUF[60] = HBUF[61] = HBUF[62] = HBUF[63] = 0;
	MD4_1();
	TConv.I2I(LB,MDBUF,MD4D);
    }
}
