/*
 * Writes diagnostic dumps of strings, numbers, dates, arrays, MP values and Struct images.
 * Everything goes through Out, which sends output to one of three places chosen by the static
 * Mode: the console with byte recoding, appended lines in the file Fn, or successive rows on a
 * Graphics. All state is static, so the output target is process-wide.
 */
package Vega;

import java.awt.Graphics;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class XPrn
{

  /**
   * Each constructor sets the static fields, so the instance built last decides where every later
   * Prn call writes.
   */
  public XPrn()  {
    Mode = 0;
  }

  public XPrn( String Path ) {
    Mode = 1;
    Fn = Path;
  }

  public XPrn ( java.awt.Graphics G0 )  {
    Mode = 2;
    G = G0;
    // L is the baseline y for the next drawn line; it starts at 20 and each Out call adds 20.
    L = 20;
  }

// Recode  ###################################################

// Работает от WIN1251 (Windows/TCP)
// к I866 (Dos)

  static final int[][] CV = { { 0x80, 0xC0 },
                              { 0xE0, 0xF0 },
                              { 0xF0, 0xA8 },
                              { 0xF2, 0xAA },
                              { 0xF4, 0xAF },
                              { 0xF1, 0xB8 },
                              { 0xFC, 0xB9 },
                              { 0xF3, 0xBA },
                              { 0xF5, 0xBF } };

  static byte Recode1( byte B )  {

    // The first CV row maps 0x30 input bytes starting at CV[0][1] onto a run starting at CV[0][0],
    // so CV[0][1]+5 becomes CV[0][0]+5. The second row does the same for 0x10 bytes, and rows 2 to
    // 8 map one byte each. Any other byte passes through unchanged.
    int BI = B & 255;
    int C = BI - CV[0][1];
    if( C >= 0 && C < 0x30 ) return (byte)(CV[0][0] + C);
    C = BI - CV[1][1];
    if( C >= 0 && C < 0x10 ) return (byte)(CV[1][0] + C);
    for( int i=2; i < 9; i++ )
      if( BI==CV[i][1] ) return (byte)CV[i][0];
    return B;
  }

  static String Recode( String S )   {
    int N = S.length();
    if( N == 0 ) return "";
    byte[] A = new byte[N];
    for( int i = 0; i < N; i++ )
      A[i] = Recode1( TConv.U2A( S.charAt( i ) ) );
    // Each char is first narrowed by TConv.U2A and then recoded. The String constructor decodes
    // the bytes with the platform default charset.
    return new String( A );
  }

// End    Recode  ###############################################


  static void Out( String S )    {
    switch( Mode )
    {
      // Only console output is recoded; the file and Graphics modes write S as given.
      case 0:  System.out.println( Recode( S ) );
               break;
      case 1:  try  {

                 int N = S.length() + 2;
                 byte[] A = new byte[N];
                 // N is the length plus 2, leaving room for the CR LF appended to each line.
                 TConv.Str2BLsp( A, 0, S+"\r\n", N );
                 // The file is opened, appended to and closed on every call. An IOException ends
                 // the call without any output.
                 RandomAccessFile File = new RandomAccessFile( Fn, "rw" );
                 File.seek( 0l + File.length() );
                 File.write( A );
                 File.close();
               } catch(IOException o ) {
               }
               break;
      case 2:  G.drawString( S, 50, L );
               L += 20;
               break;
    }
  }

  public static void Prn( String S ) {
    Out( S );
  }

  public static void Prn( String S, VtDt D )    {
    Out( "(VtDt)" + S + " = " + TConv.I2dec( D.GetD(), 2 ) + '\\' +
                            TConv.I2dec( D.GetM(), 2 ) + '\\' +
                            TConv.I2dec( D.GetY(), 4 ) );
  }

  public static void Prn( String S, Date D )    {
    Out( "(Date)" + S + " = " + TConv.I2dec( D.getDate(), 2 ) + '\\' +
                            TConv.I2dec( D.getMonth()+1, 2 ) + '\\' +
                            TConv.I2dec( D.getYear()+1900, 4 ) );
  }

  public static void PrnD( String S, byte B )    {
    // The PrnD overloads print in decimal with fixed widths, while the Prn overloads with the same
    // signatures print in hex.
    Out( "(byte)" + S + " = " + TConv.I2dec( B, 3 ) );
  }
  public static void PrnD( String S, short Sh )  {
    Out( "(short)" + S + " = " + TConv.I2dec( Sh, 5 ) );
  }
  public static void PrnD( String S, int I )   {
    Out( "(int)" + S + " = " + TConv.I2dec( I, 10 ) );
  }

  public static void Prn( String S, byte B )    {
    Out( "(byte)" + S + " = " + TConv.I2hex( B, 2 ) );
  }
  public static void Prn( String S, short Sh )  {
    Out( "(short)" + S + " = " + TConv.I2hex( Sh, 4 ) );
  }
  public static void Prn( String S, int I )   {
    Out( "(int)" + S + " = " + TConv.I2hex( I, 8 ) );
  }
  public static void Prn( String S, byte[] D )    {
    Prn( S, D, 0, D.length );
  }

  public static void Prn( String S, byte[] D, int cnt )    {
    Prn( S, D, 0, cnt );
  }

  public static void Prn( String S, int[] D )    {
    Prn( S, D, 0, D.length );
  }

  public static void Prn( String S, int[] D, int cnt )    {
    Prn( S, D, 0, cnt );
  }

  public static void Prn( String S, byte[] D, int pos, int cnt )    {
    int m = 0;
    String Line = "";
    Out( "(byte)" + S + "[]=" );
    // Bytes are printed 16 per line. With cnt 0 only the header line appears.
    for( int i=0; i < cnt; i++, pos++ )  {
      if( m == 16 )  {
        Out( Line );
        Line="";
        m =0;
      }
      Line = Line + ' ' + TConv.I2hex( D[pos], 2 );
      m++;
    }
    if( m != 0 ) Out( Line );
  }

  public static void Prn( String S, int[] D, int pos, int cnt )    {
    int m = 0;
    String Line = "";
    Out( "(byte)" + S + "[]=" );
    // Ints are printed 8 per line, each as eight hex digits.
    for( int i=0; i < cnt; i++, pos++ )  {
      if( m == 8 )  {
        Out( Line );
        Line="";
        m =0;
      }
      Line = Line + ' ' + TConv.I2hex( D[pos], 8 );
      m++;
    }
    if( m != 0 ) Out( Line );
  }


  public static void Prn( String S, MP A, int mk )  {
    int m = 0;
    // mk adds that many words beyond GetLen(), each shown as four hex digits.
    int L = A.GetLen() + mk;
    String Line = "";
    Out( "(MP)" + S + "=" );
    for( int i=0; i < L; i++ )  {
      if( m == 8 )  {
        Out( Line );
        Line="";
        m =0;
      }
      Line = Line + ' ' + TConv.I2hex( A.GetVal(i), 4 );
      m++;
    }
    if( m != 0 ) Out( Line );
  }

  public static void Prn( String S, MP A )  {
    Prn(S,A,0);
  }

  public static void Prn( String S, Struct S0 )  {
    byte[] A = new byte[S0.Size()];
    // Dumps the byte image that Save produces, so the output matches the stored layout.
    S0.Save( A, 0 );
    Prn( S, A );
  }

   static String Fn;
   static int Mode;
   static Graphics G;
   static int L;
}
