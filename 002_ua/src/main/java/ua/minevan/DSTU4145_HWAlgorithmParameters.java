/*
 * Holds a DSTU4145_HWAlgorithmParameterSpec for the JCA AlgorithmParameters engine. The spec is
 * built either from a spec object or from raw bytes plus an optional reader name taken from the
 * format string. Both byte-based init paths end in the two-argument engineInit, and the getters
 * return whatever spec the last init stored.
 */
package ua.minevan;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

 public class DSTU4145_HWAlgorithmParameters extends AlgorithmParametersSpi {
   DSTU4145_HWAlgorithmParameterSpec spec;

   protected void engineInit(AlgorithmParameterSpec paramSpec)
       throws InvalidParameterSpecException {
     if (!(paramSpec instanceof DSTU4145_HWAlgorithmParameterSpec)) {
       throw new InvalidParameterSpecException(
           ua.minevan.Consts.GetMsgError(16));
     }
     this.spec = (DSTU4145_HWAlgorithmParameterSpec) paramSpec;
   }

   /**
    * Passes an empty format, so the spec gets an empty reader name.
    */
   protected void engineInit(byte[] params) throws IOException {
     try {
       this.engineInit(params, "");
     } catch (IOException e) {
       throw new IOException(e);
     } catch (ProviderException e) {
       throw new ProviderException(e);
     }
   }

   protected void engineInit(byte[] params, String format)
       throws IOException {
     String tmp = "";
     // A non-empty format must be a colon followed by a reader name: ":Reader 1" gives "Reader 1",
     // while ":" alone or a string without the leading colon throws IOException with message 6. A
     // null or empty format leaves the name empty.
     if ((format != null) && (format.length() > 0)) {
       if ((format.charAt(0) != ':') || (format.length() <= 1)) {
         throw new IOException(
             ua.minevan.Consts.GetMsgError(6));
       }
       tmp = format.substring(1);
     }
     // Any failure from the spec constructor, checked or not, comes back as ProviderException.
     try {
       String rname = new String(tmp);
       this.spec = new DSTU4145_HWAlgorithmParameterSpec(rname, params);
     } catch (Exception e) {
       throw new ProviderException(e);
     }
   }

   /**
    * Returns the stored spec whatever class is asked for, and null if no init has run.
    */
   protected AlgorithmParameterSpec engineGetParameterSpec(
       Class paramSpec) throws InvalidParameterSpecException {
     return this.spec;
   }

   protected byte[] engineGetEncoded() throws IOException {
     return null;
   }

   protected byte[] engineGetEncoded(String format) throws IOException {
     return this.engineGetEncoded();
   }

   protected String engineToString() {
     return "DSTU4145_HW";
   }
 }
