/*
 * Fixes the algorithm identifiers for this key family: one digest OID, and one OID shared by the
 * signature and hash-with-sign. All three parameter getters return null in place of the base
 * class's 05 00. setDigestAlg only checks that the requested digest is that fixed OID and stores
 * nothing. The internationalMode flag, set by the caller, decides whether signatureGetAsRequest
 * adds a DER OCTET STRING header itself.
 */
package ua.minevan.DsLib.PrivateKeys;

import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsException;

public class PrivateKeyDstuAbstract extends PrivateKey {

    @Override
    public String getDigestOid() {
        return "1.2.804.2.1.1.1.1.2.1";
    }

    @Override
    public byte[] getDigestParams() {
        return null;
    }

    @Override
    public String getSignatureOid() {
        return "1.2.804.2.1.1.1.1.3.1.1";
    }

    @Override
    public byte[] getSignatureParams() {
        return null;
    }

    @Override
    public String getHashWithSignOid() {
        return "1.2.804.2.1.1.1.1.3.1.1";
    }

    @Override
    public byte[] getHashWithSignParams() {
        return null;
    }
    protected boolean internationalMode = false;

    public void setInternationalMode(boolean b) {
        internationalMode = b;
    }

    @Override
    public void setDigestAlg(String oid, byte[] params) throws DsException {
        // Any other digest OID is refused; params are not looked at.
        if (!oid.equals("1.2.804.2.1.1.1.1.2.1")) {
            throw new DsAlgorithmException();
        }
    }

    @Override
    public byte[] signatureGetAsRequest() throws DsException {
        // In international mode PrivateKeyDstu's signatureGet has already added the header, so the
        // result passes through. Otherwise the header is added here, so 64 bytes become 04 40 plus
        // the data.
        byte[] tmp = signatureGet();
        if (internationalMode) {
            return tmp;
        }
        int iLen = tmp.length;
        if (iLen < 128) {
            byte[] dst = new byte[iLen + 2];
            System.arraycopy(tmp, 0, dst, 2, iLen);
            dst[0] = 0x04;
            dst[1] = (byte) iLen;
            return dst;
        } else {
            byte[] dst = new byte[iLen + 3];
            System.arraycopy(tmp, 0, dst, 3, iLen);
            dst[0] = 0x04;
            dst[1] = (byte) 0x81;
            dst[2] = (byte) iLen;
            return dst;
        }
    }
}
