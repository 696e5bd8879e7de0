/*
 * Computes a GOST 28147 secret key by elliptic-curve agreement like ECDHCFTKeyAgreement, but with
 * the peer point used as given, without the AfSum step. Software keys go through
 * EcDHKD.DeriveKeyEx in mode 2. Hardware keys are sent to the smart-card token with mode 4, or
 * mode 5 when userKeyMaterial is set. KeyAgreementBase supplies the peer key, curve, uzValue and
 * private key, which must be set before this runs.
 */
package ua.minevan;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

import ua.jalnedex.author.cryptolib.EcDHKD;

 public final class ECDHSTDKeyAgreement extends KeyAgreementBase {
   public ECDHSTDKeyAgreement() {
     super("ECDHSTD");
   }

   protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
     // Without a peer key this throws IllegalStateException with message 19. The algorithm name is
     // then matched ignoring case, and any other name throws message 11.
     if (this.peerKey == null) {
       throw new IllegalStateException(ua.minevan.Consts.GetMsgError(19));
     }
     if (!algorithm.equalsIgnoreCase(this.algorithmName)) {
       throw new NoSuchAlgorithmException(ua.minevan.Consts.GetMsgError(11));
     }
     if (!this.curve.VerifyPublicKeyPartial(this.peerKey.keyQ)) {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(10));
     }

     // An x coordinate that is zero in all BaseSize entries marks an unusable peer point and is
     // rejected with message 10.
     boolean NEQ0 = false;
     for (int i = 0; i < this.peerKey.ec.BaseSize; i++) {
       if (this.peerKey.keyQ.x[i] != 0) {
         NEQ0 = true;
         break;
       }
     }
     if (!NEQ0) {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(10));
     }
     Object[] result = new Object[2];
     if ((this.privateKey instanceof DSTU4145PrivateKey_SW))
       result[1] = new EcDHKD(this.curve, this.uzValue).DeriveKeyEx(this.peerKey.keyQ, ((DSTU4145PrivateKey_SW)this.privateKey).KeyD, 2, this.userKeyMaterial);
     else if ((this.privateKey instanceof DSTU4145PrivateKey_HW)) {
       DSTU4145PrivateKey_HW hwkey = (DSTU4145PrivateKey_HW)this.privateKey;
       CardToken Slot = hwkey.card;
       if (Slot == null) {
         throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(3));
       }
       // Once connected, the token is released before each throw below and on success; a failed
       // connect throws without a release.
       if (!Slot.connect()) {
         throw new ProviderException(ua.minevan.Consts.GetMsgError(Slot.lastError.code), Slot.lastError.cause);
       }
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
       // Unlike the software path, the token receives the peer key object itself together with
       // hwkey.indKey.
       if (this.userKeyMaterial == null)
         result[1] = Slot.agreeKey(this.peerKey, hwkey.indKey, 4, null);
       else {
         result[1] = Slot.agreeKey(this.peerKey, hwkey.indKey, 5, this.userKeyMaterial);
       }
       if (Slot.lastError != null)
       {
         StatusError err = Slot.lastError;
         Slot.release();
         throw new ProviderException(ua.minevan.Consts.GetMsgError(err.code), err.cause);
       }
       Slot.release();
     }
     else {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(7));
     }
     if (result == null) {
       throw new InvalidKeyException();
     }
     return new GOST28147Key((byte[])result[1]);
   }
 }
