/*
 * Stores unsigned big integers as 16-bit limbs, least significant first, one per int, with each
 * call told how many limbs NW to use. Limb arithmetic and bitwise division build up to Mxp, a
 * square-and-multiply modular power that reduces every product with Mod. DefE and DefM precompute
 * the exponent and modulus data that Mxp and Mod read from slots just past a value.
 */
package Vega;

// ----- Big Integer Processing -------------------------------------
public class MP { 
    protected int[] R;

    protected MP(int NW){
	// The four spare slots hold what DefE or DefM writes at offset NW.
	R = new int[NW+4];
    }

    protected MP(int[] B,int NW){
	R = new int[NW+4];
	Cnv(B,NW,0);
    }

    public int GetLen(){
	return R.length-4;
    }

    public int GetVal(int I){
	return R[I];
    }

    protected void Cnv(int[] B,int NW,int Dir){
	int Bi = 0;
	for(int Wi = 0; Wi < NW; Wi += 2){
	    // Dir 0 splits each int low half first: 0x12345678 gives R[0]=0x5678 and R[1]=0x1234.
	    if(Dir != 0) B[Bi] = (R[Wi+1]<<16)|R[Wi];
	    else{
		R[Wi] = B[Bi]&0xffff;
		R[Wi+1] = B[Bi]>>>16;
	    }
	    Bi++;
	}
    }

    protected void Nul(int NW){
	for(int I = 0; I < NW; I++) R[I] = 0;
    }

    protected void Not(int NW){
	for(int I = 0; I < NW; I++) R[I] ^= 0xffff;
    }

    protected void Mov(MP M,int NW){
	for(int I = 0; I < NW; I++) R[I] = M.R[I];
    }

    protected void Movw(int Q,int NW){
	Nul(NW);
	R[0] = Q&0xffff;
    }

    protected int Inc(int NW){
	for(int I = 0;I < NW;I++){
	    R[I] = (R[I]+1)&0xffff;
	    if(R[I] != 0) return 0;
	}
	return 1;
    }

    protected int Dec(int NW){
	for(int I = 0; I < NW; I++){
	    R[I] = (R[I]-1)&0xffff;
	    if(R[I] != 0xffff) return 0;
	}
	return 1;
    }

    protected int Gsw(int NW){
	NW--;
	while(NW >= 0){
	    if(R[NW] != 0) break;
	    NW--;
	}
	return NW+1;
    }

    protected int Gsb(int NW){
	NW--;
	while(NW >= 0){
	    if(R[NW] != 0) break;
	    NW--;
	}
	if(NW < 0) return 0;
	int S = R[NW];
	NW <<= 4;
	while(S != 0){ NW++; S >>= 1; }
	return NW;
    }

   
    protected int Cmp(MP M,int NW){
	NW--;
	while(NW >= 0){
	    if(R[NW] > M.R[NW]) return 1;
	    if(R[NW] < M.R[NW]) return -1;
	    NW--;
	}
	return 0;
    }
    
    protected int Add(MP M,int NW){
	int C = 0;
	for(int I = 0; I < NW; I++){
	    C = C+(R[I]+M.R[I]);
	    R[I] = C&0xffff;
	    C >>= 16;
	}
	return C;
    }
    
    protected int Sub(MP M,int NW){
	int C = 0;
	for(int I = 0;I < NW; I++){
	    // C stays signed, so a borrow carries as -1 and the result is -1 on borrow, else 0.
	    C = C+(R[I]-M.R[I]);
	    R[I] = C&0xffff;
	    C >>= 16;
	}
	return C;
    }

    protected int Shl(int NW){
	int C = 0;
	for(int I = 0; I < NW; I++){
	    int T = R[I];
	    R[I] = ((T<<1)|C)&0xffff;
	    C = T>>15;
	}
	return C;
    }

   
    protected int Shr(int NW){
	int C = 0;
	for(NW--; NW >= 0;NW--){
	    int T = R[NW];
	    R[NW] = ((T>>1)|C)&0xffff;
	    C = T<<15;
	}
	return C;
    }
    
    protected int Mulw(int Q,int NW){
	long C = 0;
	for(int I = 0; I < NW; I++){
	    C += (long)R[I]*Q;
	    R[I] = (int)C&0xffff;
	    C >>= 16;
	}
	return (int)C;
    }
    
    /**
     * Needs room for 2*NW limbs here; operands are only read before the final copy, so squaring
     * with M == this works, and IR steps back after each row to start one limb higher.
     */
    protected void Muld(MP M,int NW){
	int IR = 0;
	int IX = NW<<1;
	MP RR = new MP(IX);
	RR.Nul(IX);

	for(int I = 0; I < NW; I++){
	    long C = 0;
	    int T = R[I];
	    for(int J = 0; J < NW; J++){
		C = C+((long)M.R[J]*T+RR.R[IR]);
		RR.R[IR] = (int)C&0xffff;
		C >>= 16;
		IR++;
	    }
	    RR.R[IR] = (int)C&0xffff;
	    IR -= (NW-1);
	}
	Mov(RR,IX);
    }
    
    protected int Mul(MP M,int NW){
	int IX = NW<<1;
	MP RR = new MP(IX);
	RR.Nul(IX);
	RR.Mov(this,NW);
	RR.Muld(M,NW);
	if(RR.Gsw(IX) > NW) return 1;
	Mov(RR,NW);
	return 0;
    }
    
    protected int Divw(int Q,int NW){
	long C = 0;
	NW--;
	while(NW >= 0){
	    long T = (C<<16)+R[NW];
	    R[NW] = (int)(T/Q);
	    C = T%Q;
	    NW--;
	}
	return (int)C;
    }
    
    /**
     * Each bit of the NW+NS-limb dividend shifts into the remainder RR and is replaced by its
     * quotient bit, so the quotient stays in place and the remainder is dropped.
     */
    protected void Divx(MP M,int NW,int NS){
	int IX = NW<<1;
	MP RR = new MP(IX);
	RR.Nul(IX);

	int BI;
	if((BI = Gsb(NW+NS)) == 0) return;
	BI--;

	int BM = 1<<(BI&15);
	int CI = BI>>4;

	for(BI++; BI != 0; BI--){
	    int T = R[CI];
	    RR.Shl(NW);
	    R[CI] &= ~BM;
	    if((T&BM) != 0) RR.R[0]++;
	    if(RR.Cmp(M,NW) >= 0){
		RR.Sub(M,NW);
		R[CI] |= BM;
	    }
	    BM >>= 1;
	    if(BM == 0){ BM = 0x8000; CI--; }
	}
    }
    
    protected void Divd(MP M,int NW){
	Divx(M,NW,NW);
    }
    
    protected void Div(MP M,int NW){
	Divx(M,NW,0);
    }

    /**
     * Stores the top bit index, then the mask and limb of the next bit, where Mxp starts; exponent
     * 5 gives 2, mask 2, limb 0.
     */
    protected void DefE(int OS){
	int EC = Gsb(OS)-1;
	R[OS++] = EC--;
	R[OS++] = 1<<(EC&15);
	R[OS] = EC>>4;
    }

   
    /**
     * Stores the modulus limb count and a shift, then divides a power of two by the shifted top
     * three limbs for a two-limb reciprocal in R[OS+2] and R[OS+3].
     */
    protected void DefM(int OS){
	int BM = Gsb(OS)+15;
	MP T1 = new MP(3);
	MP T2 = new MP(6);
	R[OS+1] = (BM&15)+1;
	R[OS] = BM>>4;
	T2.Nul(6);
	T2.R[4]++;
	for(int I = 0; I < 6; I++) T1.R[I] = R[I+R[OS]-3];

	for(int I=R[OS+1];I != 0;I--)T1.Shr(3);
	T2.Divd(T1,3);
	T2.Shr(3);
	T2.Inc(3);
	if(T2.R[2] != 0){
	    T2.Shr(3);
	    R[OS+1]--;
	}
	R[OS+2] = T2.R[0];
	R[OS+3] = T2.R[1];
    }
    
    protected void Mod(MP M,int NW,int OS){
	int TW = Gsw(NW);
	int SW = M.R[OS];

	if(TW < SW) return;
	int IH = TW;
	int IL = TW-SW;
	int SP = M.R[OS+1];
	int MU0 = M.R[OS+2];
	int MU1 = M.R[OS+3];
	// Clearing R[NW] lets the first pass read the limb above the top as zero.
	R[NW] = 0;
	TW = TW-(SW-1);

	while(TW != 0){
	    long T = (long)(R[IH-2])*MU1>>1;
	    T += ((long)R[IH-1]*MU0>>1)+1;
	    T >>= 16;
	    T += ((long)R[IH-1]*MU1>>1); 
	    T += ((long)R[IH]*MU0>>1)+1;
	    T >>= 14;
	    T += ((long)R[IH]*MU1<<1);
	    T >>= SP;

	    int Q;
	    // The quotient limb is estimated from three top limbs and the reciprocal, capped at
	    // 0xffff; if the top limb is negative after subtracting Q*M, M is added back once.
	    if(T > 0xffff) Q = 0xffff; else Q = (int)T;

	    if(Q != 0){
		int IX = 0;
		int IR = IL;
		long CM = 0;
		long CB = 0;
		int J = SW;

		while(J != 0){
		    CM += (long)M.R[IX++]*Q;
		    CB += (R[IR]-(CM&0xffff));
		    R[IR++] = (int)CB&0xffff;
		    CM >>= 16;
		    CB >>= 16;
		    J--;
		}
		CB += (R[IR]-(CM&0xffff));
		R[IR] = (int)CB&0xffff;
		if((R[IH]&0x8000) != 0){
		    int C = 0;
		    IX = 0;
		    IR = IL;
		    while(IR < IH){
			C = C+(R[IR]+M.R[IX]);
			R[IR] = C&0xffff;
			C >>= 16;
			IR++;
			IX++;
		    }
		    R[IH] += C;
		    R[IH] &= 0xffff;
		}
	    }
	    TW--;
	    IL--;
	    IH--;
	}
    }
    
    /**
     * Uses the DefE slots at EO and the DefM slots at MO; with exponent 1 the base is copied back
     * unreduced.
     */
    protected void Mxp(MP XP,MP XM,int NW,int EO,int MO){
	int IX = NW<<1;
	MP RR = new MP(IX);
	RR.Nul(IX);

	int EC = XP.R[EO];
	int EM = XP.R[EO+1];
	int EI = XP.R[EO+2];
	RR.Mov(this,NW);

	while(EC != 0){
	    RR.Muld(RR,NW);
	    RR.Mod(XM,IX,MO);
	    if((XP.R[EI]&EM) != 0){
		RR.Muld(this,NW);
		RR.Mod(XM,IX,MO);
	    }
	    EM >>= 1;
	    if(EM == 0){ EM = 0x8000; EI--; }
	    EC--;
	}
	Mov(RR,NW);
    }
}
