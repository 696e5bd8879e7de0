/*
 * Holds the curve, Uz table and reader name for a DSTU 4145 smart-card operation and checks them
 * against the card in the named reader. Constructors take either a curve id or encoded parameters.
 * When a reader name is set, readCard opens the matching card and reads its key-pair curve, its
 * 64-byte file 0 and its key count. It fills fields that are still unset from the card and reports
 * a mismatch as a StatusError, which the constructors and SetReaderName turn into a
 * ProviderException.
 */
package ua.minevan;

import java.security.InvalidAlgorithmParameterException;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;

import ua.jalnedex.author.cryptolib.Ecc4145;

public class DSTU4145_HWAlgorithmParameterSpec implements
		java.security.spec.AlgorithmParameterSpec {
	/**
	 * An empty name means no reader, and readCard then returns null without touching any card.
	 */
	String readerName = "";
	private Ecc4145 ecc;
	private byte[] uzValue = null;
	private int curveId = 0;

	public DSTU4145_HWAlgorithmParameterSpec(String readerName, int curveId)
			throws InvalidAlgorithmParameterException {
		if (readerName != null)
			this.readerName = readerName;
		else
			this.readerName = "";

		// Zero marks an unset curve id, so getCurve and the curve-id check in readCard skip it.
		if (curveId == 0)
			throw new java.security.InvalidAlgorithmParameterException(
					Consts.GetMsgError(6));

		this.curveId = curveId;
		StatusError err = readCard();
		if (err != null)
			throw new java.security.ProviderException(Consts
					.GetMsgError(err.code), err.cause);
	}

	public DSTU4145_HWAlgorithmParameterSpec(int curveId)
			throws InvalidAlgorithmParameterException {
		if (curveId == 0)
			throw new java.security.InvalidAlgorithmParameterException(
					Consts.GetMsgError(6));
		else
			this.curveId = curveId;
	}

	public DSTU4145_HWAlgorithmParameterSpec(String readerName, byte[] params)
			throws InvalidAlgorithmParameterException {
		if (readerName != null)
			this.readerName = readerName;
		else
			this.readerName = "";

		// With null params, ecc and uzValue stay null and no card is read, so getCurve returns
		// null because curveId is zero here.
		if (params == null) {
			return; // parameters may be set later
		}

		Object[] ob = RandomSource.decodeParams(params);
		ecc = (Ecc4145) ob[0];
		uzValue = (byte[]) ob[1];

		StatusError err = readCard();
		if (err != null)
			throw new java.security.ProviderException(Consts
					.GetMsgError(err.code), err.cause);
	}

	/**
	 * Returns reader name
	 * 
	 * @return readerName
	 */
	public String GetReaderName() {
		return readerName;

	}

	/**
	 * Sets new readerName
	 * 
	 * @param name
	 *            reader name
	 */
	public void SetReaderName(String name) {
		// The old name is restored when readCard reports an error, so the spec keeps its previous
		// reader name.
		String orn = this.readerName;
		this.readerName = name;
		StatusError err = readCard();
		if (err != null) {
			this.readerName = orn;
			throw new java.security.ProviderException(Consts
					.GetMsgError(err.code), err.cause);
		}
	}

	Ecc4145 getCurve() throws InvalidAlgorithmParameterException {
		if (ecc == null) {
			// The standard curve and base point are built only on the first call and cached in
			// ecc, so later calls return the same object.
			if (curveId != 0) {
				ecc = new Ecc4145(SeededPrng.getInstance());
				if (!ecc.SetStdCurve(curveId, false))
					throw new java.security.InvalidAlgorithmParameterException(
							Consts.GetMsgError(10));

				if (!ecc.SetStdBasePoint())
					throw new java.security.InvalidAlgorithmParameterException(
							Consts.GetMsgError(10));

				return ecc;
			} else
				return null;
		} else
			return ecc;
	}

	byte[] getUzValue() {
		return uzValue;
	}

	StatusError readCard() {
		byte[] uzdata = new byte[64];
		CardTerminals terminals = null;
		int cid;
		Ecc4145 curr_ecc;

		if ("".equals(readerName))
			return null;

		terminals = CardToken.getTerminals();
		if (terminals == null) {			
			return new StatusError(3,	
					new javax.smartcardio.CardException(Consts.GetMsgError(3)));
		}
		CardToken card = null;
		String sc = "";
		// find target reader
		try {
			List <CardTerminal> tl = terminals.list();
			for (int k = 0; k < tl.size(); k++) {
				CardTerminal t = tl.get(k);
				if (!t.isCardPresent())
					continue;
				sc = t.getName();
				// The match ignores case, and the first terminal with a card present and a
				// matching name wins; a matching reader without a card ends as status 2.
				if (readerName.compareToIgnoreCase(sc) != 0)
					continue;
				// open card at the reader
				card = CardToken.openByName(sc);
				break;
			}
			// not found
			if (card == null) {
				return new StatusError(2, 
						new javax.smartcardio.CardNotPresentException(Consts.GetMsgError(2)));
			}
			if (card.lastError != null) {
				return card.lastError;
			}
			try {
				// SmartCardKeyStore cards are not checked
				if (card instanceof SmartCardKeyStore) {
					return null;
				}
				curr_ecc = card.getKeyPair(0);
				if (card.lastError != null) {
					return card.lastError;
				}
				// read uz ( file 0 )
				System.arraycopy(card.readFile(0), 0, uzdata, 0, 64);
				if (card.lastError != null) {
					return card.lastError;
				}
				// get curve id
				cid = card.getKeyCount();
				if (card.lastError != null) {
					return card.lastError;
				}
			} finally {
				card.release();
			}
		} catch (Exception e) {
			return new StatusError(18, 
				new javax.smartcardio.CardException(Consts.GetMsgError(18)));
		}
		// With curveId zero, any value from getKeyCount is accepted.
		if (curveId != 0 && curveId != cid) {
			return new StatusError(
					10,
							new java.security.InvalidAlgorithmParameterException(
							Consts.GetMsgError(10)));
		}
		// compare with user parameters
		// compare curves
		if (ecc != null) {
			// Ecc4145 has no equals of its own, so the curves are compared by their encoding.
			boolean sameCurve;
			try {
				// Both sides are encoded with a null Uz, so only the curve part is compared.
				sameCurve = java.util.Arrays.equals(RandomSource.encodeParams(ecc, null),
						RandomSource.encodeParams(curr_ecc, null));
			} catch (java.io.IOException e) {
				sameCurve = false;
			}
			if (!sameCurve) {
				return new StatusError(
						10,
								new java.security.InvalidAlgorithmParameterException(
								Consts.GetMsgError(10)));
			}

		} else {
			ecc = curr_ecc;
		}
		// compare sBoxes
		if (uzValue != null) {
			if (!java.util.Arrays.equals(uzValue, uzdata)) {
				return new StatusError(
						10,
								new java.security.InvalidAlgorithmParameterException(
								Consts.GetMsgError(10)));
			}
		} else {
			// A copy of the bytes read from the card is stored as the Uz table when the caller
			// gave none.
			uzValue = new byte[uzdata.length];
			System.arraycopy(uzdata, 0, uzValue, 0, uzValue.length);
		}
		return null;
	}
}
