/*
 * Expands 64 source bytes into four 256-byte tables, one per 16-byte row.
 */
package Vega;

// ----- MixTab Access -----------------------------------------------
public class MixTab {

    protected byte[][] T = new byte[4][256];

    protected MixTab(){}

    protected MixTab(byte[] S){
	LoadMT(S);
    }

    
    protected void LoadMT(byte[] S){
	LoadMT(S,0);
    }

    
    protected void LoadMT(byte[] S,int SS){

	for(int I=0;I<4;I++,SS+=16){

	    for(int N=0,J=0; N < 16; N++,J += 16){
		for(int M=0;M < 16;M++){
		    // Entry N*16+M takes the high nibble of row byte N and the low nibble of row byte M.
		    T[I][M+J] =
			(byte)((S[SS+N]&0xf0)|(S[M+SS]&0xf));
		}
	    }
	}
    }
}
