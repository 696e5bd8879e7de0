package ua.minevan.examples;

import java.security.*;
import java.util.HexFormat;

import ua.minevan.AvtorJcaProv;

/**
 * The provider's smart-card path: the PIN given to the key store "AvtorStore", a DSTU 4145 key
 * pair generated on the card, a hash signed on the card and the signature checked with the public
 * key. Without a card reader it runs on the simulated one of stubs/smartcard (README).
 */
public class CardExample {
	public static void main(String[] args) throws Exception {
		Security.addProvider(new AvtorJcaProv());
		// The PIN comes from the first argument, else "1234".
		String p = "AvtorJcaProv", pin = args.length > 0 ? args[0] : "1234";
		byte[] text = "Підписано на картці / signed on the card".getBytes("UTF-8");

		KeyStore store = KeyStore.getInstance("AvtorStore", p);
		// "sp": verify the PIN of the card in any reader ("*"); the provider keeps it for later use
		store.load(null, ("sp -r \"*\" -p \"" + pin + "\"").toCharArray());

		// The key is generated on the card after load, using the PIN the provider kept.
		KeyPair pair = KeyPairGenerator.getInstance("DSTU4145_HW", p).generateKeyPair();
		System.out.println("key on the card:        " + pair.getPrivate());
		System.out.println("its public key:         " + HexFormat.of().formatHex(pair.getPublic().getEncoded()));

		Signature sig = Signature.getInstance("GOST34311withDSTU4145", p);
		// Signing goes to the card key generated above.
		sig.initSign(pair.getPrivate());
		sig.update(text);
		byte[] signature = sig.sign();
		System.out.println("signature by the card:  " + HexFormat.of().formatHex(signature));
		sig.initVerify(pair.getPublic());
		sig.update(text);
		System.out.println("verified:               " + sig.verify(signature));
	}
}
