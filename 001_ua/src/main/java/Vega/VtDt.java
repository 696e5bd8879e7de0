/*
 * Packs a calendar date into one 16-bit field. VtDt offers accessors for day, month and year,
 * conversion to and from java.util.Date and dd/mm/yyyy text, and day arithmetic through Julian day
 * numbers. G2J and J2G handle the arithmetic that Add and Sub rely on.
 */
package Vega;

import java.util.Date;

public class VtDt implements Struct
{
  /**
   * Bits 0-4 hold the day, bits 5-8 the month and bits 9-15 the year minus 1980. For example,
   * 15/03/2000 packs to (20<<9)|(3<<5)|15 = 10351.
   */
  public short D;

  public int Size()  {
    return 2;
  }

  public int ErrC()  {
    return 0;
  }

  public VtDt()  {
    D = 0;
  }

  public VtDt( Date A )  {
    GetDate(A);
  }

  public VtDt( int D0 )  {
    D = (short)D0;
  }

  public static long Timer()  {
    return (new Date()).getTime();
  }

  public int GetD()  {
    return D & 0x1F;
  }

  public int GetM()  {
    return ( D >>> 5 ) & 0x0F;
  }

  public int GetY()  {
    return ( ( D >>> 9 ) & 0x7F ) + 1980;
  }

  public void SetD( int D0 )  {
    D &= ~0x1F;
    D |= (short)( D0 & 0x1F );
  }

  public void SetM( int M0 )  {
    D &= ~0x1E0;
    D |= (short)( ( M0 & 0x1F ) << 5 );
  }

  public void SetY( int Y0 )  {
    D &= 0x01FF;
    D |= (short)( ( ( Y0 - 1980 ) & 0x7F ) << 9 );
  }

  public void Add( int N )  {
    // The date passes through a day number, so moving across a month or year boundary comes out
    // right.
    J2G( G2J() + N );
  }

  public int Sub( VtDt A )  {
    return (int)( G2J() - A.G2J() );
  }

  public int Cmp( VtDt A )   {
    // Both values are masked to unsigned 16 bits. Because the year sits in the top bits, the sign
    // of the difference follows date order; only the sign carries meaning.
    return  ( D &0xFFFF ) - ( A.D & 0xFFFF );
  }

  public short GetDate( Date D0 )  {
    if( D0 == null )
      D = 0;
    else {
      // The Date getters used here read fields in the local time zone.
      SetD(D0.getDate());
      SetM(D0.getMonth() + 1);
      SetY(D0.getYear() + 1900);
    }
    return D;
  }

  public short GetDate()  {
    VtTm TM = new VtTm( VtTm.VegaTime() );
    return GetDate( TM.toDate() );
  }

  public Date toDate()  {
    return new Date( GetY() - 1900, GetM() - 1, GetD() );
  }

  public String toString()  {
    // The zero date, and any value up to 32 (which has no valid month), prints as ten spaces.
    if( ( D & 0xFFFF ) <= 32 )
      return "          ";
    return TConv.I2dec( GetD(), 2 ) + '/' + TConv.I2dec( GetM(), 2 ) + '/' + TConv.I2dec( GetY(), 4 );
  }
  
  public boolean fromString( String A )  {
    D = 0;
    A = A.trim();
    switch( A.length() )  {
      case 0:
        return true;
      case 10:
        if( A.charAt(2) != '/' || A.charAt(5) != '/' ) break;
        int d = TConv.dec2I( A, 0, 2 );
        int m = TConv.dec2I( A, 3, 2 );
        int y = TConv.dec2I( A, 6, 4 );
        // The day is not checked against the length of the month, so 31/02/2001 is accepted.
        if( d >= 1 && d <= 31 && m >= 1 && m <= 12 && y >= 1980 && y <= 2043 ){
          SetD(d);
          SetM(m);
          SetY(y);
          return true;
        }
        break;
    }
    return false;
  }
     
  // Gregorian date -> Julian day number
  private long G2J()  {
    int D = GetD();
    int M = GetM();
    int Y = GetY();
    // Months are counted from March, so a leap day falls at the end of the shifted year. Trace for
    // 01/03/2000: M 0, C 20, YY 0, giving 730485+0+0+1+1721119 = 2451605.
    if( M > 2 )
      M -= 3;
    else  {
      M += 9;
      Y -= 1;
    }
    long C = Y / 100; // (долгое) количество целых столетий
    long YY = ( Y - 100 * C );
    return ( ( C*146097 ) >>> 2 ) + ( ( YY*1461 ) >>> 2 ) + ( M*153+2 )/5 + D + 1721119;     
  }       
  
  // Julian day number -> Gregorian date
  private void J2G( long N )  {
    N -= 1721119;
    // J2G reverses G2J by working on four times the day count, so that the 146097-day and 1461-day
    // cycles divide evenly.
    N <<= 2;
    N -= 1;
    int C = (int)( N / 146097 );
    long YY = N - C * 146097;
    YY |= 3;
    long Y = YY / 1461;
    
    YY -= Y * 1461;
    YY += 4;
    YY >>>= 2;
    YY *= 5;
    YY -= 3;
    int M = (int)( YY / 153 );

    SetD( (int)( ( YY - (long)(M)*153 + 5 )/5 ) );

    Y += C * 100;
    // This step turns the March-based month back into a calendar month, moving January and
    // February into the next year.
    if( M < 10 )
      M += 3;
    else  {
      M -= 9;
      Y += 1;
    }
    
    SetM(M);
    SetY((int)Y);
  }

  public void Save( byte[] Buf, int Pos )  {
    TConv.S2B( Buf, Pos, D );
  }

  public void Load( byte[] Buf, int Pos )  {
    D = TConv.B2S( Buf, Pos );
  }

}
