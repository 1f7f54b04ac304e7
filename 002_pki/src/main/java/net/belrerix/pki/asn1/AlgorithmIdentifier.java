package net.belrerix.pki.asn1;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.Util;

/**
 * AlgorithmIdentifier ASN1类\n
 * algorithmIdentifier ::=  SEQUENCE {\n
 * algorithm ALGOR_IDENTIFIEROID(NID_sha1),\n
 * parameters ANY DEFINED BY algorithm OPTIONAL }
 * 
 * 
 * @deprecated 该类已不推荐使用
 */
@Deprecated
public class AlgorithmIdentifier {
	private String algorithm;

	private byte[] parameters = null;

	/**
	 * The native init fills the fields from a native handle. This class neither stores nor frees
	 * that handle.
	 */
	private native void init(long hAlgorithmIdentifierHandle);

	private native void init(byte[] input, int offset, int len);

	private static native byte[] encode(byte[] algorithm);

	private static native byte[] encode(byte[] algorithm, byte[] parameters);

	static {
		Util.loadJNI();
	}

	/**
	 * 构造函数
	 * 
	 * @param algorithm
	 *            算法OID
	 * @param parameters
	 *            算法参数
	 */
	public AlgorithmIdentifier(String algorithm, byte[] parameters) {
		this.algorithm = algorithm;
		this.parameters = parameters;
	}

	/**
	 * 构造函数
	 * 
	 * @param algorithm
	 *            算法OID
	 */
	public AlgorithmIdentifier(String algorithm) {
		this.algorithm = algorithm;
		this.parameters = null;
	}

	/**
	 * Only the native init sets the fields here. The handle stays owned by the caller.
	 */
	AlgorithmIdentifier(long hAlgorithmIdentifierHandle) throws PkiException {
		init(hAlgorithmIdentifierHandle);
	}

	/**
	 * 构造函数，用编码数据生成对象
	 * 
	 * @param input
	 *            编码数据
	 * @throws PkiException
	 */
	public AlgorithmIdentifier(byte[] input) throws PkiException {
		// A null input throws NullPointerException before the native call.
		init(input, 0, input.length);
	}

	/**
	 * 构造函数，用编码数据生成对象
	 * 
	 * @param input
	 *            输入的数据
	 * @param offset
	 *            输入数据从该位置截取
	 * @param len
	 *            取多长的数据
	 * @throws PkiException
	 */
	public AlgorithmIdentifier(byte[] input, int offset, int len) throws PkiException {
		init(input, offset, len);
	}

	/**
	 * 获得算法OID
	 * 
	 * @return 算法OID
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * 获得算法参数
	 * 
	 * @return 算法参数
	 */
	public byte[] getParameters() {
		return parameters;
	}

	/**
	 * 是否有算法参数
	 * 
	 * @return true有算法参数，false无算法参数
	 */
	public boolean hasParameters() {
		// A missing parameters field (null) is not the same as an encoded ASN.1 NULL. See
		// hasNullParameters.
		return parameters != null;
	}

	/**
	 * 是否有NULL算法参数
	 * 
	 * @return true有NULL算法参数，false无NULL算法参数
	 */
	public boolean hasNullParameters() {
		// DER 编码的 NULL: 05 00
		if (parameters == null) {
			return false;
		}
		else if (parameters.length != 2) {
			return false;
		}

		if (parameters[0] == 0x05 && parameters[1] == 0x00) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 编码生成DER数据
	 * 
	 * @return 编码数据
	 * @throws PkiException
	 */
	public byte[] encode() throws PkiException {
		// Any failure becomes a PkiException, including a null algorithm or an encoding error. The
		// original exception is not attached.
		try {
			byte[] ret = null;
			byte[] bytes = algorithm.getBytes("ASCII");
			// Null parameters select the one-argument encoder, so the field is left out rather
			// than written as NULL.
			if (parameters == null) {
				ret = AlgorithmIdentifier.encode(bytes);
			}
			else {
				ret = AlgorithmIdentifier.encode(bytes, parameters);
			}
			return ret;
		}
		catch (Exception e) {
			throw new PkiException("encode AlgorithmIdentifier fail");
		}
	}
}
