/*
 * Stores a date and time as a 32-bit count of seconds with a marker bit. VtTm converts to and from
 * java.util.Date, text and separate fields. The shared static Corr shifts the system clock for
 * VegaTime, and Alert reports that shift once it exceeds tAlert.
 */
package Vega;

import java.util.Date;

public class VtTm implements Struct
{
  /**
   * T counts seconds from the start of 1990, using a fixed 31-day month and 12-month year, with
   * the high bit set. A value of 0 means no time.
   */
  public int T;

  public int Size()  {
    return 4;
  }

  public int ErrC()  {
    return 0;
  }

// отклонение от системных часов в сек

  public static int Corr = 0;

// Какое отклонение считать НЕ ОЧЕНЬ страшным
  public static final int tAlert = 30*60;  // 30 мин.

  public VtTm()  {
    T = 0;
  }

  public VtTm( Date D )  {
    fromDate( D );
  }

  public VtTm( int _T )  {
    T = _T;
  }

  public static int Alert()  {
    if( Corr >= -tAlert && Corr <= tAlert ) return 0;
    // The result is in minutes and truncates toward zero. For example, Corr of -3700 gives -61.
    return Corr / 60 ;
  }

  public static int VegaTime()  {
    VtTm Vt = new VtTm( new Date( (new Date()).getTime() + 1000l * Corr ) );
    return Vt.T;
  }

  public static String Current()  {
    VtTm TT = new VtTm( VtTm.VegaTime() );
    return TT.toString();
  }

  public int fromDate( Date D )  {
    if( D == null )
      T = 0;
    else  {
      int w = D.getYear()-90;
      // Only years 1990 to 2056 are accepted; any other year stores 0.
      if( w < 0 || w > 66 )  {
        T = 0;
        return 0;
      }
      long TT = (long)( w );
      TT = 12 * TT + D.getMonth();
      TT = 31 * TT + ( D.getDate() -1 );
      TT = 24 * TT + D.getHours();
      TT = 60 * TT + D.getMinutes();
      TT = 60 * TT + D.getSeconds();
      // Example: 1990-01-01 02:00:05 gives TT 7205 and T 0x80001C25. Midnight on the same day
      // gives 0x80000000, which still differs from the empty value 0.
      T = (int)( TT & 0xFFFFFFFF | 0x80000000 );
    }
    return T;
  }

  private  int[] toIntA()  {
    if( T == 0 )
      return null;
    // The marker bit is cleared before the count is divided back into fields.
    long TT = (long)( T ) & 0x7FFFFFFF;
    int[] IA = new int[6];
    IA[0] = (int)( TT % 60 );
    TT /= 60;
    IA[1] = (int)( TT % 60 );
    TT /= 60;
    IA[2] = (int)( TT % 24 );
    TT /= 24;
    IA[3] = (int)( TT % 31 ) +1 ;
    TT /= 31;
    IA[4] = (int)( TT % 12 ) +1 ;
    TT /= 12;
    IA[5] = (int)( TT ) + 1990;
    return IA;
  }

  private int GetX( int n )  {
    int[] IA = toIntA();
    if( IA == null ) return 0;
    return IA[n];
  }

  public String toString()  {
    int[] IA = toIntA();
    if( IA == null )
      return "  /  /       :  :  ";
    return TConv.I2dec( IA[3], 2 ) + '/' + TConv.I2dec( IA[4], 2 ) + '/' + TConv.I2dec( IA[5], 4 ) +
           ' ' + TConv.I2dec( IA[2], 2 ) + ':' + TConv.I2dec( IA[1], 2 ) + ':' + TConv.I2dec( IA[0], 2 );
  }
  
  public Date toDate()  {
  	int[] IA = toIntA();
  	if( IA == null )
	  return new Date( 0, 0, 0, 0, 0, 0 );
	return new Date( IA[5] - 1900, IA[4] - 1, IA[3],
	                 IA[2], IA[1], IA[0] );
  }

  public int GetSec()  {
    return GetX( 0 );
  }

  public int GetMin()  {
    return GetX( 1 );
  }

    public int GetHour()  {
    return GetX( 2 );
  }

  public int GetDay()  {
    return GetX( 3 );
  }

  public int GetMonth()  {
    return GetX( 4 );
  }

  public int GetYear()  {
    return GetX( 5 );
  }


  public void Save( byte[] Buf, int Pos )  {
    TConv.I2B( Buf, Pos, T );
  }

  public void Load( byte[] Buf, int Pos )  {
    T = TConv.B2I( Buf, Pos );
  }

}
