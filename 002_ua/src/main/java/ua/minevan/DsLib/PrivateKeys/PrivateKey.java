/*
 * Base key type whose operations a token-backed subclass overrides. Here every encoding,
 * digest-result, signing-result, container and decryption call throws DsException with code
 * 1879048193. The update methods accept data and do nothing with it. The OID getters return an
 * empty string, and the parameter getters return the two bytes 05 00, a DER NULL.
 * signatureGetAsRequest only forwards to signatureGet, so a subclass that overrides signatureGet
 * changes both.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsException;

public class PrivateKey {

    public PrivateKey() {
    }

    @Override
    public PrivateKey clone() throws CloneNotSupportedException {
        // No copy is ever made at this level, so callers must be ready for this exception unless a
        // subclass overrides clone.
        throw new CloneNotSupportedException();
    }

    /**
     * Финализация объекта
     */
    public void cleanup() {
    }

    /*
     <SubjectPublicKeyInfo> ::= SEQUENCE {
     <AlgorithmIdentifier>   algorithm,
     <BIT STRING>            subjectPublicKey
     }
     */
    public byte[] getPublicKeyInfo() throws DsException {
        throw new DsException(1879048193);
    }

    public byte[] getEncoded() throws DsException {
        throw new DsException(1879048193);
    }

    public void setDigestAlg(String oid, byte[] params) throws DsException {
        throw new DsException(1879048193);
    }

    public void deleteContainer() throws DsException {
        throw new DsException(1879048193);
    }

    public String getDigestOid() {
        return "";
    }

    public byte[] getDigestParams() {
        return new byte[]{0x05, 0x00};
    }

    public String getSignatureOid() {
        return "";
    }

    public byte[] getSignatureParams() {
        return new byte[]{0x05, 0x00};
    }

    public String getHashWithSignOid() {
        return "";
    }

    public byte[] getHashWithSignParams() {
        return new byte[]{0x05, 0x00};
    }

    /**
     * The data is dropped, so a digest can never be finished at this level: digestGet always
     * throws.
     */
    public void digestUpdate(byte[] buf) throws DsException {
    }

    public byte[] digestGet() throws DsException {
        throw new DsException(1879048193);
    }

    public void signatureUpdate(byte[] buf) throws DsException {
    }

    public byte[] signatureGet() throws DsException {
        throw new DsException(1879048193);
    }

    public byte[] signatureGetAsRequest() throws DsException {
        return signatureGet();
    }

    public byte[] decryptSessionKey(String encryptionAlgOid, byte[] encryptionParams,
            byte[] transcryptedKey, String senderPublicKeyAlgOid, byte[] senderPublicKey, byte[] UKM)
            throws DsException {
        throw new DsException(1879048193);
    }
}
