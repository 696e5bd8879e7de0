/*
 * Stand-in for PC/SC card readers with cards in them (the host's javax.smartcardio terminals), so
 * that the provider's smart-card key store runs where no reader exists. It is a
 * java.security.Provider offering the TerminalFactory type "SimulatedCard"; a run or test selects
 * it before TerminalFactory is first used: the provider installed (Security.addProvider, or the
 * security property security.provider.13=simcard.SimCardProvider that
 * stubs/smartcard/simcard.security holds) and javax.smartcardio.TerminalFactory.DefaultType set
 * to SimulatedCard (JDK 17 reads it as a system property: -D on the command line).
 * Reader 0 holds a card of the CardKeyStore family (DstuCard), reader 1 starts empty; tests put
 * other cards in with insert() and take them out with remove().
 */
package simcard;

import java.nio.ByteBuffer;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public final class SimCardProvider extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String TYPE = "SimulatedCard";

	/** A simulated card: its answer to reset and its answers to command APDUs. */
	public abstract static class SimCard {
		/** Called when a reader powers the card up: session state (PIN verified, selection) is lost. */
		protected abstract void powerUp();

		protected abstract byte[] atr();

		/** Answers one command APDU with response data followed by SW1 SW2. */
		protected abstract byte[] process(CommandAPDU apdu);

		protected static byte[] sw(int sw, byte[] data) {
			byte[] r = new byte[data.length + 2];
			System.arraycopy(data, 0, r, 0, data.length);
			r[data.length] = (byte) (sw >> 8);
			r[data.length + 1] = (byte) sw;
			return r;
		}

		/** ATR 3B D8 TA1 00 81 11 FE, eight historical bytes and the check byte TCK. */
		protected static byte[] makeAtr(int ta1, byte[] historical) {
			byte[] atr = new byte[16];
			byte[] head = { 0x3B, (byte) 0xD8, (byte) ta1, 0x00, (byte) 0x81, 0x11, (byte) 0xFE };
			System.arraycopy(head, 0, atr, 0, 7);
			System.arraycopy(historical, 0, atr, 7, 8);
			for (int i = 1; i < 15; i++)
				atr[15] ^= atr[i];
			return atr;
		}
	}

	static final Reader[] READERS = { new Reader("Simulated Reader 0", new DstuCard("1234", "12345678")),
			new Reader("Simulated Reader 1", null) };

	public SimCardProvider() {
		super("SimCard", "1.0", "Simulated smart-card readers (javax.smartcardio stand-in)");
		put("TerminalFactory." + TYPE, Factory.class.getName());
	}

	public static void insert(int reader, SimCard card) {
		READERS[reader].card = card;
	}

	/** Takes the card out: connections made before stay dead, even when it is put in again. */
	public static void remove(int reader) {
		READERS[reader].card = null;
		READERS[reader].connection = null;
	}

	public static String readerName(int reader) {
		return READERS[reader].name;
	}

	public static final class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					List<CardTerminal> l = new ArrayList<CardTerminal>();
					for (Reader r : READERS)
						if (state == State.ALL || state == State.CARD_PRESENT && r.isCardPresent()
								|| state == State.CARD_ABSENT && !r.isCardPresent())
							l.add(r);
					return l;
				}

				@Override
				public boolean waitForChange(long timeout) throws CardException {
					throw new CardException("not supported by the simulated readers");
				}
			};
		}
	}

	static final class Reader extends CardTerminal {
		final String name;
		volatile SimCard card;
		private Connection connection;

		Reader(String name, SimCard card) {
			this.name = name;
			this.card = card;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public synchronized Card connect(String protocol) throws CardException {
			SimCard c = card;
			if (c == null)
				throw new CardNotPresentException("No card in " + name);
			if (!"T=1".equals(protocol) && !"*".equals(protocol))
				throw new CardException("Protocol " + protocol + " not supported");
			if (connection == null || !connection.valid || connection.simCard != c) {
				c.powerUp();
				connection = new Connection(this, c);
			}
			return connection;
		}

		@Override
		public boolean isCardPresent() {
			return card != null;
		}

		@Override
		public boolean waitForCardPresent(long timeout) {
			return isCardPresent();
		}

		@Override
		public boolean waitForCardAbsent(long timeout) {
			return !isCardPresent();
		}
	}

	static final class Connection extends Card {
		final Reader reader;
		final SimCard simCard;
		volatile boolean valid = true;
		private Thread exclusive;
		private final CardChannel channel = new CardChannel() {
			@Override
			public Card getCard() {
				return Connection.this;
			}

			@Override
			public int getChannelNumber() {
				return 0;
			}

			@Override
			public ResponseAPDU transmit(CommandAPDU command) throws CardException {
				check();
				synchronized (simCard) {
					return new ResponseAPDU(simCard.process(command));
				}
			}

			@Override
			public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
				byte[] c = new byte[command.remaining()];
				command.get(c);
				byte[] r = transmit(new CommandAPDU(c)).getBytes();
				response.put(r);
				return r.length;
			}

			@Override
			public void close() throws CardException {
				throw new IllegalStateException("The basic channel cannot be closed");
			}
		};

		Connection(Reader reader, SimCard simCard) {
			this.reader = reader;
			this.simCard = simCard;
		}

		private void check() throws CardException {
			if (!valid)
				throw new IllegalStateException("Card has been disconnected");
			if (reader.card != simCard || reader.connection != this)
				throw new CardException("Card removed from " + reader.name);
		}

		@Override
		public ATR getATR() {
			return new ATR(simCard.atr());
		}

		@Override
		public String getProtocol() {
			return "T=1";
		}

		@Override
		public CardChannel getBasicChannel() {
			return channel;
		}

		@Override
		public CardChannel openLogicalChannel() throws CardException {
			throw new CardException("Logical channels are not supported");
		}

		@Override
		public synchronized void beginExclusive() throws CardException {
			check();
			if (exclusive != null && exclusive != Thread.currentThread())
				throw new CardException("Exclusive access is held by " + exclusive.getName());
			exclusive = Thread.currentThread();
		}

		@Override
		public synchronized void endExclusive() throws CardException {
			if (exclusive != Thread.currentThread())
				throw new IllegalStateException("Exclusive access not held by this thread");
			exclusive = null;
		}

		@Override
		public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
			throw new CardException("Control commands are not supported");
		}

		@Override
		public void disconnect(boolean reset) throws CardException {
			valid = false;
			if (reset)
				simCard.powerUp();
		}
	}
}
