/*
 * Decodes a DER RecipientInfos set natively into per-recipient handles, wraps each handle in a
 * KeyTransRecipientInfo and then frees the handles. The resulting Java objects and the input bytes
 * are kept.
 */
package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * ASN.1类<br>
 * <br>
 * RecipientInfos ::= SET SIZE (1..MAX) OF RecipientInfo
 * 
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class RecipientInfos {

	private KeyTransRecipientInfo[] ktris;

	private byte[] data;

	static {
		Util.loadJNI();
	}

	private static native long[] getKeyTransRecipientInfo(byte[] recipientInfosData);

	/**
	 * 构造函数，用编码数据生成对象
	 * 
	 * @param recipientInfosData
	 *            编码数据
	 */
	@Deprecated
	public RecipientInfos(byte[] recipientInfosData) throws PkiException {
		init(recipientInfosData);
	}

	private void init(byte[] recipientInfosData) throws PkiException {
		long[] phKeyTransRecipientInfoHandles = RecipientInfos.getKeyTransRecipientInfo(recipientInfosData);
		if (phKeyTransRecipientInfoHandles == null) {
			throw new PkiException("getKeyTransRecipientInfo fail");
		}

		try {
			this.ktris = new KeyTransRecipientInfo[phKeyTransRecipientInfoHandles.length];
			for (int i = 0; i < phKeyTransRecipientInfoHandles.length; i++) {
				this.ktris[i] = new KeyTransRecipientInfo(phKeyTransRecipientInfoHandles[i]);
			}

			// data is assigned only after every recipient has been wrapped, so a failed wrap
			// leaves it unset.
			this.data = recipientInfosData;
		}
		finally {
			// Every native handle is freed here, even if a constructor threw partway through, so
			// none outlive this method.
			for (int i = 0; i < phKeyTransRecipientInfoHandles.length; i++) {
				KeyTransRecipientInfo.freeHandle(phKeyTransRecipientInfoHandles[i]);
			}
		}
	}

	/**
	 * 获得密钥传输类型接收者信息
	 * 
	 * @return 密钥传输类型接收者信息列表
	 * @deprecated 此函数已不推荐使用
	 */
	@Deprecated
	public KeyTransRecipientInfo[] getKeyTransRecipientInfo() throws PkiException {
		// Returns the stored array itself, so changes the caller makes to it are visible to later
		// calls.
		return this.ktris;
	}
}
