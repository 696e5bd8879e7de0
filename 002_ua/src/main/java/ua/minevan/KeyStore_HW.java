/*
 * Presents keys and certificates held on smart cards in javax.smartcardio readers as a JCA
 * KeyStore. Most entry methods first call checkReaders to probe the terminals. They then open the
 * CardToken that holds the alias and run one operation. The token's lastError decides whether to
 * throw, and the token is released in a finally block. Aliases are gathered from the shared static
 * CardToken.openTokens list. engineLoad takes no stream: the password characters carry a text
 * command that parseConfig runs, which sets static AvtorJcaProv values or changes or checks a card
 * PIN.
 */
package ua.minevan;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

public class KeyStore_HW extends KeyStoreSpi
{
	/**
	 * Opens each terminal that reports a card only to count how many open, releasing each at once.
	 * Returns 0 if at least one opened, 1 when CardToken gives no terminal set, 3 if listing or
	 * probing throws, and 31 when none opened. Most callers pass a nonzero result straight to
	 * Consts.GetMsgError. Being synchronized, probes through one instance never interleave.
	 */
	synchronized int checkReaders()
	{
		CardTerminals terminals = CardToken.getTerminals();
		if(terminals == null) return 1;
		
		try {			
			int numCards = 0;
			List<CardTerminal> lTerminals = terminals.list();

			Object lastOpenTerminal = null;
			for(int i = 0; i < lTerminals.size(); i++) {
				CardTerminal aTerminal = (CardTerminal) lTerminals.get(i);
				if(aTerminal.isCardPresent()) {
					CardToken aCard = CardToken.openTerminal(aTerminal);
					
					if(aCard != null) {
						numCards += 1;
						aCard.release();
					}
				}
			}
			if(numCards > 0) 
				return 0;  
		} catch(Exception e) {
			return 3;
		}

		return 31;
	}
	
	public KeyStore_HW()
	{
		// The result is discarded, so construction succeeds even with no reader or card.
		checkReaders();
	}
	
	/**
	 * Walks the shared openTokens list, skipping null tokens and null alias lists, and keeps
	 * duplicates: an alias reported by two tokens appears twice.
	 */
	private Vector<String> collectAliases()
	{
		Vector<String> vals = new Vector<String>();
		
		for(int i = 0; i < CardToken.openTokens.size(); i++)
		{
			CardToken token = CardToken.openTokens.get(i);
			if(token != null)
			{
				ArrayList<String> aliases = token.listAliases();
				if(aliases != null)
				{
					for(int j = 0; j < aliases.size(); j++)
					{
						vals.add(aliases.get(j));
					}
				}
			}
		}
		
		return vals;
	}
	
	@Override
	public Enumeration<String> engineAliases()
	{
		// The result is ignored, so the enumeration reflects whatever tokens are in openTokens
		// even when no card is found.
		checkReaders();
		
		return (Enumeration<String>) collectAliases().elements();
	}

	@Override
	public boolean engineContainsAlias(String alias)
	{
		// The alias-based entry methods reject the reserved name ?UnnamedKey with error 6 before
		// touching any reader.
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		// Unlike the other lookups, a reader problem yields false here instead of an exception.
		if(checkReaders() != 0)
			return false;
		
		Vector<String> vals = collectAliases();
		return vals.contains(alias);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
		
		CardToken token = CardToken.openByAlias(alias);
		if(token == null) {
			throw new ProviderException(Consts.GetMsgError(31), new CardException(Consts.GetMsgError(31)));
		}
		
		try {
			if(!token.isInitialized())
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
			// deleteKey's outcome is judged only through lastError.
			token.deleteKey(alias);
			if(token.lastError != null)
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
		} finally {
			token.release();
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias)
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));

		CardToken token = CardToken.openByAlias(alias);
		// If openByAlias fails but the alias still appears in collectAliases, code 3 is thrown. An
		// alias unknown everywhere returns null, the KeyStore result for a missing entry.
		if(token == null) 
		{
			Vector<String> vals = collectAliases();
			if(vals.contains(alias)) {
				throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}

			return null;
		}
		
		try {
			Certificate cert = token.getCertificate(alias);
			if(token.lastError != null)
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
			return cert;
		} finally {
			token.release();
		}
	}
	
	@Override
	public Certificate[] engineGetCertificateChain(String alias)
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));

		CardToken token = CardToken.openByAlias(alias);
		// Same missing-alias rule as engineGetCertificate.
		if(token == null) 
		{
			Vector<String> vals = collectAliases();
			if(vals.contains(alias)) {
				throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}

			return null;
		}
		
		try {
			Certificate[] chain = token.getCertificateChain(alias);
			if(token.lastError != null)
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
			return chain;
		} finally {
			token.release();
		}
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert)
	{
		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));

		CardToken savedToken = null;
		String savedAlias = null;
		// Returns the first alias that any open token's findAlias reports, in openTokens order.
		// Tokens are neither opened nor released here, and null means no token matched.
		for(int i = 0; i < CardToken.openTokens.size(); i++)
		{
			CardToken token = CardToken.openTokens.get(i);
			if(token != null)
			{
				String alias = token.findAlias(cert);
				if(alias != null)
					return alias;
			}
		}
		
		return null;
	}

	@Override
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));

		CardToken token = CardToken.openByAlias(alias);
		// Same missing-alias rule as engineGetCertificate.
		if(token == null) 
		{
			Vector<String> vals = collectAliases();
			if(vals.contains(alias)) {
				throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}
			return null;
		}
		
		try {
			// A null or empty password skips login, and getKey is called directly.
			if(password != null && password.length != 0) {
				token.login(new String(password));
				if(token.lastError != null)
				{
					// codes 32..46 are password failures
					if(token.lastError.code >= 32 && 
						token.lastError.code < 47) {
						throw new UnrecoverableKeyException(Consts.GetMsgError(token.lastError.code));
					} else
						throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
				}
			}
			
			Key key = token.getKey(alias);

			return key;
		} finally {
			token.release();
		}
	}

	@Override
	public boolean engineIsCertificateEntry(String alias)
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
		
		CardToken token = CardToken.openByAlias(alias);
		if(token == null) 
			return false;
		
		try {
			Certificate cert = token.getCertificate(alias);
			// An alias counts as a certificate entry when the token returns a non-null certificate
			// for it; lastError is not consulted.
			boolean exists = cert != null;

			return exists;
		} finally {
			token.release();
		}
	}

	@Override
	public boolean engineIsKeyEntry(String alias)
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
		
		// Any token found for the alias makes this true. The key is never read, so the token is
		// released right away.
		CardToken token = CardToken.openByAlias(alias);
		if(token == null) 
			return false;
		
		token.release();

		return true;
	}

	@Override
	public void engineLoad(InputStream stream, char[] password)
	{
		// Only the null-stream form of KeyStore.load is accepted. Any password characters form a
		// command for parseConfig; for example, load(null, "sm".toCharArray()) turns SilentMode
		// on.
		if(stream != null)
			throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
		
		if(password != null && password.length > 0)
		{
			parseConfig(new String (password));
		}
	}
	
	/**
	 * Always throws, so wherever the parser calls it, the code after the call never runs.
	 */
	private void throwUnsupported() {
		throw new ProviderException(Consts.GetMsgError(6), new IOException(Consts.GetMsgError(6)));
	}

	/**
	 * Expects a command word, then options written as -x followed by an argument in matching
	 * single or double quotes, separated by spaces. For cp -a 'k1' -p '1111' -n '2222' the command
	 * is cp, alias k1, pin 1111 and newpin 2222. A repeated option overwrites its earlier value.
	 */
	private void parseConfig(String cfg)
	{
		int pos = 0;
		String command = "";
		int len = cfg.length();

		// Skips leading spaces, then takes characters up to the next space as the command. An
		// all-space string leaves the command empty, which ends in throwUnsupported.
		for(; pos < len; pos++) if(!(cfg.charAt(pos) == ' ')) break;
		for(; pos < len; pos++) if(cfg.charAt(pos) == ' ') break; else command = command + cfg.charAt(pos);

		// Unset options keep the literal "" because the checks below compare against it with ==,
		// which tests reference identity.
		String reader = "";
		String pin = "";
		String newpin = "";
		String alias = "";
		int type = 0; // use default

		while(pos < len)
		{
			// Trailing spaces end the loop without error.
			for(; pos < len; pos++) {	if(!(cfg.charAt(pos) == ' ')) break;	}
			if(pos == len) 
				break;
			
			// expecting - 
			if(cfg.charAt(pos) != '-') throwUnsupported();
			if(++pos == len) throwUnsupported();
			char option = cfg.charAt(pos++);
			for(; pos < len; pos++) 
				if(!(cfg.charAt(pos) == ' ')) break;
			if(pos == len) throwUnsupported();
			char ch = cfg.charAt(pos);
			// The argument runs to the next occurrence of the same quote character. It cannot
			// contain that quote, but it may contain spaces or the other quote.
			if(ch != '\"' && ch != '\'') throwUnsupported();
			int end = cfg.indexOf(ch, ++pos);
			if(end < 0) throwUnsupported();
			
			String argument = cfg.substring(pos, end);
			pos = end + 1;
			// Maps an empty argument to the literal "", so the identity checks treat -p '' like an
			// omitted option.
			if(argument.isEmpty()) argument = "";
			
			switch(option)
			{
				case 'r': reader = argument; break;
				case 'p': pin = argument; break;
				case 'n': newpin = argument; break;
				case 'a': alias = argument; break;
				default:
					throwUnsupported();
			}
		}
		
		// Needs a pin, a reader or both, and forbids alias and newpin. It only stores the two
		// values in static AvtorJcaProv fields and touches no card.
		if(command.equalsIgnoreCase("sd")) 
		{ 
			if((alias != "") || (newpin != "")) throwUnsupported();
			if((pin == "") && (reader == "")) throwUnsupported();
			
			AvtorJcaProv.TmpDefPin = pin;
			AvtorJcaProv.TmpDefReader = reader;
		}  else
		if(command.equalsIgnoreCase("cp"))
		{
			// Needs pin, newpin and exactly one of reader or alias. A reader of "*" counts as
			// given, then becomes the empty string passed to openByName.
			if((pin == "") || (newpin == "")) throwUnsupported();
			if(!((reader == "") ^ (alias == "")))  throwUnsupported();

			if(reader.equals("*"))
				reader = "";

			// With an alias, any reader error throws. With a reader name only error 31 throws,
			// reported as code 3; other errors fall through to openByName.
			int err = checkReaders();
			if(err != 0) {
				if(alias != "")
					throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
				else if(err == 31)
					throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}
			
			CardToken token = null;
			if(alias != "") {
				token = CardToken.openByAlias(alias);
			} else {
				token = CardToken.openByName(reader);
			}
			if(token == null)
				throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));
			
			try {
				// Success requires both a true result and no lastError.
				boolean ok = token.changePassword(pin, newpin);
				
				if(!ok || token.lastError != null)
					throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			} finally {
				token.release();
			}
		} else
		if(command.equalsIgnoreCase("sp"))
		{
			// Needs exactly one of reader or alias and no newpin. The pin may be omitted, in which
			// case verifyPin receives the empty string.
			if((reader == "") && (alias == "")) throwUnsupported();
			if(!((reader == "") ^ (alias == "")))  throwUnsupported();
			if((newpin != "")) throwUnsupported();

			if(reader.equals("*"))
				reader = "";
			
			int err = checkReaders();
			if(err != 0) {
				if(alias != "")
					throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
				else if(err == 31)
					throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}
			
			CardToken token = null;
			if(alias != "") {
				token = CardToken.openByAlias(alias);
			} else {
				token = CardToken.openByName(reader);
			}
			if(token == null)
				throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));
			
			try {
				// Only verifyPin's boolean decides failure here.
				boolean ok = token.verifyPin(pin);
				
				if(!ok)
					throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			} finally {
				token.release();
			}
		} else
		if(command.equalsIgnoreCase("sm"))
		{
			// sm and nm take no options and only set the static SilentMode flag.
			if(reader != "" || alias != "" || pin != "" || newpin != "") throwUnsupported();
			AvtorJcaProv.SilentMode = true;
		} else
		if(command.equalsIgnoreCase("nm"))
		{
			if(reader != "" || alias != "" || pin != "" || newpin != "") throwUnsupported();
			AvtorJcaProv.SilentMode = false;
		} else
		if(command.equalsIgnoreCase("lg"))
		{
			// Accepts only -n, whose argument goes to setLanguage, with getLocale called before
			// and after.
			if(reader != "" || alias != "" || pin != "" || newpin == "") throwUnsupported();
			AvtorJcaProv.getLocale();
			AvtorJcaProv.initF.setLanguage(newpin);
			AvtorJcaProv.getLocale();
		} else
			throwUnsupported();
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
		
		CardToken token = CardToken.openByAlias(alias);
		if(token == null) 
		{
			Vector<String> vals = collectAliases();
			if(vals.contains(alias)) {
				throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}

			throw new ProviderException(Consts.GetMsgError(31), new CardException(Consts.GetMsgError(31)));
		}
		
		try {
			if(!token.isInitialized())
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
			Certificate oldCert = token.getCertificate(alias);
			if(token.lastError != null)
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
			// With no certificate yet under the alias, saveCertificate stores it with false as its
			// last argument. Otherwise the stored chain is replaced by a one-element chain holding
			// cert.
			if(oldCert == null) 
				token.saveCertificate(alias, cert, false);
			else {
				Certificate[] chain = { cert }; 
				
				token.saveCertificateChain(alias, chain);
			}
			
			if(token.lastError != null)
				throw new ProviderException(Consts.GetMsgError(token.lastError.code), token.lastError.cause);
			
		} finally {
			token.release();
		}
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException
	{
		// Encoded key bytes are never accepted; this always fails with error 7.
		throw new KeyStoreException(Consts.GetMsgError(7));
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException
	{
		if(alias.equalsIgnoreCase("?UnnamedKey") )
			throw new ProviderException(Consts.GetMsgError(6), new CardException(Consts.GetMsgError(6)));

		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));
	
		// Only DSTU4145PrivateKey_HW keys can be stored; any other key type gets error 7.
		if(key instanceof DSTU4145PrivateKey_HW) 
		{
			CardToken card;
			DSTU4145PrivateKey_HW hwKey = (DSTU4145PrivateKey_HW)key;
			
			boolean overwrite = false;
			// If the alias already exists, the new key must equal the stored one, and then only
			// the chain is rewritten. A different key gives error 21 instead of replacing it.
			CardToken token = CardToken.openByAlias(alias);
			if(token != null) {
				DSTU4145PrivateKey_HW prevKey = (DSTU4145PrivateKey_HW) token.getKey(alias);
				token.release();
				
				if(key.equals(prevKey)) {
					overwrite = true;
				} else {
					throw new ProviderException(Consts.GetMsgError(21), new KeyStoreException(Consts.GetMsgError(21)));
				}
			}
			
			// The write goes to the card held by the key object, not to the token found by alias.
			card = hwKey.card;
			if(card == null) {
				throw new ProviderException(Consts.GetMsgError(3), new CardException(Consts.GetMsgError(3)));
			}
			
			// connect must succeed before login or any write; the release in finally pairs with
			// it.
			if(!card.connect())
				throw new ProviderException(Consts.GetMsgError(card.lastError.code), card.lastError.cause);
			
			try {
				// A non-null password, even an empty one, triggers login. Without a password the
				// card must already report itself initialized.
				if(password != null) {
					card.login(new String(password));
					if(card.lastError != null)
						throw new ProviderException(Consts.GetMsgError(card.lastError.code), card.lastError.cause);
				}
				else if(!card.isInitialized())
					throw new ProviderException(Consts.GetMsgError(card.lastError.code), card.lastError.cause);
				
				if(overwrite) {
					card.saveCertificateChain(alias, chain);
				} else {
					card.saveKey(alias, key, chain);
				}
				
				if(card.lastError != null)
					throw new ProviderException(Consts.GetMsgError(card.lastError.code), card.lastError.cause);
				
			} finally {
				card.release();
			}
		} else {
			throw new KeyStoreException(Consts.GetMsgError(7));
		}
	}

	@Override
	public int engineSize()
	{
		int err = checkReaders();
		if(err != 0)
			throw new ProviderException(Consts.GetMsgError(err), new CardException(Consts.GetMsgError(err)));

		// An alias on several tokens is counted once per token, because collectAliases keeps
		// duplicates.
		Vector<String> v = collectAliases();
		return v.size();
	}

	@Override
	public void engineStore(OutputStream stream, char[] password)
	{ ; }
		
	/**
	 * Little-endian order: 0x01020304 gives {0x04, 0x03, 0x02, 0x01}. The unsigned shift stops
	 * negative values from refilling with sign bits, though only four bytes are taken either way.
	 */
	public static byte [] intToByteArray(int value) 
	{
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte)(value & 0xff);
			value >>>= 8;
		}
		return b;
	}
}
