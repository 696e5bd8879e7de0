/*
 * Converts between ints, shorts, little-endian byte arrays, digit strings and a single-byte
 * Cyrillic code page. Each numeric and copy method calls a native VegaMath routine when
 * VegaMath.Exist is true and otherwise runs the Java code in its else branch, so both paths must
 * produce the same bytes. Text fields are fixed-width, space-padded byte runs converted character
 * by character through U2A and A2U.
 */
package Vega;

import java.util.Date;

public class TConv {

  /**
   * Reads the byte at index 7 as an ASCII digit, so '3' (51) gives 3; a non-digit gives a value
   * outside 0..9.
   */
  public static int SignNum(byte[] b) { return (int)b[7]-48; }
  
  /**
   * Rotates left by n; n of 0 returns v unchanged because Java masks the shift count 32 to 0.
   */
  public static int RCL(int v, int n) { return (v<<n) | (v>>>(32-n)); }
  
  public static void S2B(byte[] b, int i, short v) {
    if (VegaMath.Exist) VegaMath.S2B(b, i, v); else {
      // Low byte first: v=0x1234 puts 0x34 at i and 0x12 at i+1.
      b[i++]=(byte)v; v>>>=8; b[i]=(byte)v;
    }
  }
   
  public static void I2B(byte[] b, int i, int v) {
    if (VegaMath.Exist) VegaMath.I2B(b, i, v); else {
      b[i++]=(byte)v; v>>>=8; b[i++]=(byte)v; v>>>=8; b[i++]=(byte)v; v>>>=8; b[i]=(byte)v;
    }
  }
  
  public static void I2B(byte[] b, int i, int[] v, int l) {
    if (VegaMath.Exist) VegaMath.I2B1(b, i, v, l); else {
      for (int k=0; k<l; k++) {I2B(b, i, v[k]); i+=4;}
    }
  }

  public static byte[] I2B(int v) {byte[] b = new byte[4]; I2B(b, 0, v); return b; }
  
  public static byte[] I2B(int[] v, int l) {byte[] b = new byte[l<<2]; I2B(b, 0, v, l); return b; }
  
  public static short B2S(byte[] b, int i) {
    // The low byte is masked with 255 so its sign bit cannot spread; bytes 0x34,0x12 give 0x1234,
    // and a high byte of 0xFF gives a negative short.
    if (VegaMath.Exist) return VegaMath.B2S(b, i); else
      return (short)(((short)b[i+1]<<8)|(short)b[i]&255);
  }

  /**
   * Only b[i+3] is left unmasked, so it alone carries the sign; bytes 1,0,0,0 give 1.
   */
  public static int B2I(byte[] b, int i) {
    if (VegaMath.Exist) return VegaMath.B2I(b, i); else
      return (((((b[i+3]<<8) | (b[i+2]&255)) << 8) | (b[i+1]&255)) << 8) | (b[i]&255);
  }
  
  public static int B2I(byte[] b) { return B2I(b, 0); }
  
  public static void B2I(int[] v, int l, byte[] b, int i) {
    if (VegaMath.Exist) VegaMath.B2I1(v, l, b, i); else {
      for (int k=0; k<l; k++) {v[k] = B2I(b, i); i+=4;}
    }
  }
  
  public static int[] B2I(int l, byte[] b, int i) {int[] v=new int[l]; B2I(v, l, b, i); return v;}
  
  public static void B2B(byte[] d, int id, byte[] s, int is, int l) {
    if (VegaMath.Exist) VegaMath.B2B(d, id, s, is, l); else for (int i=0; i<l; i++) d[id++]=s[is++];
  }

  public static void I2I(int[] d, int[] s, int l) {
    if (VegaMath.Exist) VegaMath.I2I(d, s, l); else for (int i=0; i<l; i++) d[i]=s[i];
  }

  public static int DigDec(char c) { return isDigit(c) ? (int)c-48 : -1; }

  public static char DecDig(int i) { return (char)((i%10)+48); }
  
  public static char HexDig(int i) { i&=15; return (char)(i+(i<=9 ? 48 : 55)); }

  public static String I2hex(int i) { return I2hex(i, 8); }

  public static String I2hex(int i, int l) {
    String s="";
    // Prepends the lowest nibble each pass and shifts unsigned, so I2hex(255, 4) gives "00FF" and
    // extra high digits are dropped.
    for (int k=0; k<l; k++) {s=HexDig(i)+s; i>>>=4;}
    return s;
  }

  public static String I2dec(int i, int l) {
    String s="";
    // Same scheme in base 10: I2dec(7, 3) gives "007" and I2dec(1234, 2) keeps only "34".
    for (int k=0; k<l; k++) {s=DecDig(i)+s; i/=10;}
    return s;
  }

  public static int dec2I(String s, int p, int l) {
    int t=0, k;
    while (l>0) {
      // Returns -1 at the first non-digit; l of 0 returns 0 without reading s.
      if ((k=DigDec(s.charAt(p)))<0) return -1;
      t=t*10+k;  l--; p++;
    }
    return t;
  }

  public static int dec2I(String s) { return dec2I(s, 0, s.length()); }
  
  public static String B2Strsp(byte[] b, int i, int l) {
    if (l<=0) return ""; else {
      char[] c = new char[l];
      for (int k=0; k<l; k++) c[k]=A2U(b[i++]);
      return new String(c);
    }
  }

  public static String B2Str(byte[] b, int i, int l) {
    return B2Strsp(b, i, l).trim();
  }

  public static String B2Str(byte[] b, int l) {
    return B2Str(b, 0, l);
  }

  public static void Str2BLsp(byte[] b, int i, String s, int l) {
    int k=0;  int ln=s.length();
    if (ln>l) ln=l;
    while (k<ln) {b[i++]=U2A(s.charAt(k++)); }
    // Text longer than l is cut to its first l characters, and shorter text is padded with space
    // bytes (32) to exactly l bytes.
    while (k<l)  {b[i++]=32; k++; }
  }

  public static void Str2BL(byte[] b, int i, String s, int l) {
    Str2BLsp(b, i, s.trim(), l);
  }

  public static void Str2BR(byte[] b, int i, String s, int l) {
    s=s.trim();
    int ln=s.length();
    if (ln>l) ln=l;
    // Writes from the last byte of the field backwards: "ab" with l=4 fills ' ', ' ', 'a', 'b';
    // longer text keeps its first l characters.
    ln--; i+=l-1;
    while (ln>=0) { b[i--]=U2A(s.charAt(ln--)); l--; }
    while (l>0)   { b[i--]=32; l--; }
  }
  
  public static String DT2Str(VtDt dt) { 
    // A zero D yields a blank template of the same 10-character width.
    return dt.D == 0 ? "  /  /    " : I2dec(dt.GetD(), 2)+"/"+I2dec(dt.GetM(), 2)+"/"+I2dec(dt.GetY(), 4);
  }

  public static String DT2Str(byte[] b, int i) {
    VtDt dt=new VtDt();
    dt.Load(b, i);
    return DT2Str(dt); 
  }
  
  public static Date DT2Date(byte[] b, int i) {
    VtDt dt=new VtDt();
    dt.Load(b, i);
    return dt.toDate(); 
  }
 
  public static String StrPad(String S, int len, boolean lf) {
    String stmp=S.trim();
    int slen=stmp.length();
    // When the trimmed length already equals len, the untrimmed S is returned.
    if (slen==len) return S;    
    if (slen>len) return S.substring(0,slen); else {
      while (slen<len) {
        if (lf) stmp=' '+stmp; else stmp=stmp+' ';
        slen++;
      }
    }
    return stmp;
  }

  public static boolean isEmpty(String s) { return s.length()==0; }

  public static boolean isDigit(char c) { return c>='0' && c<='9'; }

  public static boolean ChkNum(String s) {
    int l=s.length();
    for (int i=0; i<l; i++) if (DigDec(s.charAt(i))<0) return false;
    return true;
  }

  // Unicode Cyrillic -> single-byte code page
  public static byte U2A(char c) {
    switch (c) {
      case 1025: c=168; break;
      case 1028: c=170; break;
      case 1030: c=178; break;
      case 1031: c=175; break;
      case 1105: c=184; break;
      case 1108: c=186; break;
      case 1110: c=179; break;
      case 1111: c=191; break;
      case 8470: c=185; break;
      // Other characters with bit 1024 set are shifted by 176 before narrowing: 1040 becomes 1216,
      // whose low byte is 192.
      default  : if ((c & 1024)!=0) c+=176;  
    }
    return (byte)c;
  }

  // single-byte code page -> Unicode Cyrillic
  public static char A2U(byte B) {
    switch (B) {
      case -88: return (char)1025;
      case -86: return (char)1028;
      case -81: return (char)1031;
      case -78: return (char)1030;
      case -77: return (char)1110;
      case -72: return (char)1105;
      case -71: return (char)8470;
      case -70: return (char)1108;
      case -65: return (char)1111;
      default: 
        char c = (char)((char)B & 255);
        // Inverse of U2A's default case: byte 192 becomes 192+848=1040, and bytes below 192 keep
        // their code value.
        if (c>=192) c+=848;
        return c;
    }
  } 

}
