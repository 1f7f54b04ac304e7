/*
 * Collects the fields of a time-stamp token's content and passes them unchanged to the `TSTInfo`
 * constructor in `build()`. `setTimeStampReq` copies the message imprint and nonce from a request.
 * If the request names a policy, it checks that policy against an accepted list and pins it, so a
 * later `setPolicy` must use the same string. Nothing here checks for unset fields; they reach
 * `TSTInfo` as null.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;

/**
	时间戳内容(TSTInfo)的生成器
*/
public class TSTInfoBuilder {
	/**
	 * There is no setter, so every built `TSTInfo` gets version 1.
	 */
	private int version = 1; //默认为1
	private String policy;
	private MessageImprint hashValue;
	private byte[] serialNumber;
	private GeneralizedTime time;
	private Accuracy accuracy;
	private boolean ordering = false; //默认为false
	private byte[] nonce = null;
	private GeneralName tsaName = null;
	private Extensions exts = null;
	/**
	 * Non-null only after `setTimeStampReq` with a request policy; while set, it pins `policy`.
	 */
	private String reqPolicy = null;

	public void setPolicy(String policy) throws PkiException {
		if(this.reqPolicy == null)
			this.policy = policy;
		else {
			// Exact string match; for example, a request policy "1.2.3" followed by
			// `setPolicy("1.2.4")` throws.
			if(!this.reqPolicy.equals(policy))
				throw new PkiException("policy and req policy mismatch");
			else
				this.policy = policy;
		}
	}

	public String getPolicy() {
		return this.policy;
	}

	/**
	 * The request policy, if any, overwrites an earlier `setPolicy` value. Without one, the
	 * earlier value stays and the pin is cleared.
	 */
	public void setTimeStampReq(TimeStampReq req,ArrayList<String> acceptablePolicyList) throws PkiException {
		String policy = req.getReqPolicy();
		if (policy != null) {
			boolean match = false;
			// Linear exact-string scan; an empty list rejects every request that carries a policy.
			for (int i = 0; i < acceptablePolicyList.size(); ++i) {
				String acceptablePolicy = acceptablePolicyList.get(i);
				if (acceptablePolicy.equals(policy)) {
					match = true;
					break;
				}
			}
			if (match == false)
				throw new PkiException("bad policy:" + policy);
			this.policy = policy;
			this.reqPolicy = policy;
		}else {
			this.reqPolicy = null;
		}
		this.hashValue = req.getMessageImprint();
		BigInteger nonceBN = req.getNonce();
		if (nonceBN == null) {
			this.nonce = null;
		} else {
			// `toByteArray` yields minimal big-endian two's complement, so a nonce of 255 becomes
			// the two bytes 0x00, 0xFF.
			this.nonce = nonceBN.toByteArray();
		}
	}

	public void setSerialNumber(byte[] serialNumber) throws PkiException {
		this.serialNumber = serialNumber;
	}

	public void setSerialNumber(BigInteger serialNumber) throws PkiException {
		// Same encoding as the nonce; for example, 128 becomes 0x00, 0x80.
		this.serialNumber = serialNumber.toByteArray();
	}

	/**
	 设置时间
	 */
	public void setTime(Date time) throws PkiException {
		this.time = new GeneralizedTime(time);
	}

	/**
	 设置时间,useMs指定是否使用毫秒
	 */
	public void setTime(Date time, boolean useMs) throws PkiException {
		this.time = new GeneralizedTime(time, useMs);
	}

	public void setTime(GeneralizedTime time) throws PkiException {
		this.time = time;
	}

	public void setAccuracy(Accuracy accuracy) throws PkiException {
		this.accuracy = accuracy;
	}

	public void setOrdering(boolean ordering) throws PkiException {
		this.ordering = ordering;
	}

	public void setTsaName(GeneralName tsaName) throws PkiException {
		this.tsaName = tsaName;
	}

	public void setTsaCert(X509Certificate tsaCert) throws PkiException {
		// Uses the certificate's subject as a directory name, replacing any earlier `tsaName`.
		this.tsaName = GeneralName.NewDirectoryName(tsaCert.getSubject());
	}

	public void setExtensions(Extensions exts) throws PkiException {
		this.exts = exts;
	}

	/**
	 * No completeness check here; any field left unset is passed as null.
	 */
	public TSTInfo build() throws PkiException {
		return new TSTInfo(this.version, this.policy, this.hashValue, this.serialNumber,
			this.time, this.accuracy, this.ordering, this.nonce, this.tsaName, this.exts);
	}
}
