/*
 * Holds the 8-byte sync value and 64-byte S-box of a GOST 28147 parameter set. These are parsed
 * from raw arrays or from DER, and written back out in a fixed 78-byte DER form. Both constructors
 * fall back to Consts.keyBytesA when no S-box is given, and explicitSBox records whether one was
 * supplied. loadOctets serves the DER paths that carry a lone OCTET STRING, and the getters hand
 * out clones.
 */
package ua.minevan;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import sun.security.util.DerInputStream;
import sun.security.util.DerValue;

 public final class GOST28147AlgorithmParameterSpec implements Serializable, AlgorithmParameterSpec {
   private static final long serialVersionUID = 1005324146939615607L;
   byte[] sBox = new byte[64];
   byte[] sync = { 0, 0, 0, 0, 0, 0, 0, 0 };
   boolean explicitSBox = false;

   /**
    * Makes a deep copy through a Java serialization round trip in memory. Any failure, including
    * obj not being this type, returns null.
    */
   static GOST28147AlgorithmParameterSpec copyInstance(Object obj) {
     try {
       ByteArrayOutputStream bos = new ByteArrayOutputStream(252);

       ObjectOutputStream oos = new ObjectOutputStream(bos);

       oos.writeObject(obj);

       oos.close();

       ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

       ObjectInputStream ois = new ObjectInputStream(bis);

       Object objCopy = ois.readObject();

       ois.close();

       return (GOST28147AlgorithmParameterSpec)objCopy;
     }
     catch (Exception e) {
     }
     return null;
   }

   public GOST28147AlgorithmParameterSpec(byte[] sync, byte[] sbox)
   {
     // A null sync gives eight zero bytes. A 10-byte value starting 04 08 is a DER OCTET STRING of
     // length 8, so its two header bytes are skipped. Otherwise the first 8 bytes are copied, and
     // a shorter array throws.
     if (sync == null) {
       Arrays.fill(this.sync, (byte)0); } else {
       int offset = 0;
       if ((sync.length == 10) && (sync[0] == 4) && (sync[1] == 8)) {
         offset = 2;
       }
       System.arraycopy(sync, offset, this.sync, 0, 8);
     }

     if (sbox == null)
       System.arraycopy(Consts.keyBytesA, 0, this.sBox, 0, 64);
     else {
       this.explicitSBox = true;
       // Accepted S-box lengths: 64 bytes are copied raw. For 66 and 131 bytes, a 2- or 3-byte
       // header is stripped and the remaining 64 or 128 bytes are unpacked. Other lengths throw.
       if (sbox.length == 64)
         System.arraycopy(sbox, 0, this.sBox, 0, 64);
       else if (sbox.length == 66)
         this.sBox = DSTU4145PublicKey.UnPackUz(Arrays.copyOfRange(sbox, 2, 66));
       else if (sbox.length == 131)
         this.sBox = DSTU4145PublicKey.UnPackUz(Arrays.copyOfRange(sbox, 3, 131));
       else
         throw new IllegalArgumentException("bad sbox length");
     }
   }

   private void loadOctets(byte[] paramData)
     throws IOException
   {
     // Exactly 8 bytes are a sync value paired with the default S-box. 64 or 128 bytes are an
     // S-box to unpack, leaving sync as it was, and any other length throws IOException.
     if (paramData.length == 8) {
       System.arraycopy(paramData, 0, this.sync, 0, 8);
       System.arraycopy(Consts.keyBytesA, 0, this.sBox, 0, 64);
     }
     else {
       if ((paramData.length != 64) && (paramData.length != 128))
       {
         throw new IOException();
       }
       this.explicitSBox = true;
       this.sBox = DSTU4145PublicKey.UnPackUz(paramData);
     }
   }

   public GOST28147AlgorithmParameterSpec(byte[] data)
   {
     if ((data == null) || (data.length < 2)) {
       throw new IllegalArgumentException("data missing");
     }

     // 05 00 is DER NULL, which gives the default S-box with a zero sync.
     if ((data.length == 2) && (data[0] == 5) && (data[1] == 0)) {
       System.arraycopy(Consts.keyBytesA, 0, this.sBox, 0, 64);
       return;
     }
     try
     {
       // Tag 4 is a bare OCTET STRING; anything else is read as a SEQUENCE, which must have one or
       // two elements.
       if (data[0] == 4)
       {
         loadOctets(new DerInputStream(data).getOctetString());
       }
       else
       {
         DerInputStream insParam = new DerInputStream(data);
         DerValue[] derParams = insParam.getSequence(3);
         if ((derParams.length < 1) || (derParams.length > 2)) {
           throw new IOException();
         }

         if (derParams.length == 1)
           loadOctets(derParams[0].getOctetString());
         else
         {
           // In the two-element form, a NULL first element leaves sync at zero; otherwise that
           // element must be an 8-byte octet string. The second element must hold 64 or 128 bytes.
           if (derParams[0].tag != 5) {
             if (derParams[0].length() == 8)
               System.arraycopy(derParams[0].getOctetString(), 0, this.sync, 0, 8);
             else {
               throw new IOException();
             }
           }

           if ((derParams[1].length() != 64) && (derParams[1].length() != 128))
           {
             throw new IOException();
           }
           this.explicitSBox = true;
           this.sBox = DSTU4145PublicKey.UnPackUz(derParams[1].getOctetString());
         }
       }
     }
     catch (IOException e)
     {
       // Every parse failure surfaces as IllegalArgumentException.
       throw new IllegalArgumentException("bad data format");
     }
   }

   /**
    * Returns a copy so callers cannot change the stored S-box; getSync does the same for sync.
    */
   byte[] getSBox()
   {
     return (byte[])this.sBox.clone();
   }

   byte[] getSync() {
     return (byte[])this.sync.clone();
   }

   public byte[] getDerEncoded() {
     // 30 4C opens a SEQUENCE of 76 bytes: 2 + 8 for the sync OCTET STRING plus 2 + 64 for the
     // S-box OCTET STRING, 78 with the outer header. The S-box is converted by UzCrlToCert, and
     // its first 64 bytes are copied.
     byte[] enc = new byte[78];
     enc[0] = 48;
     enc[1] = 76;
     enc[2] = 4;
     enc[3] = 8;
     System.arraycopy(this.sync, 0, enc, 4, 8);
     enc[12] = 4;
     enc[13] = 64;
     System.arraycopy(DSTU4145PublicKey.UzCrlToCert(this.sBox), 0, enc, 14, 64);
     return enc;
   }
 }
