/*
 * Derives a GOST 28147 secret key from a peer DSTU 4145 public key and this side's private key,
 * under the name AVTORDH. Peer key, curve, uzValue and private key come from KeyAgreementBase.
 * This method checks them, then either runs EcDHKD in software or asks the smart-card token that
 * holds a hardware key, and wraps the derived bytes as a GOST28147Key.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

import ua.jalnedex.author.cryptolib.EcDHKD;

 public final class ECDHAVTKeyAgreement extends KeyAgreementBase {
   public ECDHAVTKeyAgreement() {
     super("AVTORDH");
   }

   protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
     // peerKey must have been set through the base class before this call, and the requested
     // algorithm name must match this one ignoring case.
     if (this.peerKey == null) {
       throw new IllegalStateException(
           ua.minevan.Consts.GetMsgError(19));
     }
     if (!algorithm.equalsIgnoreCase(this.algorithmName)) {
       throw new NoSuchAlgorithmException(
           ua.minevan.Consts.GetMsgError(11));
     }
     if (!this.curve.VerifyPublicKeyPartial(this.peerKey.keyQ)) {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(10));
     }

     // Exactly 64 bytes are taken. With no uzValue set, Consts.keyBytesA fills them, and a uzValue
     // shorter than 64 makes arraycopy throw.
     byte[] uz = new byte[64];
     if (this.uzValue == null) {
       System.arraycopy(ua.minevan.Consts.keyBytesA, 0, uz, 0, uz.length);
     } else {
       System.arraycopy(this.uzValue, 0, uz, 0, uz.length);
     }
     Object[] result = (Object[]) null;
     EcDHKD tmpDH;

     try
     {
       tmpDH = new EcDHKD(this.curve, uz);
     }
     catch (Exception e) {
       throw new InvalidKeyException();
     }

     result = (Object[]) null;
     // Software keys derive through DeriveKeyReceive with the scalar KeyD. Hardware keys go
     // through the token with mode 2 and hwkey.indKey. Both paths leave the key bytes at index 1
     // of result.
     if ((this.privateKey instanceof DSTU4145PrivateKey_SW))
       result = tmpDH.DeriveKeyReceive(this.peerKey.keyQ, ((DSTU4145PrivateKey_SW)this.privateKey).KeyD);
     else if ((this.privateKey instanceof DSTU4145PrivateKey_HW)) {
       DSTU4145PrivateKey_HW hwkey = (DSTU4145PrivateKey_HW)this.privateKey;
       CardToken Slot = hwkey.card;
       if (Slot == null) {
         throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(3));
       }
       if (!Slot.connect()) {
         throw new ProviderException(ua.minevan.Consts.GetMsgError(Slot.lastError.code), Slot.lastError.cause);
       }
       // After a successful connect, each throw below releases the token first, as does the normal
       // exit.
       boolean blInit = Slot.isInitialized();
       if (Slot.lastError != null) {
         StatusError err = Slot.lastError;
         Slot.release();
         throw new ProviderException(ua.minevan.Consts.GetMsgError(err.code), err.cause);
       }
       if (!blInit) {
         Slot.release();
         throw new ProviderException();
       }
       result = new Object[2];
       result[1] = Slot.agreeKey(this.peerKey, hwkey.indKey, 2, null);
       if (Slot.lastError != null) {
         StatusError err = Slot.lastError;
         Slot.release();
         throw new ProviderException(ua.minevan.Consts.GetMsgError(err.code), err.cause);
       }
       Slot.release();
     } else {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(7));
     }
     // Only the software path can leave result null here.
     if (result == null) {
       throw new InvalidKeyException();
     }
     return new GOST28147Key((byte[])result[1]);
   }
 }
