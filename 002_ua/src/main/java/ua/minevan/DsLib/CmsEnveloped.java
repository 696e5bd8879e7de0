/*
 * Builds and parses CMS enveloped-data messages: a session content key is wrapped once per
 * recipient certificate, and the content is encrypted either inside the message (attached) or by a
 * separate encryptor that the caller obtains afterwards (detached). A builder instance is set up
 * with the setters, addRecipient and update, then produced with getEncoded, which marks the object
 * as encoded. A parsing instance is filled by the byte-array constructors and used through
 * getRecipient, getRecipientIndex and decrypt or newContentDecryptor. The hasEncoded and
 * attachedData flags gate which calls are allowed in each state.
 */
package ua.minevan.DsLib;

import java.util.ArrayList;
import java.util.Arrays;

import ua.minevan.DsLib.Algorithms.ContentEncryptionAlg;
import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Algorithms.KeyWrapAlg;
import ua.minevan.DsLib.Certificates.CertificateFinder;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;
import ua.minevan.DsLib.Utils.DdecException;
import ua.minevan.DsLib.Utils.DerEncoder;
import ua.minevan.DsLib.Utils.Pointer;

public class CmsEnveloped
{
    final String OID_ENVELOPED_DATA = "1.2.840.113549.1.7.3";

    /**
     * Pairs a recipient with the key-encryption scheme number that getEncoded passes to the
     * factory; recipients read from an encoding keep the default 0 here.
     */
    class CmsRecipientInfo
    {
        public RecipientInfo info;
        public int encSchema;
    }

    public CmsEnveloped( boolean attachedContent )
    {
        this.hasEncoded = false;
        this.contentTypeOid = "1.2.840.113549.1.7.1";
        this.attachedData = attachedContent;
        this.contentEncryptedSize = 0;
        this.encryptionAlg = null;
        this.contentEncAlgParams = null;
    }

    public CmsEnveloped( byte[] encoded ) throws DsDataCorruptedException
    {
        this( encoded, null );
    }

    /**
     * Any failure reading the outer type, inner content type or content-encryption OID raises
     * DsDataCorruptedException. A missing algorithm-parameter or encrypted-content element is
     * tolerated, and the content counts as attached only when that element is found.
     */
    public CmsEnveloped( byte[] encoded, CertificateFinder certFinder ) throws DsDataCorruptedException
    {
        this.hasEncoded = true;
        this.attachedData = false;
        this.contentEncryptedSize = 0;
        this.encryptionAlg = null;
        this.contentEncAlgParams = null;
        try
        {
            String contentType = Ddec.DerGetElementOid( encoded, "SD" );

            if ( ! contentType.equals( OID_ENVELOPED_DATA ) ) throw new DsDataCorruptedException( );
        }
        catch ( DdecException e )
        {
            throw new DsDataCorruptedException( );
        }
        try
        {
            this.contentTypeOid = Ddec.DerGetElementOid( encoded, "SdE0Sioe0uSD" );
        }
        catch ( DdecException e )
        {
            throw new DsDataCorruptedException( );
        }

        try
        {
            this.contentEncAlgOid = Ddec.DerGetElementOid( encoded, "SdE0Sioe0uSdSD" );
        }
        catch ( DdecException e )
        {
            throw new DsDataCorruptedException( );
        }

        try
        {
            this.contentEncAlgParams = Ddec.DerGetElementBuf( encoded, "SdE0Sioe0uSdSdx" );
        }
        catch ( DdecException e )
        {}

        try
        {
            this.content = Ddec.DerGetElementBuf( encoded, "SdE0Sioe0uSdsY0" );
            this.attachedData = true;
            this.contentEncryptedSize = this.content.length;
        }
        catch ( DdecException e )
        {}

        // Certificates are collected before recipients because each RecipientInfo is built with
        // this list and the optional certFinder.
        Ddec.DerSearchRec rpSearch = Ddec.DerFindElementInit( encoded, "SdE0SiE0E0" );

        while ( Ddec.DerFindNextElement( rpSearch ) != null )
        {
            try
            {
                // A certificate that fails to parse makes the whole message count as corrupted.
                this.certificates.add( new Certificate(
                        rpSearch.der.Copy( rpSearch.size ) ) );
            }
            catch ( DsException e )
            {
                throw new DsDataCorruptedException( );
            }
        }

        Ddec.DerSearchRec rSearch = Ddec.DerFindFirstElement( encoded, "SdE0Sioe0U" );

        while ( rSearch != null )
        {
            CmsRecipientInfo rp = new CmsRecipientInfo();

            rp.info = new RecipientInfo( rSearch.der.Copy( rSearch.size ), certFinder, this.certificates );

            this.recipients.add( rp );

            rSearch = Ddec.DerFindNextElement( rSearch );
        }

        Ddec.DerSearchRec uSearch = Ddec.DerFindFirstElement( encoded, "SdE0Sioe0uE1" );

        while ( uSearch != null )
        {
            // Unprotected attributes are kept as raw DER so getEncodedAttribute can search them
            // later.
            this.unprotectedAttrs.add( uSearch.der.Copy( uSearch.size ) );

            uSearch = Ddec.DerFindNextElement( uSearch );
        }
    }

    public final void setContentType( String OID )
    {
        this.contentTypeOid = OID;
    }

    /**
     * The parameters are cloned, so later changes to the caller's array do not alter the encoding.
     */
    public final void setContentEncryptionAlg( String OID, byte[] algParams )
    {
        this.contentEncAlgOid = OID;
        this.contentEncAlgParams = null;
        if ( null != algParams )
        {
            this.contentEncAlgParams = algParams.clone();
        }
    }

    public final void setIdentificationByIssuerSN( boolean value )
    {
        this.defidByIssuerSN = value;
    }

    /**
     * Only allowed on a builder that has not yet been encoded. The current issuer-and-serial
     * preference is copied into the recipient now, so setIdentificationByIssuerSN must be called
     * before addRecipient for it to take effect.
     */
    public final void addRecipient( byte[] cert, int encSchemeEnum ) throws DsInvalidOperationException, CertificateException
    {
        if ( this.hasEncoded ) throw new DsInvalidOperationException( );

        RecipientInfo rp = new RecipientInfo( cert, encSchemeEnum );

        rp.setPreferIdIssuerSN( this.defidByIssuerSN );

        CmsRecipientInfo cmsRp = new CmsRecipientInfo( );

        cmsRp.info = rp;
        cmsRp.encSchema = encSchemeEnum;

        this.recipients.add( cmsRp );

    }

    public final void update( byte[] plaintext ) throws DsInvalidOperationException
    {
        update( plaintext, 0, plaintext.length );
    }

    /**
     * Each call allocates a new buffer holding the old bytes plus the new ones and 64 spare bytes.
     * For example, with 10 bytes stored and length 5, the buffer grows to 79 bytes and the
     * plaintext size becomes 15. Only attached-mode builders accept data.
     */
    public final void update( byte[] plaintext, int offset, int length ) throws DsInvalidOperationException
    {
        if (!this.attachedData || this.hasEncoded) throw new DsInvalidOperationException();

            byte[] newContent = new byte[this.contentPlaintextSize + length + 64];

            System.arraycopy(this.content, 0, newContent, 0, this.contentPlaintextSize);

            this.content = newContent;

            System.arraycopy(plaintext, offset, this.content, this.contentPlaintextSize, length);

            this.contentPlaintextSize += length;

    }

    public final boolean isContentAttached( )
    {
        return this.attachedData;
    }

    public final int getRecipientCount( )
    {
        return this.recipients.size( );
    }

    public final RecipientInfo getRecipient( int number )
    {
        // A negative number is not checked here and reaches ArrayList.get, which throws
        // IndexOutOfBoundsException.
        if ( number >= this.recipients.size( ) ) return null;

        return this.recipients.get( number ).info;
    }

    /**
     * Returns the first recipient whose identifier matches the certificate, or -1. A recipient
     * whose identifier cannot be read or compared is skipped because its exception is swallowed.
     */
    public final int getRecipientIndex( byte[] certificate ) throws CertificateException
    {
        final int retErr = -1;

        Certificate certMy = new Certificate( certificate );
        int rpCount = getRecipientCount( );

        for ( int i = 0; i < rpCount; i ++ )
        {
            try
            {
                RecipientInfo rp = getRecipient( i );
                byte[] id = rp.getRecipientIdentifier( );

                if ( certMy.isMyIdentifier( id ) ) return i;
            }
            catch ( Exception ee )
            {}
        }
        return retErr;
    }

    /**
     * Wraps the value as an Attribute, a SEQUENCE of the OID and a SET containing the value. It
     * does not check whether the object has already been encoded.
     */
    public final void addUnprotectedAttribute( String OID, byte[] attrValueDer )
    {
        DerEncoder der = new DerEncoder( );

        der.SeqBegin( );
        der.addOid( OID );
        der.SetBegin( );
        der.addObject( attrValueDer );
        der.SetEnd( );
        der.SeqEnd( );

        this.unprotectedAttrs.add( der.getEncoded( ) );
    }

    public final boolean isUnprotectedAttributePresent( String OID ) throws DsInvalidParamException
    {
        try
        {
            getUnprotectedAttribute( OID );

            return true;
        }
        catch ( DsDataNotFoundException e )
        {
            return false;
        }
    }

    public final byte[] getUnprotectedAttribute( String OID ) throws DsDataNotFoundException,
            DsInvalidParamException
    {
        return getEncodedAttribute( this.unprotectedAttrs, OID );
    }

    /**
     * The factory is given no key, and the key it supplies through getKeyOctets is wrapped
     * separately for every recipient. If any wrap algorithm is missing or fails,
     * DsAlgorithmException is thrown before hasEncoded is set.
     */
    public final byte[] getEncoded( CryptoAlgorithmFactory algFactory )
            throws DsAlgorithmException, DsInvalidOperationException, CertificateException
    {
        // Attached content is encrypted in place, so it can be encoded only once.
        if ( this.hasEncoded && this.attachedData ) throw new DsInvalidOperationException( );

        // With no content algorithm chosen, the default from choiceContentEncAlg is used.
        if ( (null == this.contentEncAlgOid) || this.contentEncAlgOid.isEmpty() )
        {
            choiceContentEncAlg();
        }

        ContentEncryptionAlg encAlg = algFactory.getEncryptionAlg( this.contentEncAlgOid, this.contentEncAlgParams, null );

        if ( null == encAlg ) throw new DsAlgorithmException( );

        DerEncoder der = new DerEncoder( );

        der.SeqBegin( );
        {
            der.addOid( OID_ENVELOPED_DATA );
            // Context tag [0] holds the EnvelopedData body, following the CMS ContentInfo layout.
            der.SpecificBegin((byte) 0xA0);
            {
                der.SeqBegin( );
                {
                    der.addInteger( calcCmsVersion( ) );

                    encodeOriginatorInfo( der );

                    der.SetBegin( );

                    for( CmsRecipientInfo rp : this.recipients )
                    {
                        RecipientInfo info = rp.info;
                        KeyWrapAlg keyWrapAlg = algFactory.getWrapAlg( rp.encSchema, info.getCertificate() );

                        if ( null == keyWrapAlg ) throw new DsAlgorithmException( );
                        if ( ! keyWrapAlg.wrap( encAlg.getKeyOctets( ) ) ) throw new DsAlgorithmException( );

                        der.addObject( info.getEncoded( keyWrapAlg ) );
                    }

                    der.SetEnd( );
                    der.SeqBegin( );
                    {
                        der.addOid( this.contentTypeOid );
                        der.SeqBegin( );
                        {
                            der.addOid( encAlg.getOid( ) );
                            der.addDerParams( encAlg.getParams( ) );
                        }
                        der.SeqEnd( );

                        if ( this.attachedData )
                        {
                            // Encryption overwrites the plaintext buffer, and only the returned
                            // size is written as the implicit [0] encrypted content.
                            int encryptedSize = encAlg.encryptFinal(content, 0, this.contentPlaintextSize);

                            der.addSpecific( (byte) 0x80, content, encryptedSize );
                            this.contentEncryptedSize = encryptedSize;
                        }
                        else
                        {
                            // In detached mode nothing is encrypted here; the initialised
                            // algorithm is kept for newContentEncryptor.
                            this.encryptionAlg = encAlg;
                        }
                    }
                    der.SeqEnd( );

                    if ( ! this.unprotectedAttrs.isEmpty( ) )
                    {
                        // Unprotected attributes go in context tag [1] only when at least one
                        // exists.
                        der.SpecificBegin((byte) 0xA1);

                        for ( byte[] da : this.unprotectedAttrs )
                        {
                            der.addObject( da );
                        }
                        der.SpecificEnd( );
                    }
                }
                der.SeqEnd( );
            }
            der.SpecificEnd( );
        }
        der.SeqEnd( );

        this.hasEncoded = true;

        return der.getEncoded( );
    }

    /**
     * Hands out the detached-mode encryptor only once: the field is cleared, so a second call, or
     * a call before getEncoded, throws.
     */
    public final ContentEncryptionAlg newContentEncryptor( ) throws DsInvalidOperationException
    {
        if ( null == this.encryptionAlg ) throw new DsInvalidOperationException( );

        ContentEncryptionAlg encAlg = this.encryptionAlg;

        this.encryptionAlg = null;

        return encAlg;
    }

    /**
     * Works only on an attached message that was parsed or encoded. The ciphertext is copied so
     * that decryption in place leaves this.content intact. When decryption returns fewer bytes
     * than it was given, the result is trimmed to that count.
     */
    public final byte[] decrypt( int recipientNumber, PrivateKey recipientKey, CryptoAlgorithmFactory algFactory )
            throws DsException
    {
        if ( (! this.attachedData ) || (! this.hasEncoded ) ) throw new DsInvalidOperationException( );

        ContentEncryptionAlg encAlg = newContentDecryptor( recipientNumber, recipientKey, algFactory );

        byte[] decryptedData = Arrays.copyOf( this.content, this.contentEncryptedSize );

        int outSize = encAlg.decryptFinal( decryptedData, 0, this.contentEncryptedSize );

        if ( this.contentEncryptedSize == outSize ) return decryptedData;

        return new Pointer( decryptedData ).Copy( outSize );
    }

    public final ContentEncryptionAlg newContentDecryptor( int recipientNumber, PrivateKey recipientKey, CryptoAlgorithmFactory algFactory ) throws DsException
    {
        RecipientInfo rp = getRecipient( recipientNumber );

        if ( null == rp ) throw new DsInvalidParamException();

        // The recipient's private key unwraps the session key, which then initialises the content
        // algorithm stored with the message.
        byte[] sessionKey = rp.decryptSessionKey( recipientKey );

        ContentEncryptionAlg encAlg = algFactory.getEncryptionAlg( this.contentEncAlgOid, this.contentEncAlgParams, sessionKey );

        // to security reasons
        Arrays.fill( sessionKey, (byte) 0x00 );

        if ( null == encAlg ) throw new DsAlgorithmException( );

        return encAlg;
    }

    /**
     * Hook for subclasses; this class writes no originator info.
     */
    protected void encodeOriginatorInfo( DerEncoder der ) { }

    /**
     * Fixed version number written at the start of the EnvelopedData body.
     */
    int calcCmsVersion( ) { return 2; }

    void choiceContentEncAlg( )
    {
        // Default content-encryption algorithm, set with no parameters.
        this.contentEncAlgOid = "1.2.804.2.1.1.1.1.1.1.2";
        this.contentEncAlgParams = null;
    }

    /**
     * Each attribute's first element is compared with the DER encoding of the OID, and the value
     * of the first match is returned. Attributes that cannot be read, or whose value cannot be
     * extracted, are skipped. An OID that cannot be encoded raises DsInvalidParamException, and no
     * match raises DsDataNotFoundException.
     */
    byte[] getEncodedAttribute( ArrayList<byte[]> attrList, String OID ) throws DsDataNotFoundException,
            DsInvalidParamException
    {
        byte[] oid = Ddec.DerEncodeOid( OID );

        if ( null == oid ) throw new DsInvalidParamException( );

        for ( byte[] attr : attrList )
        {
            byte[] attrOid;

            try { attrOid = Ddec.DerGetElementBuf( attr, "Sd" ); }
            catch ( DdecException e ) { continue; }

            if ( new Pointer( oid ).CompareTo( attrOid ) )
            {
                try { return Ddec.DerGetElementBuf( attr, "SdUx" ); }
                catch ( DdecException e ) { }
            }
        }
        throw new DsDataNotFoundException( );
    }

    boolean hasEncoded;
    boolean defidByIssuerSN;
    boolean attachedData;

    String contentTypeOid;
    /**
     * Holds plaintext while building and ciphertext after encryption or parsing. Its length can
     * exceed the meaningful byte count given by the two size fields.
     */
    byte[] content = new byte[0];
    int contentEncryptedSize = 0;
    int contentPlaintextSize = 0;
    String contentEncAlgOid;
    byte[] contentEncAlgParams;

    ContentEncryptionAlg encryptionAlg;

    ArrayList<CmsRecipientInfo> recipients = new ArrayList<>( );
    ArrayList<byte[]> unprotectedAttrs = new ArrayList<>();
    ArrayList<Certificate> certificates = new ArrayList<>( );
}
