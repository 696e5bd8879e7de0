/*
 * Computes a GOST 28147 secret key by elliptic-curve agreement between this side's private key and
 * a peer public key, with optional userKeyMaterial mixed in. After checks on the peer point, a
 * software key goes through EcDHKD.DeriveKeyEx in mode 3. A hardware key first has the peer point
 * put through repeated AfSum in software, then hands the result to the token's agreeKey. Peer key,
 * curve, uzValue and private key come from KeyAgreementBase and must be set first.
 */
package ua.minevan;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

import javax.crypto.SecretKey;

import ua.jalnedex.author.cryptolib.EcDHKD;
import ua.jalnedex.author.cryptolib.EcPoint;

 public final class ECDHCFTKeyAgreement extends KeyAgreementBase {
   public ECDHCFTKeyAgreement() {
     super("ECDHCFT");
   }

   protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
     if (this.peerKey == null) {
       throw new IllegalStateException(ua.minevan.Consts.GetMsgError(19));
     }
     if (!algorithm.equalsIgnoreCase(this.algorithmName)) {
       throw new NoSuchAlgorithmException(ua.minevan.Consts.GetMsgError(11));
     }
     if (!this.curve.VerifyPublicKeyPartial(this.peerKey.keyQ)) {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(10));
     }
     // Rejects a peer point whose x coordinate is zero in all BaseSize entries: an all-zero x
     // throws message 10.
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
       result[1] = new EcDHKD(this.curve, this.uzValue).DeriveKeyEx(this.peerKey.keyQ, ((DSTU4145PrivateKey_SW)this.privateKey).KeyD, 3, this.userKeyMaterial);
     else if ((this.privateKey instanceof DSTU4145PrivateKey_HW)) {
       DSTU4145PrivateKey_HW hwkey = (DSTU4145PrivateKey_HW)this.privateKey;
       CardToken Slot = hwkey.card;
       if (Slot == null) {
         throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(3));
       }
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

       // multiply the peer point by the curve cofactor through repeated doubling
       EcPoint tmpPK = this.peerKey.keyQ;
       // From the first base-field value m, the numerator is 1 << ((m & 7) + 8), and the third
       // curve value is shifted right by m rounded up to a multiple of 8, minus 16. For m = 163
       // the numerator is 1 << 11 = 2048 and the shift is 168 - 16 = 152; if the shifted value is
       // 1024, Cofactor is 2.
       int Cofactor = (1 << (this.curve.GetBaseField()[0] & 0x7) + 8) / ((BigInteger)this.curve.GetCurve()[2]).shiftRight((this.curve.GetBaseField()[0] + 7 & 0xFFF8) - 16).intValue();
       // Runs one AfSum of tmpPK with itself for each halving above 1, so Cofactor 2 gives one
       // pass and 4 gives two.
       for (int i = Cofactor; i > 1; i >>>= 1) {
         this.curve.AfSum(tmpPK, tmpPK);
       }

       // tmpPK as left by the loop is checked again before it reaches the token, and the token is
       // released if it is rejected.
       if (!this.curve.VerifyPublicKeyPartial(tmpPK)) {
         Slot.release();
         throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(10));
       }
       // Mode 4 is used without user key material and mode 5 with it. The peer key sent to the
       // token is rebuilt around tmpPK with the peer's own uz.
       if (this.userKeyMaterial == null)
         result[1] = Slot.agreeKey(new DSTU4145PublicKey(tmpPK, this.curve, this.peerKey.uz), hwkey.indKey, 4, null);
       else {
         result[1] = Slot.agreeKey(new DSTU4145PublicKey(tmpPK, this.curve, this.peerKey.uz), hwkey.indKey, 5, this.userKeyMaterial);
       }
       if (Slot.lastError != null) {
         StatusError err = Slot.lastError;
         Slot.release();
         throw new ProviderException(ua.minevan.Consts.GetMsgError(err.code), err.cause);
       }
       Slot.release();
     } else {
       throw new InvalidKeyException(ua.minevan.Consts.GetMsgError(7));
     }
     if (result == null) {
       throw new InvalidKeyException();
     }
     return new GOST28147Key((byte[])result[1]);
   }
 }
