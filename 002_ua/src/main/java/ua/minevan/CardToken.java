package ua.minevan;

import java.lang.reflect.Field;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import ua.jalnedex.author.cryptolib.Ecc4145;

abstract class CardToken {

	Card card = null;
	CardChannel channel = null;
	CardTerminal terminal = null;
	StatusError lastError = null;
	CardWorker worker = null;
	boolean closed = false;
	byte[] commandData = null;
	int state = 0;
	int statusWord = 0;
	byte[] responseData = null;
	byte commandCode = -1;
	boolean cancelled = false;
	byte[] header = new byte[4];
	byte[] nonce = new byte[8];
	byte[] atrBytes;
	String readerName = null;
	long expiresAt = -1;
	ArrayList<KeyEntry> entries = new ArrayList<KeyEntry>();
	long lastActivity = -1;
	int retryCount = 0;
	RecursiveLock usageCounter = new RecursiveLock();

	public static List<CardToken> openTokens = Collections.synchronizedList(new ArrayList<CardToken>());
	public static ReaderPoller manager = null;

	// Creates the token implementation matching the card's ATR
	private static CardToken createFor(Card card, CardTerminal terminal)
	{
		byte[] fullAtr = { 0x3B, (byte)0xD8, 0x00, 0x00, (byte)0x81, 0x11, (byte)0xFE, 0x44, 0x53, 0x54, 0x55, 0x20, 0x31, 0x39, 0x31, 0x00 };
		byte[] atrPrefix = { 0x3B, (byte)0xD8, 0x00, 0x00, (byte)0x81, 0x11, (byte)0xFE, 0x45, 0x43, 0x53, 0x43 };
		byte[] atr = card.getATR().getBytes();
		if (atr.length < 16)
			return null;
		// Mask out the bytes that vary between cards
		atr[2] = 0;
		atr[15] = 0;
		CardToken token = null;
		if (Arrays.equals(atr, fullAtr))
			token = new CardKeyStore(card, terminal);
		else
		{
			byte[] prefix = new byte[11];
			System.arraycopy(atr, 0, prefix, 0, 11);
			if (Arrays.equals(prefix, atrPrefix) && (atr[14] & 1) == 1)
				token = new SmartCardKeyStore(card, terminal);
		}
		if (token != null && token.closed)
			token = null;
		return token;
	}

	static synchronized boolean isCardSupported(Card card, String reader)
	{
		ATR atr = card.getATR();
		byte[] raw = atr.getBytes();
		// Mask out the bytes that vary between cards
		if (raw.length > 2)
		{
			raw[2] = 0;
			if (raw.length > 15)
				raw[15] = 0;
		}
		byte[] fullAtr = { 0x3B, (byte)0xD8, 0x00, 0x00, (byte)0x81, 0x11, (byte)0xFE, 0x44, 0x53, 0x54, 0x55, 0x20, 0x31, 0x39, 0x31, 0x00 };
		byte[] atrPrefix = { 0x3B, (byte)0xD8, 0x00, 0x00, (byte)0x81, 0x11, (byte)0xFE, 0x45, 0x43, 0x53, 0x43 };
		if (Arrays.equals(raw, fullAtr))
			return true;
		byte[] prefix = new byte[11];
		if (raw.length < 16)
			return false;
		System.arraycopy(raw, 0, prefix, 0, 11);
		if (Arrays.equals(prefix, atrPrefix))
		{
			if ((atr.getHistoricalBytes()[7] & 1) == 1)
				return true;
			return false;
		}
		return false;
	}

	private static void prepare()
	{
	}

	@SuppressWarnings("unchecked")
	private static CardTerminals recreateTerminals(CardTerminals terminals)
	{
		Class<?> cls = terminals.getClass();
		try {
			Field field = cls.getDeclaredField("contextId");
			field.setAccessible(true);
			field.setLong(terminals, 0);
			field = cls.getDeclaredField("terminals");
			field.setAccessible(true);
			@SuppressWarnings("rawtypes")
			HashMap reflectedHash = (HashMap)field.get(terminals);
			reflectedHash.clear();
		}
		catch (Exception ex) {
			// Object does not change; next access to list() would return same stuff as before
			return terminals;
		}

		try {
			return TerminalFactory.getInstance(TerminalFactory.getDefaultType(), null).terminals();
		}
		catch (NoSuchAlgorithmException ex) { /* Should not happen */ }
	        return terminals;
	}

	static CardTerminals getTerminals()
	{
		javax.smartcardio.TerminalFactory factory = TerminalFactory.getDefault();
		if (factory == null)
			return null;

		CardTerminals ret = factory.terminals();
		if (ret == null)
			return null;
		try { ret.list(); }
		catch (CardException ex) {
			// The PC/SC service was stopped; rebuild the terminal list
			if (ex.getCause() != null  && ex.getCause().getMessage().substring(15).equals("_STOPPED"))
				ret = recreateTerminals(ret);
                }
		return ret;
	}

	private static synchronized CardToken open(String deviceOrNull, String aliasOrNull)
	{
		CardTerminals hContext;
		byte[] deviceId = null;

		if (deviceOrNull == null)
			deviceOrNull = "";

		prepare();

		boolean useId = deviceOrNull.length() > 0 && deviceOrNull.charAt(0) == '#';
		if (useId)
		{
			// Parse the hexadecimal id that follows the leading '#'
			String strNum = deviceOrNull.substring(1);
			deviceId = new byte[strNum.length() / 2];
			for(int i = 0; i < strNum.length(); i+=2)
			{
				String strByte = strNum.substring(i, i + 2);
				deviceId[i / 2] = (byte) Integer.parseInt(strByte, 16);
			}
			Consts.ByteReverse(deviceId, deviceId.length);
		}
		// Now, the preparation
		boolean noSpecialSpecifier = !useId && aliasOrNull == null;
		CardToken ret = null;
		int i;
		// Iterate the opened list, return anything if no search necessary
		for(i = 0; i < openTokens.size(); i++)
		{
			CardToken current = openTokens.get(i);
			if (current == null || current.closed)
				continue;
			// Ok, see if the current one matches
			if (noSpecialSpecifier)
				if (deviceOrNull.equals("") || current.terminal.getName().equalsIgnoreCase(deviceOrNull))
				{
					if (!current.connect()) // We now hold locks, be sure to call release later
					{
						current.closed = true;
						openTokens.set(i, null);
					}
					else
					{
						ret = current;
						break;
					}
				}
			if (useId)
			{
				if (current.connect())
				{
					byte[] match = current.readId();
					if (match != null && Arrays.equals(match, deviceId))
					{
						ret = current;
						break;
					}
					current.release();
				}
				else
					openTokens.set(i, null);
			}
			if (aliasOrNull != null)
			{
				if (current.connect())
				{
					if (current.findEntry(aliasOrNull) != null)
					{
						ret = current;
						break;
					}
					current.release();
				}
				else
					openTokens.set(i, null);
			}
		}
		if (ret != null)
			return ret;
		// Claim a slot for initializing
		// First, find the free slots		
		hContext = getTerminals();
		if (hContext == null)
			return null;
		try {
			List<CardTerminal> states = hContext.list();
			ArrayList<CardTerminal> freeSlots = new ArrayList<CardTerminal>();
			// Now, go through them and add free
			for(i = 0; i < states.size(); i++)
			{
				CardTerminal current = states.get(i);
				boolean hasConflict = false;
				// See this thing we iterate through against the existing card
				for(int k = 0; k < openTokens.size(); k++)
				{
					CardToken register = openTokens.get(k);
					if (register == null)
						continue; // This is a hole
					if (register.terminal.getName().equals(current.getName())) // We cannot open the same reader twice
					{
						hasConflict = true;
						break;
					}
				}
				if (!hasConflict)
					freeSlots.add(current);
			}
			// At this point, freeSlots is a list of possibly suitable readers
			// Initialize everything with them
			// We will have a connected card here on each step
			// Free the ones that do not match
			for(i = 0; i < freeSlots.size(); i++)
			{
				CardTerminal slot = freeSlots.get(i);
				if (!slot.isCardPresent())
					continue;
				if(noSpecialSpecifier)
				{
					// Can answer the question right now
					if (!deviceOrNull.equals("") && !deviceOrNull.equalsIgnoreCase(slot.getName()))
						continue;
				}
				Card card;
				try {
					card = slot.connect("T=1");
				}
				catch (CardException ex)
				{
					continue; // Well, better luck next time
				}
				// Try to create a card for the slot
				CardToken token = createFor(card, slot);
				if (token != null)
				{
					// It worked, what to do with it?
					if(noSpecialSpecifier)
					{
						ret = token;
						break;
					}
					if (useId)
					{
						byte[] match = token.readId();
						if (match != null && Arrays.equals(match, deviceId))
						{
							ret = token;
							break;
						}
						token.disconnect();
					}
					if (aliasOrNull != null)
					{
						if (token.findEntry(aliasOrNull) != null)
						{
							ret = token;
							break;
						}
						token.disconnect();
					}
				}
				else // a card that gives no token is let go
				{
					try {
						card.disconnect(false);
					} catch (CardException ex) {}
				}
			}
		}
		catch (Exception ex) { 
			return null;
		} 
		if (ret != null)
		{
			// It is good, put it in the buffer
			i = openTokens.indexOf(null);
			if (i >= 0)
				openTokens.set(i, ret);
			else
				openTokens.add(ret);
		}
		return ret;
	}

	static CardToken openTerminal(CardTerminal terminal)
	{
		return open(terminal.getName(), (String)null);
	}

	static CardToken openByName(String nameOrNull)
	{
		return open(nameOrNull, (String)null);
	}

	static CardToken openByAlias(String alias)
	{
		return open((String)null, alias);
	}

	public CardToken(Card card, CardTerminal terminal)
	{
		this.card = card;
		this.terminal = terminal;
		if (!connect())
			closed = true;
		else
			return;
	}

	private boolean initSession()
	{
		if(card == null)
			throw new RuntimeException("Bad connection");

		// Ensure that the channel is open
		if (channel == null)
			channel = card.getBasicChannel();

		// Ensure that worker is initiated
		if (worker == null)
		{
			try {							
				synchronized (this) {
					commandCode = 0;
					worker = new CardWorker(CardToken.this);
					wait();
				}
			}
			catch (Exception ex)
			{ 
				return false;
			}
		}
		if (worker.stopRequested)
		{
			try {
				synchronized (this) {
					commandCode = 0;
					worker = new CardWorker(CardToken.this);
					wait();
				}
			}
			catch (Exception ex)
			{ 
				return false;
			}
		}
		commandData = null;
		state = 1;
		try {
			// Wait for answer
			synchronized(this)
			{
				// Ensure the worker does its job
				synchronized(worker)
				{
					// Wake the worker up
					worker.notify(); 
				}
				// Now wait for a callback
				wait();
			}
		} catch (Exception ex) { /* should not happen */ }

		lastError = null;
		return true;
	}

	private void resetSession()
	{
		commandData = null;
		state = 2;
		try {
			synchronized (this)
			{
				// Ensure we do the job to release last transaction:
				synchronized(worker)
				{
					worker.notify();
				}
				wait();
			}
		}
		catch (Exception ex) { 
		}
	}

	// Implement locks and reconnect functions
	// Use this one before using any slow and device-specific functions
	final boolean connect()
	{
		lastError = null;
		lastActivity = 0;
		try {
			usageCounter.lock();
		}
		catch (Exception ex)
		{
			// Not interruptible!
			lastError = new StatusError(27,
					new CardException(Consts.GetMsgError(27)));
		}
		// We already hold it!
		if (usageCounter.getHoldCount() > 1)
			return true;

		// Initiate the session
		if (!initSession())
		{
			usageCounter.tryUnlock(-1);
			return false;
		}
		else if (!initialize())
		{
			// Can use release() here as we hold a lock and thus the thread will
			// keep to be the same!
			release();
			return false;
		}
		return true;
	}

	// Releases the resources; will terminate last transaction and set flags to make card be reinitialized on next connect call
	// Must be called after each connect call, only connect/disconnect calls must be used
	// outside of CardToken class
	final void release()
	{
		// Ensure that we are not held by someone else and do
		// don't do anything harmful
		if (usageCounter.getHoldCount() == 1)
		{
			StatusError error = lastError;
			resetSession();
			lastError = error;
		}
		usageCounter.tryUnlock(-1);
	}

	// Same as release() but must be called only when unloading stuff
	private void disconnect()
	{
		// Very same as release but does not preserve last error
		// Ensure that we are not held by someone else and do
		// don't do anything harmful
		if (usageCounter.getHoldCount() == 1)
		{
			resetSession();
			try {
				card.disconnect(false); 
			} catch (Exception ex) {}
			closed = true;
		}
		usageCounter.tryUnlock(-1);
	}

	// Transmits the command, reports SW code or below
	protected byte[] transmit(byte[] commandData, int code)
	{
		this.commandData = commandData;
		commandCode = (byte)code;
		synchronized (this)
		{
			// Ensure the worker does its job
			synchronized(worker)
			{
				// Wake the worker up
				worker.notify(); 
			}
			// Now wait for a callback
			try { wait(); }
			catch (Exception ex)
			{
				lastError = new StatusError(18, 
						new CardException(Consts.GetMsgError(18)));
				return null;
			}
		}
		lastActivity = System.currentTimeMillis();
		if (statusWord != 36864)
		{
			lastError = new StatusError(18, 
					new CardException(Consts.GetMsgError(18)));
			return null;
		}
		lastError = null;
		return responseData;
	}

	protected final byte[] transmit(byte[] commandData)
	{
		return transmit(commandData, -1);
	}

	byte[] readId()
	{
		byte[] bb = { (byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00 };
		if (!connect())
			return null;
		try { return transmit(bb, 0); }
		finally {
			release();
		}
	}

	boolean isAlive()
	{
		byte[] bb = { (byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00 };
		try { 
			return transmit(bb, -1) != null;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	byte[] toPaddedBytes(String str, int length, int c)
	{
		byte[] ret = new byte[length];
		byte[] raw = str.getBytes();
		int copyCount = raw.length;
		if (copyCount > length)
			copyCount = length;
		System.arraycopy(raw, 0, ret, 0, copyCount);
		while (copyCount < length)
			ret[copyCount++] = (byte)c;
		return ret;
	}

	private void ping()
	{
		transmit(new byte[]{ (byte)0x80, (byte)0xCA, (byte)0x9F, 0x7F, 0x00 }, -1);
	}

	abstract void login(String password);

	abstract boolean verifyPin(String pin);

	abstract boolean isInitialized();

	abstract boolean changePassword(String old, String newPassword);

	abstract int getKeyCount();

	abstract int getCertCount();

	abstract byte[] readFile(int file);

	abstract byte[] encrypt(byte[] data, int keyId, byte additional);

	abstract byte[] agreeKey(DSTU4145PublicKey publicKey, int keyId, int format, byte[] additional);

	abstract Ecc4145 getKeyPair(int keyId);

	abstract Object[] signHash(Ecc4145 keyPair, byte[] data);

	abstract void saveKey(String alias, Key key, Certificate[] certChain);

	abstract void deleteKey(String alias);

	abstract void saveCertificate(String alias, Certificate cert, boolean asKey);

	abstract void saveCertificateChain(String alias, Certificate[] certChain);

	abstract void reset();

	protected abstract boolean initialize();

	public ArrayList<String> listAliases()
	{
		ArrayList<String> ret = new ArrayList<String>();
		if(!connect())
			return null;
		try
		{
			for(int i = 0; i < entries.size(); i++)
			{
				KeyEntry entry = entries.get(i);
				if (entry != null && entry.isUsable())
					ret.add(entry.alias);
			}
			return ret;
		}
		finally {
			release();
		}
	}

	protected KeyEntry findEntry(String alias)
	{
		for (int i = 0; i < entries.size(); i++)
		{
			KeyEntry entry = entries.get(i);
			if (entry == null)
				continue;
			if (entry.alias != null && entry.alias.equalsIgnoreCase(alias))
				return entry;
		}
		return null;
	}

	public Key getKey(String alias)
	{
		if(!connect())
			return null;
		try
		{
			KeyEntry entry = findEntry(alias);
			if (entry == null)
				return null;
			return entry.key;
		}
		finally {
			release();
		}
	}

	public Certificate getCertificate(String alias)
	{
		if (!connect())
			return null;
		try
		{
			KeyEntry entry = findEntry(alias);
			if (entry == null)
				return null;
			return entry.certificate;
		}
		finally {
			release();
		}
	}

	public Certificate[] getCertificateChain(String alias)
	{
		if (!connect())
			return null;
		try
		{
			KeyEntry entry = findEntry(alias);
			if (entry == null)
				return null;
			int add = 0;
			if (entry.certificateChain != null)
				add = entry.certificateChain.size();
			Certificate[] ret = new Certificate[add + 1];
			ret[0] = entry.certificate;
			int i;
			for(i = 0; i < add; i++)
				ret[i + 1] = entry.certificateChain.get(i);
			return ret;
		}
		finally {
			release();
		}
	}

	public String findAlias(Certificate cert)
	{
		if(!connect())
			return null;
		try
		{
			for(int i = 0; i < entries.size(); i++)
			{
				KeyEntry entry = entries.get(i);
				if (entry == null || entry.certificate == null) // Holes in list
					continue;
				if (entry.certificate.equals(cert))
					return entry.alias;
			}
		}
		finally {
			release();
		}
		return null;
	}

	byte[] readData()
	{
		if(!connect())
			return null;
		try
		{
			return transmit(new byte[]{ 0x00, (byte)0x84, 0x00, 0x00, 0x08 }); 
		}
		finally {
			release();
		}
	}

	boolean writeFile(byte[] data, byte function)
	{
		byte[] pass = { 0x00, (byte)0x82, 0x00, 0x00, 0x08 };
		pass[3] = function;
		byte[] command = new byte[pass.length + data.length];
		System.arraycopy(pass, 0, command, 0, pass.length);
		System.arraycopy(data, 0, command, pass.length, data.length);
		if(!connect())
			return false;
		try
		{
			transmit(command);
			return statusWord == 36864;
		}
		finally {
			release();
		}
	}

	boolean checkFlag(byte function)
	{
		byte[] pass = { (byte)0x80, (byte)0xCB, 0x00, 0x00, 0x08 };
		pass[3] = function;
		if(!connect())
			return false;
		try
		{
			byte[] ret = transmit(pass);
			if(statusWord != 36864)
				return false;
			return ret.length > 7 && ret[7] != 0;
		}
		finally {
			release();
		}
	}

	boolean hasFeature()
	{
		byte[] paddedPass = { (byte)0x80, (byte)0xCB, 0x00, 0x06, 0x08 };
		if(!connect())
			return false;
		try
		{
			byte[] ret = transmit(paddedPass);
			if(statusWord != 36864)
				return false;
			return ret.length > 0 && (ret[0] & 15) != 0;
		}
		finally {
			release();
		}
	}
}
