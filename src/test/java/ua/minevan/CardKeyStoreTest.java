/*
 * Uses the provider's card key store and hardware key generator as a caller would, on readers that
 * SimCardProvider simulates. The simulator is registered and made the default TerminalFactory type
 * before AvtorJcaProv is added and the store is opened once. Commands then go to the store as the
 * password of load, and failures come back as ProviderException messages matched against
 * Consts.GetMsgError. Each test that puts a card in reader 1 takes it out again in finally.
 */
package ua.minevan;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.security.*;
import java.security.cert.Certificate;
import java.util.Collections;

import javax.smartcardio.CommandAPDU;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import simcard.DstuCard;
import simcard.EcscCard;
import simcard.SimCardProvider;
import ua.minevan.examples.ProviderExample;

/** The "AvtorStore" key store and "DSTU4145_HW" keys as a caller uses them, on the simulated readers. */
public class CardKeyStoreTest {
	/**
	 * READER0 is a command prefix that names reader 0 after -r and takes the quoted PIN after -p.
	 */
	static final String P = "AvtorJcaProv", PIN = "1234", READER0 = "sp -r \"Simulated Reader 0\" -p ";
	static final byte[] DATA = "signed on the card".getBytes();
	static KeyStore store;

	@BeforeClass
	public static void simulatedReaders() throws Exception {
		Security.addProvider(new SimCardProvider());
		System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", SimCardProvider.TYPE);
		Security.addProvider(new AvtorJcaProv());
		store = KeyStore.getInstance("AvtorStore", P);
		store.load(null, null);
	}

	static void command(String line) throws Exception {
		// A command line travels as the password of load, with a null stream.
		store.load(null, line.toCharArray());
	}

	static void assertError(int code, String line) throws Exception {
		// fail throws an AssertionError, which the catch below lets through, so a command that
		// succeeds fails the test.
		try {
			command(line);
			fail(line);
		} catch (ProviderException e) {
			assertEquals(Consts.GetMsgError(code), e.getMessage());
		}
	}

	static KeyPair generateOnCard() throws Exception {
		// With no initialize call the generator uses its defaults. With no PIN cached, this is the
		// call that either asks for the PIN or, in silent mode, fails.
		return KeyPairGenerator.getInstance("DSTU4145_HW", P).generateKeyPair();
	}

	@Test
	public void generateStoreListSignVerifyDelete() throws Exception {
		command(READER0 + "\"" + PIN + "\""); // verifies the PIN; the provider keeps it
		KeyPair pair = generateOnCard();
		Certificate cert = ProviderExample.certificate(pair, "CN=Card key, C=UA"); // self-signed on the card
		store.setKeyEntry("card key", pair.getPrivate(), PIN.toCharArray(), new Certificate[] { cert });
		assertEquals(Collections.singletonList("card key"), Collections.list(store.aliases()));
		assertEquals(cert, store.getCertificate("card key"));

		Signature signature = Signature.getInstance("GOST34311withDSTU4145", P);
		signature.initSign((PrivateKey) store.getKey("card key", PIN.toCharArray()));
		signature.update(DATA);
		byte[] signed = signature.sign();
		signature.initVerify(pair.getPublic());
		signature.update(DATA);
		assertTrue(signature.verify(signed));

		store.deleteEntry("card key");
		assertFalse(store.aliases().hasMoreElements());
	}

	/** A card put in again is read afresh: an alias in Cyrillic keeps all its bytes there. */
	@Test
	public void aliasComesBackFromTheCard() throws Exception {
		DstuCard card = new DstuCard(PIN, "12345678");
		String reader = SimCardProvider.readerName(1), alias = "ключ картки";
		SimCardProvider.insert(1, card);
		try {
			command("sp -r \"" + reader + "\" -p \"" + PIN + "\"");
			KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSTU4145_HW", P);
			// The spec names the reader, so the key is made on this card and not on reader 0's.
			kpg.initialize(new DSTU4145_HWAlgorithmParameterSpec(reader, 191));
			KeyPair pair = kpg.generateKeyPair();
			Certificate cert = ProviderExample.certificate(pair, "CN=Card key, C=UA");
			store.setKeyEntry(alias, pair.getPrivate(), PIN.toCharArray(), new Certificate[] { cert });
			// The same card object goes back in. remove drops the old connection, so the next
			// connect powers the card up and the alias is read from the card again.
			SimCardProvider.remove(1);
			SimCardProvider.insert(1, card);
			assertEquals(cert, store.getCertificate(alias));
		} finally {
			SimCardProvider.remove(1);
		}
	}

	@Test
	public void wrongPinTellsTriesLeftUntilBlocked() throws Exception {
		SimCardProvider.insert(1, new DstuCard(PIN, "12345678"));
		String wrong = "sp -r \"" + SimCardProvider.readerName(1) + "\" -p \"9999\"";
		try {
			// After each wrong PIN the error tells the tries left, 2 then 1. The third gives 25,
			// and from then on even the right PIN gives 25.
			assertError(Consts.encodePinAttempts(2), wrong);
			assertError(Consts.encodePinAttempts(1), wrong);
			assertError(25, wrong);
			assertError(25, wrong.replace("9999", PIN));
		} finally {
			SimCardProvider.remove(1);
		}
	}

	@Test
	public void silentModeWithoutCachedPinGivesErrorNotDialog() throws Exception {
		command(READER0 + "\"\""); // an empty PIN forgets the cached one
		// sm turns silent mode on, and nm in finally turns it off again, so later tests can show
		// the PIN dialog.
		command("sm");
		try {
			generateOnCard();
			fail();
		} catch (ProviderException e) {
			assertEquals(Consts.GetMsgError(48), e.getMessage());
		} finally {
			command("nm");
		}
	}

	@Test
	public void otherCardFamilyStopsAtGenuinenessCheck() throws Exception {
		SimCardProvider.insert(1, new EcscCard());
		try {
			assertError(30, "sp -r \"" + SimCardProvider.readerName(1) + "\" -p \"" + PIN + "\"");
		} finally {
			SimCardProvider.remove(1);
		}
	}

	/** A card of no known family is let go: each scan of its reader connects it afresh (opening a token, choosing a reader for a key). */
	@Test
	public void unknownCardIsDisconnected() throws Exception {
		// A one-element array lets the anonymous card count power-ups; the reader powers a card up
		// only when it has no valid connection for it.
		int[] powerUps = new int[1];
		SimCardProvider.insert(1, new SimCardProvider.SimCard() {
			protected void powerUp() {
				powerUps[0]++;
			}

			protected byte[] atr() {
				return makeAtr(0x11, new byte[8]);
			}

			protected byte[] process(CommandAPDU apdu) {
				// Every command is answered with status 6D00, instruction not supported, and no
				// data.
				return sw(0x6D00, new byte[0]);
			}
		});
		try {
			assertNull(CardToken.openByName(SimCardProvider.readerName(1)));
			assertNull(CardToken.openByName(SimCardProvider.readerName(1)));
			// Two scans give two power-ups: each scan disconnects the card it cannot use, so the
			// next scan connects afresh.
			assertEquals(2, powerUps[0]);
			for (int i = 0; i < 2; i++)
				KeyPairGenerator.getInstance("DSTU4145_HW", P).initialize(new DSTU4145_HWAlgorithmParameterSpec(191));
			// Choosing a reader for the key scans again, one power-up per initialize: 2 + 2 = 4.
			assertEquals(4, powerUps[0]);
		} finally {
			SimCardProvider.remove(1);
		}
	}

	@Test
	public void pinDialogAsksWhenNoPinIsCached() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		command(READER0 + "\"\"");
		Thread user = new Thread(() -> {
			// Looks for a showing PinDialog every 100 ms, up to 200 times or about 20 seconds,
			// while generateOnCard waits on the dialog.
			for (int i = 0; i < 200; i++) {
				for (Window w : Window.getWindows())
					if (w instanceof PinDialog && w.isShowing()) {
						PinDialog dialog = (PinDialog) w;
						// The PIN is typed and OK clicked on the Swing event thread.
						SwingUtilities.invokeLater(() -> {
							dialog.editPin.setText(PIN);
							dialog.jButtonOk.doClick();
						});
						return;
					}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		user.start();
		assertNotNull(generateOnCard().getPrivate());
		user.join();
	}
}
