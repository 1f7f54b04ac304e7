/*
 * Runs one side of a two-party exchange through native calls. The side is fixed at construction by
 * isSender. The sender calls SenderPrepare(idb) first, which stores idb and the returned Ra. It
 * then calls senderKeyexchange with the peer's Rb, which hands those stored values back to the
 * native layer. The receiver calls receiveKeyexchange once with the peer's id and Ra. Calls made
 * from the wrong role return null, and the hashAlgo set through SetHashAlgorithm is passed to
 * every native call made after it.
 */
package net.belrerix.pki;

public final class SM9Keyexchange {

	private final static org
			.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SM9Keyexchange.class);

	static {
		Util.loadJNI();
		
    }
	private boolean isSender;
	private SM9UserKey userKeya;
	private SM9UserKey userKeyb;
	private byte[] ra;
	private byte[] Ra;
	private byte[] Rb;
	private byte[] Sa;
	private byte[] Sb;
	private byte[] idb;
	/**
	 * Default hash algorithm code, used unless SetHashAlgorithm is called before the exchange
	 * methods.
	 */
	private int hashAlgo = 28672;

	// JNI Functions
	private native byte[] SenderPrepare(long hSM9UserKey, byte[] idb, int hashAlgo);

	private native byte[] receiveKeyExchange(long hSM9UserKey, int isConfirm,
			byte[] ida, byte[] ra, int keyLen, int hashAlgo);

	private native byte[] senderKeyExchange(long hSM9UserKey, int isConfirm,
			byte[] confirm, byte[] idb, byte[] ra, byte[] Rb, int keyLen, int hashAlgo);

	/**
	 * Only the field for the chosen role is filled, so the other user key field stays null; each
	 * exchange method checks the role before it dereferences its key.
	 */
	public SM9Keyexchange(boolean isSender, SM9UserKey userKey)
			throws PkiException {
		this.isSender = isSender;
		if (this.isSender)
			this.userKeya = userKey;
		else
			this.userKeyb = userKey;
	}

	public byte[] getRb() {
		logger.debug("Enter getRb");
		logger.debug("Leave getRb()");
		return Rb;
	}

	public byte[] getSa() {
		logger.debug("Enter getSa");
		logger.debug("Leave getSa()");
		return Sa;
	}

	public byte[] getSb() {
		logger.debug("Enter getSb");
		logger.debug("Leave getSb()");
		return Sb;
	}

	public void SetHashAlgorithm(int hashAlgo) {
		this.hashAlgo = hashAlgo;
	}

	// sender call this function
	public byte[] SenderPrepare(byte[] idb) {
		logger.debug("Enter SenderPrepare(byte[] idb)");
		if (!this.isSender)
			return null;
		this.idb = idb;
		this.Ra = SenderPrepare(this.userKeya.hSM9UserKey, idb, hashAlgo);
		return this.Ra;
	}

	// receiver call this function
	public byte[] receiveKeyexchange(boolean bConfirm, byte[] ida, byte[] Ra,
			int keyLen) {
		logger.debug("Enter receiveKeyexchange(boolean isConfirm,byte[] ida, byte[] Ra, int keyLen)");
		if (this.isSender)
			return null;
		// The native layer takes the confirm flag as an int, 1 for true and 0 for false.
		int isConfirm = bConfirm ?    1:0;
		return this.receiveKeyExchange(this.userKeyb.hSM9UserKey, isConfirm,
				ida, Ra, keyLen, this.hashAlgo);
	}

	// Sender call this function
	public byte[] senderKeyexchange(byte[] Rb, byte[] sb, int keyLen) {
		logger.debug("Enter receiveKeyexchange(boolean isConfirm,byte[] ida, byte[] Ra, int keyLen)");
		if (!this.isSender)
			return null;
		// Returns null whenever Ra is still null, that is before SenderPrepare has run.
		if (this.Ra == null)
			return null;
		// A non-null sb turns on confirmation and is passed to the native call as the confirm value.
		boolean	isconfirm = sb != null;
		int isConfirm = isconfirm ? 1:0;
		return this.senderKeyExchange(this.userKeya.hSM9UserKey, isConfirm,
				sb, idb, Ra, Rb, keyLen, this.hashAlgo);
	}

	// Sender call this function
	public byte[] senderKeyexchange(byte[] Rb ,int keyLen) {
		logger.debug("Enter receiveKeyexchange(boolean isConfirm,byte[] ida, byte[] Ra, int keyLen)");
		// Passes a null confirm value, so this path always runs with confirmation off.
		return this.senderKeyexchange(Rb, null, keyLen);
	}
}
