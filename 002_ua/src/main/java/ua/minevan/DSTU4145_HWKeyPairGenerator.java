/*
 * Produces DSTU 4145 key pairs on a smart-card token reached through javax.smartcardio. initialize
 * settles the reader name, curve and key parameters from a spec. With no reader named there, it
 * tries the one-shot default reader in AvtorJcaProv.TmpDefReader, then scans the connected
 * readers. generateKeyPair opens the token by that name and asks it for the pair, so initialize
 * must run first, because the name, curve and parameters it stores are what the token call uses.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import ua.jalnedex.author.cryptolib.Ecc4145;

 public class DSTU4145_HWKeyPairGenerator extends KeyPairGeneratorSpi {
   /**
    * Empty means no reader has been chosen yet; initialize replaces it, and generateKeyPair opens
    * the token under it.
    */
   String readerName = "";
   Ecc4145 ecc = null;
   byte[] keyParams = null;

   /**
    * Builds a spec from the key size alone and runs the full initialize. ProviderException passes
    * through, and any other failure, including a rejected spec, becomes InvalidParameterException
    * with message 10.
    */
   public void initialize(int keysize, SecureRandom random) {
     String errM = ua.minevan.Consts.GetMsgError(10);
     try {
       AlgorithmParameterSpec dhParamSpec = new DSTU4145_HWAlgorithmParameterSpec(keysize);
       initialize(dhParamSpec, random);
     } catch (ProviderException ex) {
       throw ex;
     } catch (Exception ex) {
       throw new InvalidParameterException(errM);
     }
   }

   public void initialize(AlgorithmParameterSpec paramSpec,
       SecureRandom random) throws InvalidAlgorithmParameterException {
     String errM = ua.minevan.Consts.GetMsgError(16);
     // A null spec clears only the reader name; ecc and keyParams keep the values of any earlier
     // call.
     if (paramSpec == null) {
       this.readerName = "";
     } else {
       if (!(paramSpec instanceof DSTU4145_HWAlgorithmParameterSpec)) {
         throw new InvalidAlgorithmParameterException(errM);
       }
       DSTU4145_HWAlgorithmParameterSpec hwspec = (DSTU4145_HWAlgorithmParameterSpec) paramSpec;
       this.readerName = hwspec.GetReaderName();
       this.ecc = hwspec.getCurve();
       this.keyParams = hwspec.getUzValue();
     }
     // The default reader applies only when the spec named none, and it is cleared at the end so
     // it serves a single initialize.
     if ((this.readerName == "") && (AvtorJcaProv.TmpDefReader != "")) {
       // '#' prefix: the default reader is given as a hex-encoded token id
       if (AvtorJcaProv.TmpDefReader.charAt(0) == '#') {
         String token;
         String strid = AvtorJcaProv.TmpDefReader.substring(1);
         // Expects an even count of hex digits: "#0A1B" gives keyId {0x0A, 0x1B}.
         byte[] keyId = new byte[strid.length() / 2];
         for (int j = 0; j < strid.length(); j += 2) {
           token = strid.substring(j, j + 2);
           keyId[(j / 2)] = ((byte) Integer.parseInt(token, 16));
         }
         CardTerminals tlist = CardToken.getTerminals();
         if (tlist == null) {
           throw new ProviderException(ua.minevan.Consts.GetMsgError(3),
               new CardException(ua.minevan.Consts.GetMsgError(3)));
         }
         try {
           List<?> readers = tlist.list();
           CardTerminal reader = null;
           // Readers without a card, or whose T=1 connect yields null, are skipped. When a token
           // matches, its reader name is kept and the loop breaks; every other case continues
           // after the finally has released the token.
           for (int i = 0; i < readers.size(); i++) {
             reader = (CardTerminal) readers.get(i);
             if ((!reader.isCardPresent())
                 || (reader.connect("T=1") == null)) {
               continue;
             }
             CardToken Slot = CardToken.openByName(reader.getName());
             if (Slot == null) {
               continue;
             }
             try
             {
               byte[] rid = Slot.readId();
               if (Slot.lastError != null) {
                 continue;
               }
               // The stored id is compared byte-reversed: keyId {0x0A, 0x1B} must equal a readId
               // of {0x1B, 0x0A}. Cloning keeps keyId unchanged for the next reader.
               byte[] revId = keyId.clone();
               Consts.ByteReverse(revId, revId.length);
               if (!Arrays.equals(revId, rid)) {
                 continue;
               }
               this.readerName = reader.getName();
             }
             finally
             {
               Slot.release();
             }
             break;
           }
           // No token matched, so the default is cleared before card-not-present is reported with
           // message 2.
           if (this.readerName == "") {
             AvtorJcaProv.TmpDefReader = "";
             throw new ProviderException(ua.minevan.Consts.GetMsgError(2),
                 new CardNotPresentException(ua.minevan.Consts.GetMsgError(2)));
           }
         }
         catch (ProviderException ex) {
           throw ex;
         }
         catch (Exception ex) {
           // Any other failure during the scan, such as a terminal error, becomes
           // ProviderException with message 3.
           throw new ProviderException(ua.minevan.Consts.GetMsgError(3),
               new CardException(ua.minevan.Consts.GetMsgError(3)));
         }
       }
       else
       {
         this.readerName = AvtorJcaProv.TmpDefReader;
       }
       AvtorJcaProv.TmpDefReader = "";
     }
     int iCurrentReaderId;
     int iReaderCount;
     // Still no reader: collect every reader that holds a card, connects over T=1 and is accepted
     // by CardToken.isCardSupported.
     if ("".equals(this.readerName)) {
       try {
         CardTerminals tlist = CardToken.getTerminals();
         if (tlist == null) {
           throw new ProviderException(ua.minevan.Consts.GetMsgError(3),
               new CardException(ua.minevan.Consts.GetMsgError(3)));
         }
         iReaderCount = 0;
         iCurrentReaderId = 0;
         List<?> readers = tlist.list();
         List<?> cardTList = new ArrayList<Object>();
         Card card = null;
         ArrayList<String> cardNameList = new ArrayList<String>();
         for (int i = 0; i < readers.size(); i++) {
           CardTerminal reader = (CardTerminal) readers.get(i);
           if (reader.isCardPresent()) {
             card = reader.connect("T=1");
             if ((card != null) &&
               (CardToken.isCardSupported(card, reader.getName()))) {
               ((List<CardTerminal>)cardTList).add(reader);
               cardNameList.add(reader.getName());
             }
             else if (card != null) { // a card of no known family is let go
               try { card.disconnect(false); } catch (CardException ex) {}
             }
           }
           iReaderCount = cardNameList.size();
         }
         // Zero candidates throws message 2, and exactly one is taken without asking. Several
         // candidates need the user to choose, which SilentMode forbids with message 48.
         if (iReaderCount == 0)
           throw new ProviderException(
               ua.minevan.Consts.GetMsgError(2),
               new CardNotPresentException(ua.minevan.Consts.GetMsgError(2)));
         if (iReaderCount == 1) {
           iCurrentReaderId = 0;
           this.readerName = ((CardTerminal) ((List<CardTerminal>)cardTList).get(iCurrentReaderId)).getName();
         } else {
           if (AvtorJcaProv.SilentMode) {
             throw new ProviderException(ua.minevan.Consts.GetMsgError(48),
                 new CardException(ua.minevan.Consts.GetMsgError(48)));
           }
           // A resDlg of 1 means the user picked a reader, whose name is in ReaderNameGen; any
           // other value aborts with message 26.
           ReaderSelectDialog readerDlg = new ReaderSelectDialog(
               "Select Readers");
           if (readerDlg.resDlg == 0) {
             readerDlg.SetInCentre();
           }
           if (readerDlg.resDlg == 1)
             this.readerName = readerDlg.ReaderNameGen;
           else {
             throw new ProviderException(ua.minevan.Consts.GetMsgError(26),
                 new CardException(
                 ua.minevan.Consts.GetMsgError(26)));
           }
         }
         // The chosen name is written back into the caller's spec, so later use of that spec names
         // the same reader.
         if (paramSpec != null)
           ((DSTU4145_HWAlgorithmParameterSpec) paramSpec)
               .SetReaderName(this.readerName);
       }
       catch (ProviderException ex) {
         throw ex;
       }
       catch (Exception ex) {
         throw new ProviderException(ua.minevan.Consts.GetMsgError(3),
             new CardException(ua.minevan.Consts.GetMsgError(3)));
       }
     }
   }

   /**
    * Requires initialize to have set readerName, ecc and keyParams. The token's signHash result
    * holds the public key at index 0 and the hardware private key at index 1. The token is
    * released in finally whether or not this succeeds.
    */
   public KeyPair generateKeyPair() {
     CardToken Slot = CardToken.openByName(this.readerName);
     if (Slot == null) {
       throw new ProviderException(
           ua.minevan.Consts.GetMsgError(2),
               new CardNotPresentException(ua.minevan.Consts.GetMsgError(2)));
     }
     try {
       Object[] retvals = Slot.signHash(this.ecc, this.keyParams);
       // A set lastError or a null result aborts with the token's error code and cause.
       if ((Slot.lastError != null) || (retvals == null)) {
         throw new ProviderException(
             ua.minevan.Consts.GetMsgError(Slot.lastError.code),
             Slot.lastError.cause);
       }
       java.security.PublicKey pub = (DSTU4145PublicKey) retvals[0];
       java.security.PrivateKey priv = (DSTU4145PrivateKey_HW) retvals[1];
       KeyPair kp = new KeyPair(pub, priv);
       return kp;
     }
     finally {
       Slot.release();
     }
   }
 }
