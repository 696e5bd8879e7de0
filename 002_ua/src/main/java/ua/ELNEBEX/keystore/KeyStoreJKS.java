/*
 * Keeps a set of key-store slots, each a JksSlot built from a byte buffer, and answers key-store
 * queries by slot index. A slot can be loaded from a file, from a file mask, from a memory buffer,
 * or created empty. The lookup methods turn a label, certificate or identifier into an entry index
 * inside a slot, and makeKey turns that index into a PrivateKey through the algorithm factory.
 * Only slots loaded from files remember a path, so only those can be written back by updateSlot.
 */
package ua.ELNEBEX.keystore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ua.minevan.DsLib.Algorithms.CryptoAlgorithmFactory;
import ua.minevan.DsLib.Certificate;
import ua.minevan.DsLib.CertificateException;
import ua.minevan.DsLib.DsAlgorithmException;
import ua.minevan.DsLib.DsDataCorruptedException;
import ua.minevan.DsLib.DsException;
import ua.minevan.DsLib.DsInvalidOperationException;
import ua.minevan.DsLib.KeyStores.KeyStore;
import ua.minevan.DsLib.KeyStores.KeyStoreException;
import ua.minevan.DsLib.KeyStores.KeyStoreInvalidPasswordException;
import ua.minevan.DsLib.KeyStores.KeyStoreLoginRequiredException;
import ua.minevan.DsLib.KeyStores.KeyStoreNotFoundException;
import ua.minevan.DsLib.KeyStores.SlotInfo;
import ua.minevan.DsLib.PrivateKeys.PrivateKey;
import ua.minevan.DsLib.Utils.Ddec;

public class KeyStoreJKS extends KeyStore
{
	private CryptoAlgorithmFactory algs;
	/**
	 * Grown one element at a time by addSlot; a slot's number is its position in this array.
	 */
	private JksSlot slots[] = new JksSlot[0];
	
	public KeyStoreJKS(String fileMask, CryptoAlgorithmFactory algs) throws IOException,DsException
	{
		this.algs = algs;
		
		// Any '*' or '?' makes the argument a pattern, matched against the names in its parent
		// directory, or the current directory when it has none.
		boolean mask=( (fileMask.indexOf('*'))>=0 || (fileMask.indexOf('?'))>=0 );
		File[] files = new File[]{new File(fileMask)};
		if( mask )
		{
			String dir = files[0].getParent();
			if( dir==null ) dir=".";
			files = new File(dir).listFiles(new MsWinFilter(files[0].getName()));
		}
		else if( !files[0].exists() )
			throw new FileNotFoundException(fileMask);
		for( File file: files )
		{
			// A non-mask path that names a directory passes the existence check but is skipped
			// here, leaving no slot.
			if( file.isDirectory() ) continue;
			byte storeBuf[] = SupportUtils.readAllBytes(file);
			
			String fileName = file.getName();
			// The description is the name without its last extension, so "keys.jks" gives "keys",
			// while ".jks" keeps its whole name because the dot is at position 0.
			int extpos = fileName.lastIndexOf('.');
			if( extpos>0 ) fileName = fileName.substring(0,extpos);
			int nslot = addSlot(storeBuf, fileName);
			// Storing the full path marks this as a file slot that updateSlot may rewrite.
			slots[nslot].fileName = file.getPath();
		}
		
	}
	
	public KeyStoreJKS(CryptoAlgorithmFactory algs)
	{
		this.algs = algs;
		try {
			// A null buffer creates an empty slot; the checked corruption exception is rethrown
			// unchecked because this constructor declares none.
			addSlot(null, "default");
		} catch (DsDataCorruptedException e) {
			throw new RuntimeException(e);
		}
	}
	    
	public KeyStoreJKS(byte[] storeBuf, CryptoAlgorithmFactory algs) throws DsDataCorruptedException
	{
		this.algs = algs;
		addSlot(storeBuf, "default");
	}

	private void ensureSlot(int nslot)
	{
		if( nslot>=0 && nslot<slots.length ) return;
		throw new IllegalArgumentException();
	}

	private PrivateKey makeKey(int nslot, int keyid) throws KeyStoreException
	{
		// A negative index is the not-found result of the slot lookup methods.
		if( keyid<0 ) throw new KeyStoreNotFoundException();
		
		byte keydata[] = slots[nslot].getPkcs8Key(keyid);
		// Key data that is not available is reported as needing login rather than as a missing
		// key.
		if( keydata==null )
			throw new KeyStoreLoginRequiredException();
		
		PrivateKey key = algs.getSignerAlg(keydata, null, -1, null);
		if( key!=null ) return key;
		
		throw new KeyStoreException("Key loading error", new DsAlgorithmException());
	}
	
	public int addSlot(byte[] storeBuf, String desc) throws DsDataCorruptedException
	{
		int nslot=slots.length;
		// The slot is parsed before the array grows, so a corrupt buffer throws and leaves the
		// existing slots unchanged.
		JksSlot slot = new JksSlot(storeBuf, desc, algs);
		
		slots = java.util.Arrays.copyOf(slots, nslot+1);
		slots[nslot]=slot;
		return nslot;
	}
	@Override
	public String[] enumLabels(int nslot) throws KeyStoreException
	{
		ensureSlot(nslot);
			
		ArrayList<String> labels = new ArrayList<String>();
		// Only entries of type 1 are listed, the same type getCertificates reads certificates
		// from.
		for( int n=0; n<slots[nslot].getEntriesCount(); n++ )
			if( slots[nslot].getEntryType(n)==1 )
				labels.add(slots[nslot].getEntryLabel(n));

		return labels.toArray(new String[labels.size()]);
	}

	@Override
	public int[] enumSlots(boolean full) throws KeyStoreException
	{
		int[] ret = new int[slots.length];
		for( int i=0; i<ret.length; i++ )
			ret[i]=i;
		return ret;
	}

	@Override
	public int findSlot(String descr) throws KeyStoreException
	{
		// A null or empty description selects the first slot.
		if( descr==null || descr.length()==0 )
		{
			if( slots.length>0 ) return 0;
			throw new KeyStoreNotFoundException();
		}
		
		for( int i=0; i<slots.length; i++ )
		{
			// a leading '@' matches the description by prefix
			if( descr.charAt(0)=='@' )
			{
				if( slots[i].description.toLowerCase().startsWith(descr.substring(1).toLowerCase()) ) return i;
			}
			else if( slots[i].description.toLowerCase().equals(descr.toLowerCase()) ) return i;
		}
		throw new KeyStoreNotFoundException();
	}
		
		
	@Override
	public int findSlot(Certificate cert) throws KeyStoreException
	{
		// The subject key identifier is tried across all slots first; the public key info is the
		// fallback when the identifier is absent or matches nowhere.
		byte[] ckeyid = cert.getSubjectKeyIdentifier();
		
		if( ckeyid!=null )
		{
			for( int i=0; i<slots.length; i++ )
			{
				if( slots[i].keyByKeyIdentifier(ckeyid)>=0 ) return i;
			}
		}

		ckeyid = cert.getPublicKeyInfo();
		
		for( int i=0; i<slots.length; i++ )
		{
			if( slots[i].keyByPublic(ckeyid)>=0 ) return i;
		}
		throw new KeyStoreNotFoundException();
	}

	@Override
	public int findSlot(byte[] certid) throws KeyStoreException
	{
		// A first byte of 4 sends the identifier down the key-identifier path, where Ddec extracts
		// the element to compare; any other value is matched as a certificate id.
		if( certid[0]!=4 )
		{
			for( int i=0; i<slots.length; i++ )
			{
				if( slots[i].keyByCertId(certid)>=0 ) return i;
			}
		}
		else
		{
			byte buf[] = Ddec.TryGetElementBuf(certid, "Q");
			if( buf!=null )
			{
				for( int i=0; i<slots.length; i++ )
				{
					if( slots[i].keyByKeyIdentifier(buf)>=0 ) return i;
				}
			}
		}
		
		throw new KeyStoreNotFoundException();
	}

	public Certificate getCertificate(int nslot, PrivateKey pkey)
			throws KeyStoreException
	{
		// A negative slot number means every slot is searched.
		if( nslot>=slots.length ) throw new IllegalArgumentException();
		try
		{
			byte keyid[] = pkey.getPublicKeyInfo();
			
			for( int i=0; i<slots.length; i++ )
			{
				if( nslot>=0 && nslot!=i ) continue;
				int ncert = slots[i].certByPublic(keyid);
				if( ncert<0 ) continue;
				
				try
				{
					byte certBuf[] = slots[i].getEntryCertificate(ncert, 0);
					if( certBuf!=null ) return new Certificate(certBuf);
					throw new CertificateException(-1);
				}
				catch(CertificateException e)
				{
				}
			}
			return null; // no such certificate
		}
		catch(DsException e)
		{
			throw new KeyStoreException("getCertificate", e);
		}
	}

	@Override
	public Certificate[] getCertificates(int nslot, boolean needKey, int usage, String alg)
			throws KeyStoreException
	{
		if( nslot>=slots.length ) throw new IllegalArgumentException();
		
		ArrayList<Certificate> certs = new ArrayList<Certificate>();

		for( int i=0; i<slots.length; i++ )
		{
			if( nslot>=0 && nslot!=i ) continue;
			for( int j=0; j<slots[i].getEntriesCount(); j++ )
			{
				int type = slots[i].getEntryType(j); 
				if( type==1 )
				{
					try
					{
						Certificate cert = new Certificate(slots[i].getEntryCertificate(j, 0));

						byte bits = cert.getKu();
						// Each usage bit that is set requires at least one matching key-usage bit,
						// so usage 5 needs both (bits & 6) and (bits & 0xc0) to be nonzero, and a
						// certificate with bits 0x80 is dropped.
						if( (usage & 4)!=0 && (bits & 6)==0 ) continue;
						if( (usage & 1)!=0 && (bits & 0xc0)==0 ) continue;
						if( (usage & 2)!=0 && (bits & 0x38)==0 ) continue;
						
						// The algorithm filter is a prefix test on the public key OID string.
						if( alg!=null && !cert.getPublicKeyAlgOid().startsWith(alg) ) continue;
						
						certs.add(cert);
					}
					catch(CertificateException e)
					{
					}
				}
			}
		}
		
		return certs.toArray(new Certificate[certs.size()]);
	}

	public byte[] getEncoded(int nslot) throws KeyStoreException
	{
		ensureSlot(nslot);
		
		try
		{
			return slots[nslot].getEncoded();
		}
		catch(DsAlgorithmException e)
		{
			throw new KeyStoreException("getEncoded", e);
		}
	}

	public byte[] getKeyIdentifier(int nslot, String label)
	{
		ensureSlot(nslot);
		byte keyId[] = slots[nslot].keyIdByLabel(label);
		// A copy is returned so the caller cannot alter the slot's own identifier; null passes
		// through when the label is unknown.
		return keyId!=null ? keyId.clone() : keyId;
	}

	@Override
	public PrivateKey getPrivateKey(int nslot, String label)
			throws KeyStoreException
	{
		ensureSlot(nslot);
		return makeKey(nslot, slots[nslot].keyByLabel(label));
	}

	@Override
	public PrivateKey getPrivateKey(int nslot, Certificate cert)
			throws KeyStoreException
	{
		ensureSlot(nslot);
		return makeKey(nslot, slots[nslot].keyByPublic(cert.getPublicKeyInfo()));
	}

	@Override
	public PrivateKey getPrivateKey(int nslot, byte[] certId)
			throws KeyStoreException
	{
		ensureSlot(nslot);
		return makeKey(nslot, slots[nslot].keyByCertId(certId));
	}
	@Override
	public SlotInfo getSlotInfo(int nslot) throws KeyStoreException
	{
		ensureSlot(nslot);
		SlotInfo slotInfo = new SlotInfo();
		
		slotInfo.description = slots[nslot].description;
		slotInfo.label = "";
		slotInfo.serial = "";
		// Every slot reports 65; a non-empty slot also gets 0x4080, giving 0x40C1.
		slotInfo.flags = 65;
		if( !slots[nslot].empty ) slotInfo.flags|=0x4080;
		slotInfo.minPasswordLength = 8;
		slotInfo.maxPasswordLength = 64;
		slotInfo.hardware = false;
		slotInfo.pinpad = false;
		
		return slotInfo;
	}
	@Override
	public boolean isLoggedIn(int nslot) throws KeyStoreException
	{
		ensureSlot(nslot);
		return slots[nslot].isLoggedIn();
	}
	@Override
	public void login(int nslot, String password) throws KeyStoreException
	{
		ensureSlot(nslot);
		
		// A false result from the slot becomes an invalid-password exception.
		if( !slots[nslot].login(password) )
			throw new KeyStoreInvalidPasswordException();
	}
	@Override
	public void logout(int nslot) throws KeyStoreException
	{
		ensureSlot(nslot);
		slots[nslot].logout();
	}

	public void updateSlot(int nslot) throws KeyStoreException, IOException
	{
		ensureSlot(nslot);
		// Slots made from a buffer or created empty have no path and cannot be saved.
		if( slots[nslot].fileName==null )
		{
			throw new KeyStoreInvalidOperationException("memory slot", new DsInvalidOperationException("memory slot"));
		}
		
		FileOutputStream fos = null;
		try
		{
			// Encoding happens before the file is opened, so an encoding failure leaves the
			// existing file untouched.
			byte data[] = slots[nslot].getEncoded();
			fos = new FileOutputStream(slots[nslot].fileName);
			fos.write(data);
			fos.close();
		} catch (DsAlgorithmException e) {
			throw new KeyStoreException("updateSlot", e);
		}
		finally
		{
			// Closes the stream when writing throws before the close in the try block is reached.
			if( fos!=null ) fos.close();
		}
	}
}
