/*
 * Signs and verifies data with a running hash held in WA and key material reached through the
 * shared Vega_2 context VS. Callers run Start, then Step any number of times, then EnsignGet to
 * produce a Sign record or CheckGet to verify one; Ensign and Check do all three steps in one
 * call. Each signing or checking pass works on a HashGst H filled by Copy from WA. The static
 * EnsignS, CheckSY and CheckS apply the same layout to a Struct whose trailing bytes hold a Sign
 * record. EnsignGet and CheckGet record each outcome through Prot, under codes 6 and 7.
 */
package Vega;

public class Vsign
{
  private Vega_2 VS;
  private HashGst WA;

  public Vsign( Vega_2 vega )  {
    VS = vega;
    WA = new HashGst();
  }

  /**
   * Must come before Step, because it seeds WA from VS.CFG.HashGstInit and VS.MTH, and only after
   * the date check has passed.
   */
  public void Start() throws Verr  {
    VS.ChkDate();
    WA.Init( VS.CFG.HashGstInit, VS.MTH );
  }

  public void Step( byte[] Data, int Pos, int Len )  {
    WA.Step( Data, Pos, Len );
  }

  public Sign EnsignGet( byte[] Us, byte[] SK ) throws Verr  {
    VS.ChkDate();
    Prot WP = new Prot( 6, VS );
    try  {
      SKmem SKM = VS.SKfind( SK );
      Sign S = new Sign( SKM, VS );
      WP.Set( S.CN, S.UId, S.Dt, SK, Us );
      // This copy happens before S.Save, so the 8 bytes taken from Us are part of both the hashed
      // bytes and the MD4 check value.
      if( Us != null ) TConv.B2B( S.Id, 0, Us, 0, 8 );
      HashGst H = new HashGst();
      H.Copy( WA );
      byte[] SB = new byte[ S.Size() ];
      int[] I4 = new int[8];
      S.Save( SB, 0 );
      // The record ends in 66 bytes: S1 at Size-66, S2 at Size-34 (32 bytes each) and a 2-byte
      // check value. Only the bytes before S1 are hashed, so the signature never covers its own
      // slots.
      H.Step( SB, 0, S.Size()-66 );
      H.Get( I4 );
      VS.EW.Sign( S.S1, S.S2, I4, SKM.x );
      TConv.I2B( SB, S.Size()-66, S.S1, 8 );
      TConv.I2B( SB, S.Size()-34, S.S2, 8 );
      // The MD4 digest now covers S1 and S2 as well. Its low 16 bits are kept in S.hSign and are
      // not written into SB.
      HashMD4.GetMD4( I4, SB, 0, S.Size()-2, 0 );
      S.hSign = I4[0] & 0xFFFF;
      WP.Write( 0 );
      return S;
    } catch( Verr v ) {
      WP.Write( v.V_Err );
      throw v;
    }
  }

  public int CheckGet( Sign S, byte[] Us, byte[] Id, byte[] Nm ) throws Verr  {
    //
    // Возвращаются:
    //
    // 0   0x0001   Срок Площадки кончился
    // 1   0x0002   Срок Пользователя
    // 2   0x0004   Проверка Авторства пройдена
    // 4   0x0010   Раньше Срока действия
    //
    VS.ChkDate();
    int[] I4 = new int[8];
    byte[] SB = new byte[ S.Size() ];

    Prot WP = new Prot( 7, VS );

    S.Save( SB, 0 );
    HashMD4.GetMD4( I4, SB, 0, S.Size()-2, 0 );
    // This check sits before the try block, so its protocol record is written here, and the catch
    // below handles only the errors that come later.
    if( ( ( S.hSign ^ I4[0] ) & 0xFFFF ) != 0 ) { 
      WP.Write( 220 );
      Verr.Err( 220 );
    }
    try  {
      if( S.SysId != VS.CFG.SysId ) Verr.Err( 209 );
      WP.Set( 0, S.UId, S.Dt, null, S.Id );
      Crt Crts = VS.CCache.Get( WP.CN=S.CN );
      
      TConv.B2B( WP.Id, 0, Crts.Id, 0, 8 );
      HashGst H = new HashGst();
      H.Copy( WA );
      H.Step( SB, 0, S.Size()-66 );
      H.Get( I4 );
      // A nonzero result means S1 and S2 do not match the digest under the certificate's public
      // value y.
      if( VS.EW.Check( S.S1, S.S2, I4, Crts.y ) != 0 ) Verr.Err( 219 );
      int Rt = 0;
      // Id and Nm are optional output buffers and need room for 8 and 40 bytes.
      if( Id != null ) TConv.B2B( Id, 0, Crts.Id, 0, 8 );
      if( Nm != null ) TConv.B2B( Nm, 0, Crts.Nm, 0, 40 );
      
      // Example: Us equals S.Id, S.Dt is later than V_InitD, S.St is not earlier, and Crts.Di is
      // later than S.Dt, which gives Rt = 4|1 = 5.
      if( Us != null && Vega_2.CmpId( Us, S.Id ) ) Rt |= 4;
      if( S.Dt.Cmp( VS.V_InitD ) > 0 ) Rt |= 1;
      if( S.St.Cmp( VS.V_InitD ) < 0 ) Rt |= 2;
      if( S.Dt.Cmp( Crts.Di ) >= 0 ) Rt |= 16;
      WP.Write( Rt );
      return Rt;

    } catch( Verr v )  {
      WP.Write( v.V_Err );
      throw v;
    }
  }

  public Sign Ensign( byte[] Data, int Pos, int Len, byte[] Us, byte[] SK ) throws Verr  {
    // Starting over through Start reinitialises WA, so data fed by earlier Step calls takes no
    // part in this signature.
    Start();
    Step( Data, Pos, Len );
    return EnsignGet( Us, SK );
  }

  public int Check( Sign S, byte[] Data, int Pos, int Len, byte[] Us, byte[] Id, byte[] Nm ) throws Verr  {
    Start();
    Step( Data, Pos, Len );
    return CheckGet( S, Us, Id, Nm );
  }

  public int Check( Sign S, byte[] Data, int Pos, int Len  ) throws Verr  {
    return Check( S, Data, Pos, Len, null, null, null );
  }

  /**
   * Checks only the 16-bit MD4 value, not the signature, and skips ChkDate and Prot. Returns the
   * fields joined by colons: date dd/mm/yyyy, CN and UId in hex, certificate name, certificate Id,
   * then signer Id.
   */
  public String CheckDat( Sign S ) throws Verr  {
    int[] MD = new int[4];

    byte[] SB = new byte[ S.Size() ];

    S.Save( SB, 0 );
    HashMD4.GetMD4( MD, SB, 0, S.Size()-2, 0 );
    if( S.hSign != ( MD[0] & 0xFFFF ) )  Verr.Err( 220 );
    Crt Crts = VS.CCache.Get( S.CN );
    return TConv.I2dec( S.Dt.GetD(), 2 ) + '/' + TConv.I2dec( S.Dt.GetM(), 2 ) + '/' + TConv.I2dec( S.Dt.GetY(), 4 ) +
            ':' + TConv.I2hex( S.CN ) + ':' + TConv.I2hex( S.UId ) + ':' +
            TConv.B2Strsp( Crts.Nm, 0, 40 ) + ':' + TConv.B2Strsp( Crts.Id, 0, 8 ) + ':' +
            TConv.B2Strsp( S.Id, 0, 8 )+':';
  }


  /**
   * Signs a structure whose trailing bytes hold a Sign record. The signature and check value are
   * written into the local copy SB, which is then loaded back into S0.
   */
  public static void EnsignS( Struct S0, byte[] SK, Vega_2 V ) throws Verr {
     SKmem SKM = V.SKfind( SK );
     Sign S = new Sign( SKM, V );
     int[] I4 = new int[8];
     // The Sign record fills the tail of S0. For example, with S0.Size() 200 and S.Size() 100, Pos
     // is 100, the hash covers bytes 0 to 133, S1 goes to 134, S2 to 166 and the check value to
     // 198.
     int Pos =  S0.Size() - S.Size();
     byte[] SB = new byte[ S0.Size() ];
     S0.Save( SB, 0 );
     S.Save( SB, Pos );
     new HashGst( I4, V.CFG.HashGstInit, SB, 0, S0.Size()-66, V.MTH );
     V.EW.Sign( S.S1, S.S2, I4, SKM.x );
     TConv.I2B( SB, S0.Size()-66, S.S1, 8 );
     TConv.I2B( SB, S0.Size()-34, S.S2, 8 );
     // MD4 covers only the Sign part starting at Pos, while the HashGst digest covers the whole
     // structure.
     HashMD4.GetMD4( I4, SB, Pos, S.Size()-2, 0 );
     TConv.S2B( SB, S0.Size()-2, (short)I4[0] );
     S0.Load( SB, 0 );
     return ;
  }

  public static void CheckSY( Struct S0, int[] y, Vega_2 V ) throws Verr {
    Sign S = new Sign();
    int[] I4 = new int[8];
    int Pos =  S0.Size() - S.Size();
    byte[] SB = new byte[ S0.Size() ];
    S0.Save( SB, 0 );
    S.Load( SB, Pos );
    HashMD4.GetMD4( I4, SB, Pos, S.Size()-2, 0 );
    // Both values are cast to short, so only the low 16 bits are compared. A foreign SysId, a bad
    // check value and a failed signature all raise the same code, S0.ErrC() | 0x5000.
    if( S.SysId != V.CFG.SysId || (short)I4[0] != TConv.B2S( SB, S0.Size() - 2 ) )
      Verr.Err( S0.ErrC() | 0x5000 );
    new HashGst( I4, V.CFG.HashGstInit, SB, 0, S0.Size()-66, V.MTH );
    if( V.EW.Check( S.S1, S.S2, I4, y ) != 0 )
      Verr.Err( S0.ErrC() | 0x5000 );
    return ;
  }
   
  public static void CheckS( Struct S0, Vega_2 V ) throws Verr {
     Sign S = new Sign();
     byte[] SB = new byte[ S0.Size() ];
     S0.Save( SB, 0 );
     S.Load( SB, S0.Size() - S.Size() );
     // The public value y comes from the certificate whose number CN is stored in the trailing
     // Sign record.
     CheckSY( S0, V.CCache.Get( S.CN ).y, V );
     return ;
  }

}
