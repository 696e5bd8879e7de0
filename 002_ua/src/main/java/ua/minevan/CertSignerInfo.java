/*
 * Holds one signer's certificate, its own copy of the signer data, a public key, an enabled flag
 * and a policy OID resolved from a string.
 */
package ua.minevan;

import java.security.InvalidParameterException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import sun.security.util.ObjectIdentifier;

class CertSignerInfo {
  boolean enabled = true;
  Certificate certificate = null;
  ObjectIdentifier policyOid = null;
  byte[] data = null;
  PublicKey publicKey = null;

  CertSignerInfo ( Certificate certificate, String pid, byte[] data, PublicKey publicKey, boolean enabled )
      throws InvalidParameterException {

    if ( data == null )
      throw new InvalidParameterException( Consts.GetMsgError( 6 ) );

    // The bytes are copied, so later changes to the caller's array do not reach this object.
    this.data = new byte[data.length];
    System.arraycopy( data, 0, this.data, 0, data.length );

    if ( publicKey == null )
      throw new InvalidParameterException(Consts.GetMsgError(6));

    this.publicKey = publicKey;

    this.enabled = enabled;
    this.certificate = certificate;

    String strAlgOID = "";
    // The pid is first parsed as a dotted OID; if that fails, a non-empty pid is mapped through
    // AvCryptCMS.algorithmToOid, and a null or empty pid gets a fixed default OID. If that also
    // fails, an InvalidParameterException carrying the pid is thrown.
    try {
      policyOid = ObjectIdentifier.of( pid );
    }
    catch ( Exception ex ) {
      try {
        if ( (pid != null) && (!pid.equals( "" )) )
          strAlgOID = AvCryptCMS.algorithmToOid( pid );
        else
          strAlgOID = "1.2.804.2.1.1.1.1.3.1.1";
        policyOid = ObjectIdentifier.of( strAlgOID );
      }
      catch ( Exception ex1 ) {
        throw new InvalidParameterException( pid );
      }
    }
  }


}
