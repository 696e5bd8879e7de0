/*
 * Defines the exception that carries numeric result codes, together with the code and flag
 * constants. V_Err holds the main code and Db_Err a secondary one, left 0 by the one-argument
 * constructor.
 */
package Vega;

public class Verr extends Exception {
	/**
	 * Bit flags returned together by LoadSecKey.
	 */
	static final public int VFL_NEED_GEN=1;
	static final public int VFL_NEED_CRT=2;
	static final public int VFL_NEED_ADM=4;

	static final public int VFC_DATE=1;
	static final public int VFC_OLD=2;
	static final public int VFC_IDR=4;
	/**
	 * These values sit above bits 0-3, so DcrTK can OR them with a table index from 0 to 15 and
	 * SendTempKey can split them off with 0xF0.
	 */
	static final public int VFC_CDI=0x10;
	static final public int VFX_OLD_MT=0x20;
	static final public int VF_OPEN=0x1000;
	static final public int VF_READ=0x3000;
	static final public int VF_WRITE=0x4000;
	static final public int VF_INTEGRITY=0x5000;
	static final public int VF_DB=0x6000;

	/**
	 * Main codes passed to Err; V_ERDATE, for example, signals a date outside a key or
	 * administrator validity window.
	 */
	static final public int V_NOT_INIT=200;
	static final public int V_ERDATE=201;
	static final public int V_SK=202;
	static final public int V_CFG=203;
	static final public int V_CRT=204;
	static final public int V_ARC=206;
	static final public int V_SYSID=209;
	static final public int V_KRCID=210;
	static final public int V_GRPID=211;
	static final public int V_NOT_SK=212;
	static final public int V_MANY_SK=213;
	static final public int V_SK_NOT_LOAD=214;
	static final public int V_PSW=215;
	static final public int V_NOT_CRT=216;
	static final public int V_NOT_NEWADM=217;
	static final public int V_NOT_PREADM=218;
	static final public int V_SIGN=219;
	static final public int V_SIGN_CSUM=220;
	static final public int V_DECRYPT_SK=222;
	static final public int V_DECRYPT_CRT=223;
	static final public int V_PRT=225;
	static final public int V_ANS=226;
	static final public int V_DLL=227;
	static final public int V_TMINIT=228;
	static final public int V_TMADAPT=229;
	static final public int V_TMIO=230;
	static final public int V_TMFOUND=231;
	static final public int V_TMBUSY=232;
	static final public int V_TMDLL=233;
	static final public int V_INIFILE=234;
	static final public int V_R_HASH=250;
	static final public int V_R_REQLEN=251;
	static final public int V_R_REQTYPE=252;
	static final public int V_ANSTOUT=299;

	
	static final public int V_NOT_MT=235;
	static final public int V_HASH_MT=236;


	public int V_Err;
	public int Db_Err;
	public Verr(int j) { V_Err=j; Db_Err=0; };
	public Verr(int j, int j1) { V_Err=j; Db_Err=j1; };

	/**
	 * Always throws, so code after a call never runs, although methods that must return still need
	 * a return statement after it.
	 */
	public static void Err(int j) throws Verr { 
		throw new Verr(j);
	}
}
