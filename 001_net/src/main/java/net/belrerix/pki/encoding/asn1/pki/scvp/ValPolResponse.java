/*
 * Holds one SCVP validation-policy response as an ASN.1 SEQUENCE checked against the registered
 * "SCVPValPolResponse" type. An instance can be made in three ways: by wrapping an existing
 * Sequence that matches the type, by decoding bytes, or by building the sequence from Java values.
 * Every way stores the result in the single ASN1Data field. The getters then read fields back by
 * name and turn them into Java types. For optional fields that are absent, a getter gives null or
 * a default.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.GeneralizedTime;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceOfType;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

/**
 * RFC5055中定义的ValPolResponse, 该对象由本库或是服务器返回
 * 
 */
public final class ValPolResponse {
	/**
	 * Looked up once when the class loads and shared by all instances. The Sequence constructor
	 * uses it to match, decode uses it to parse, the field constructor uses it to build, and
	 * getASN1Type returns it.
	 */
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPValPolResponse");

	/**
	 * The only instance state, assigned once by whichever constructor runs. Every getter reads
	 * named fields from it, so its field names must be the ones the "SCVPValPolResponse" type
	 * defines.
	 */
	private ASN1Data data;

	public static final String OID = "1.2.840.113549.1.9.16.1.13";

	/** 响应类型值: RESPONSE_TYPES_CACHED_ONLY, 响应中只能用已经存在的(已缓存)响应数据进行填充 */
	public static final int RESPONSE_TYPES_CACHED_ONLY = 0;
	/** 响应类型值: RESPONSE_TYPES_NON_CACHED_ONLY, 响应中只能用非缓存的数据进行填充 */
	public static final int RESPONSE_TYPES_NON_CACHED_ONLY = 1;
	/** 响应类型值: RESPONSE_TYPES_CACHED_AND_NON_CACHED, 响应中可使用缓存或非缓存的数据进行填充 */
	public static final int RESPONSE_TYPES_CACHED_AND_NON_CACHED = 2;

	/**
	 * 从SEQUENCE对象构造ValPolResponse
	 *
	 * @param seq
	 *            内容为RFC5055中SCVPValPolResponse结构的SEQUENCE格式asn1对象
	 * @throws PkiException
	 */
	public ValPolResponse(Sequence seq) throws PkiException {
		// The structure is checked before wrapping so that the getters' casts on required fields
		// can rely on the expected ASN.1 classes being present.
		if (!type.match(seq)) {
			throw new PkiException("bad CVRequest");
		}
		data = new ASN1Data("SCVPValPolResponse", seq);
	}

	/**
	 * 创建ValPolResponse对象.
	 *
	 * @param vpResponseVersion
	 * @param maxCVRequestVersion
	 * @param maxVPRequestVersion
	 * @param serverConfigurationID
	 * @param thisUpdate
	 * @param nextUpdate
	 *            null - 如果本结构没有更新的版本
	 * @param supportedChecks
	 * @param supportedWantBacks
	 * @param validationPolicies
	 * @param validationAlgs
	 * @param authPolicies
	 * @param responseTypes
	 * @param defaultPolicyValues
	 * @param revocationInfoTypes
	 * @param signatureGeneration
	 * @param signatureVerification
	 * @param hashAlgorithms
	 * @param serverPublicKeys
	 *            null - 如果服务器不支持密钥协商
	 * @param clockSkew
	 * @param requestNonce
	 * @throws PkiException
	 */
	public ValPolResponse(int vpResponseVersion, int maxCVRequestVersion, int maxVPRequestVersion, byte[] serverConfigurationID,
			GeneralizedTime thisUpdate, GeneralizedTime nextUpdate, CertChecks supportedChecks, WantBack supportedWantBacks,
			List<String> validationPolicies, List<String> validationAlgs, List<String> authPolicies, int responseTypes,
			ValidationPolicy defaultPolicyValues, BitString revocationInfoTypes, List<AlgorithmIdentifier> signatureGeneration,
			List<AlgorithmIdentifier> signatureVerification, List<String> hashAlgorithms, List<KeyAgreePublicKey> serverPublicKeys,
			int clockSkew, byte[] requestNonce) throws PkiException {
		// Required fields are rejected when null before any encoding starts, so a failure leaves
		// no half-built object. Only hashAlgorithms must also be non-empty; the other lists may be
		// empty.
		if (serverConfigurationID == null) {
			throw new PkiException("serverConfigurationID is NULL");
		}
		if (thisUpdate == null) {
			throw new PkiException("thisUpdate is NULL");
		}
		if (supportedChecks == null) {
			throw new PkiException("supportedChecks is NULL");
		}
		if (supportedWantBacks == null) {
			throw new PkiException("supportedWantBacks is NULL");
		}
		if (validationPolicies == null) {
			throw new PkiException("validationPolicies is NULL");
		}
		if (validationAlgs == null) {
			throw new PkiException("validationAlgs is NULL");
		}
		if (authPolicies == null) {
			throw new PkiException("authPolicies is NULL");
		}
		if (defaultPolicyValues == null) {
			throw new PkiException("defaultPolicyValues is NULL");
		}
		if (revocationInfoTypes == null) {
			throw new PkiException("revocationInfoTypes is NULL");
		}
		if (signatureVerification == null) {
			throw new PkiException("signatureVerification is NULL");
		}
		if (signatureGeneration == null) {
			throw new PkiException("signatureGeneration is NULL");
		}
		if (hashAlgorithms == null) {
			throw new PkiException("hashAlgorithms is NULL");
		}
		if (hashAlgorithms.size() == 0) {
			throw new PkiException("hashAlgorithms is empty");
		}
		// Elements are appended in the field order of the type. The three null-guarded fields
		// (nextUpdate, serverPublicKeys, requestNonce) are optional and are left out entirely when
		// null, which is what makes their getters return null later.
		Sequence seq = new Sequence(type);
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(vpResponseVersion));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(maxCVRequestVersion));
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(maxVPRequestVersion));
		// BigInteger reads the bytes as a big-endian two's-complement number, e.g. {0x01, 0x00}
		// gives 256 and {0xFF} gives -1. A zero-length array makes BigInteger throw
		// NumberFormatException, which is not a PkiException. Only the numeric value is kept, so
		// redundant leading bytes in the input are not preserved.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(serverConfigurationID)));
		seq.add(thisUpdate);
		if (nextUpdate != null) {
			seq.add(nextUpdate);
		}
		seq.add(supportedChecks.getASN1Object());
		seq.add(supportedWantBacks.getASN1Object());
		seq.add(buildOidList(true, validationPolicies));
		seq.add(buildOidList(true, validationAlgs));
		seq.add(buildOidList(true, authPolicies));
		// The int is encoded as given with no range check here; the class constants use the values
		// 0, 1 and 2.
		seq.add(new Enumerated(responseTypes));
		seq.add(defaultPolicyValues.getASN1Object());
		seq.add(revocationInfoTypes);
		seq.add(buildAlgorithmIdentifierList(signatureGeneration));
		seq.add(buildAlgorithmIdentifierList(signatureVerification));
		// Passing false builds a list type with a minimum of one element, which matches the
		// non-empty check made above.
		seq.add(buildOidList(false, hashAlgorithms));
		if (serverPublicKeys != null) {
			seq.add(buildKeyAgreePublicKeyList(serverPublicKeys));
		}
		// clockSkew is always written by this constructor, so the default of 10 in getClockSkew
		// only applies to responses decoded or wrapped from elsewhere.
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(clockSkew));
		if (requestNonce != null) {
			seq.add(new OctetString(requestNonce));
		}
		data = new ASN1Data("SCVPValPolResponse", seq);
	}

	/**
	 * 创建ValPolResponse对象.
	 *
	 * @param vpResponseVersion
	 * @param maxCVRequestVersion
	 * @param maxVPRequestVersion
	 * @param serverConfigurationID
	 * @param thisUpdate
	 * @param nextUpdate
	 *            null - 如果本结构没有更新的版本
	 * @param supportedChecks
	 * @param supportedWantBacks
	 * @param validationPolicies
	 * @param validationAlgs
	 * @param authPolicies
	 * @param responseTypes
	 * @param defaultPolicyValues
	 * @param revocationInfoTypes
	 * @param signatureGeneration
	 * @param signatureVerification
	 * @param hashAlgorithms
	 * @param serverPublicKeys
	 *            null - 如果服务器不支持密钥协商
	 * @param clockSkew
	 * @param requestNonce
	 * @throws PkiException
	 */
	public ValPolResponse(int vpResponseVersion, int maxCVRequestVersion, int maxVPRequestVersion, byte[] serverConfigurationID,
			Date thisUpdate, Date nextUpdate, CertChecks supportedChecks, WantBack supportedWantBacks, List<String> validationPolicies,
			List<String> validationAlgs, List<String> authPolicies, int responseTypes, ValidationPolicy defaultPolicyValues,
			BitString revocationInfoTypes, List<AlgorithmIdentifier> signatureGeneration, List<AlgorithmIdentifier> signatureVerification,
			List<String> hashAlgorithms, List<KeyAgreePublicKey> serverPublicKeys, int clockSkew, byte[] requestNonce) throws PkiException {
		// Dates are converted to GeneralizedTime and nulls are passed through unchanged. This way
		// a null thisUpdate still fails with the main constructor's message, and a null nextUpdate
		// is still omitted.
		this(vpResponseVersion, maxCVRequestVersion, maxVPRequestVersion, serverConfigurationID,
				thisUpdate == null ? null : new GeneralizedTime(thisUpdate), nextUpdate == null ? null : new GeneralizedTime(nextUpdate),
				supportedChecks, supportedWantBacks, validationPolicies, validationAlgs, authPolicies, responseTypes, defaultPolicyValues,
				revocationInfoTypes, signatureGeneration, signatureVerification, hashAlgorithms, serverPublicKeys, clockSkew, requestNonce);
	}

	// canEmtype为false时, 列表至少需包含一个OID
	private SequenceOf buildOidList(boolean canEmtype, List<String> oids) throws ASN1Exception {
		// When canEmtype is true the list type has no lower bound, so an empty input list gives an
		// empty SEQUENCE OF. When it is false, the second SequenceOfType argument 1 sets the
		// minimum size. Each string is turned into an ObjectIdentifier in list order.
		SequenceOf seqOf;
		if (canEmtype) {
			seqOf = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance()));
		} else {
			seqOf = new SequenceOf(new SequenceOfType(ObjectIdentifierType.getInstance(), 1));
		}
		for (String oid : oids) {
			seqOf.add(new ObjectIdentifier(oid));
		}
		return seqOf;
	}

	private SequenceOf buildAlgorithmIdentifierList(List<AlgorithmIdentifier> algos) throws PkiException {
		// Each element is the ASN.1 form of one AlgorithmIdentifier, typed against the registered
		// "AlgorithmIdentifier" type. An empty input list gives an empty SEQUENCE OF.
		SequenceOf seqOf = new SequenceOf(new SequenceOfType(ASN1TypeManager.getInstance().get("AlgorithmIdentifier")));
		for (AlgorithmIdentifier algo : algos) {
			seqOf.add(algo.getASN1Object());
		}
		return seqOf;
	}

	private SequenceOf buildKeyAgreePublicKeyList(List<KeyAgreePublicKey> list) throws PkiException {
		// The element type is taken from the registry under the nested field name, so the list is
		// built with exactly the type the outer sequence expects for serverPublicKeys.
		SequenceOfType seqOfType = (SequenceOfType) ASN1TypeManager.getInstance().get("SCVPValPolResponse.serverPublicKeys");
		SequenceOf seqOf = new SequenceOf(seqOfType);
		for (KeyAgreePublicKey key : list) {
			seqOf.add(key.getASN1Object());
		}
		return seqOf;
	}

	private ValPolResponse(byte[] data) throws PkiException {
		// The bytes are parsed directly against the shared type. The cast assumes the decoder
		// returns a Sequence for a SequenceType. This constructor is reached only through the
		// static decode method.
		Sequence seq = (Sequence) ASN1Object.decode(data, type);
		this.data = new ASN1Data("SCVPValPolResponse", seq);
	}

	/**
	 * 从字节数组中解码ValPolResponse
	 *
	 * @param data
	 * @return
	 * @throws PkiException
	 */
	public static ValPolResponse decode(byte[] data) throws PkiException {
		return new ValPolResponse(data);
	}

	/**
	 * 获取vpResponseVersion
	 *
	 * @return
	 * @throws PkiException
	 */
	public int getVpResponseVersion() throws PkiException {
		// Like the other getters for required fields, this looks the field up by name and casts it
		// to the ASN.1 class the type declares. It assumes the field is present, which holds for
		// every construction path.
		ASN1Object obj = this.data.getValue("vpResponseVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	/**
	 * 获取maxCVRequestVersion
	 *
	 * @return
	 * @throws PkiException
	 */
	public int getMaxCVRequestVersion() throws PkiException {
		ASN1Object obj = this.data.getValue("maxCVRequestVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	/**
	 * 获取maxVPRequestVersion
	 *
	 * @return
	 * @throws PkiException
	 */
	public int getMaxVPRequestVersion() throws PkiException {
		ASN1Object obj = this.data.getValue("maxVPRequestVersion");
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	/**
	 * 获取serverConfigurationID
	 *
	 * @return
	 * @throws PkiException
	 */
	public byte[] getServerConfigurationID() throws PkiException {
		ASN1Object obj = this.data.getValue("serverConfigurationID");
		// This returns the content octets of the stored integer, not the array originally passed
		// in. The bytes can therefore differ from the constructor argument while still having the
		// same numeric value.
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getContentEncode();
	}

	/**
	 * 获取thisUpdate
	 *
	 * @return
	 * @throws PkiException
	 */
	public Date getThisUpdate() throws PkiException {
		ASN1Object obj = this.data.getValue("thisUpdate");
		return ((GeneralizedTime) obj).getTime();
	}

	/**
	 * 获取nextUpdate
	 *
	 * @return null-本缺省选项未设置
	 * @throws PkiException
	 */
	public Date getNextUpdate() throws PkiException {
		// nextUpdate is optional; an absent field is reported as null rather than as a default
		// time.
		ASN1Object obj = this.data.getValue("nextUpdate");
		if (obj == null) {
			return null;
		}
		return ((GeneralizedTime) obj).getTime();
	}

	/**
	 * 获取supportedChecks
	 *
	 * @return
	 * @throws PkiException
	 */
	public CertChecks getSupportedChecks() throws PkiException {
		ASN1Object obj = this.data.getValue("supportedChecks");
		// The stored SEQUENCE OF is wrapped in a new CertChecks object on each call.
		return new CertChecks((SequenceOf) obj);
	}

	/**
	 * 获取supportedWantBacks
	 *
	 * @return
	 * @throws PkiException
	 */
	public WantBack getSupportedWantBacks() throws PkiException {
		ASN1Object obj = this.data.getValue("supportedWantBacks");
		return new WantBack((SequenceOf) obj);
	}

	/**
	 * 获取validationPolicies
	 *
	 * @return OID字符串列表
	 * @throws PkiException
	 */
	public ArrayList<String> getValidationPolicies() throws PkiException {
		ASN1Object obj = this.data.getValue("validationPolicies");
		return toOidList((SequenceOf) obj);
	}

	/**
	 * This converts each element to its dotted OID string, keeping the element order. An empty
	 * SEQUENCE OF gives an empty list. It is shared by the validationPolicies, validationAlgs,
	 * authPolicies and hashAlgorithms getters.
	 */
	private ArrayList<String> toOidList(SequenceOf seqOf) throws PkiException {
		ArrayList<String> list = new ArrayList<String>();
		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			list.add(((ObjectIdentifier) seqOf.get(i)).getString());
		}
		return list;
	}

	/**
	 * 获取validationAlgs
	 *
	 * @return
	 * @throws PkiException
	 */
	public ArrayList<String> getValidationAlgs() throws PkiException {
		ASN1Object obj = this.data.getValue("validationAlgs");
		return toOidList((SequenceOf) obj);
	}

	/**
	 * 获取authPolicies
	 *
	 * @return
	 * @throws PkiException
	 */
	public ArrayList<String> getAuthPolicies() throws PkiException {
		ASN1Object obj = this.data.getValue("authPolicies");
		return toOidList((SequenceOf) obj);
	}

	/**
	 * 获取响应类型
	 *
	 * @return RESPONSE_TYPES_CACHED_ONLY,RESPONSE_TYPES_NON_CACHED_ONLY,RESPONSE_TYPES_CACHED_AND_NON_CACHED
	 * @throws PkiException
	 */
	public int getResponseTypes() throws PkiException {
		ASN1Object obj = this.data.getValue("responseTypes");
		// The raw enumerated value is returned as stored. For a decoded response it is compared
		// against the RESPONSE_TYPES constants only by the caller.
		return ((Enumerated) obj).getIntegerValue();
	}

	/**
	 * 获取默认验证策略值(若未显示指定应用缺省策略)
	 *
	 * @return
	 * @throws PkiException
	 */
	public ValidationPolicy getDefaultPolicyValues() throws PkiException {
		ASN1Object obj = this.data.getValue("defaultPolicyValues");
		return new ValidationPolicy((Sequence) obj);
	}

	/**
	 * 获取对象支持的CR/ARL类型
	 *
	 * @return CR/ARL类型位数组
	 * @throws PkiException
	 */
	public BitString getRevocationInfoTypes() throws PkiException {
		ASN1Object obj = this.data.getValue("revocationInfoTypes");
		return (BitString) obj;
	}

	/**
	 * 获取支持的签名生成算法列表
	 *
	 * @return 算法列表
	 * @throws PkiException
	 */
	public ArrayList<AlgorithmIdentifier> getSignatureGeneration() throws PkiException {
		ASN1Object obj = this.data.getValue("signatureGeneration");
		return toAlgorithmIdentifierList((SequenceOf) obj);
	}

	/**
	 * Each element is wrapped as a new AlgorithmIdentifier in order. The helper is shared by the
	 * signatureGeneration and signatureVerification getters.
	 */
	private ArrayList<AlgorithmIdentifier> toAlgorithmIdentifierList(SequenceOf seqOf) throws PkiException {
		ArrayList<AlgorithmIdentifier> list = new ArrayList<AlgorithmIdentifier>();
		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			list.add(new AlgorithmIdentifier((Sequence) seqOf.get(i)));
		}
		return list;
	}

	/**
	 * 获取支持的签名验证算法列表
	 *
	 * @return 算法列表
	 * @throws PkiException
	 */
	public ArrayList<AlgorithmIdentifier> getSignatureVerification() throws PkiException {
		ASN1Object obj = this.data.getValue("signatureVerification");
		return toAlgorithmIdentifierList((SequenceOf) obj);
	}

	/**
	 * 获取支持的Hash算法
	 *
	 * @return 算法OID字符串列表
	 * @throws PkiException
	 */
	public ArrayList<String> getHashAlgorithms() throws PkiException {
		ASN1Object obj = this.data.getValue("hashAlgorithms");
		return toOidList((SequenceOf) obj);
	}

	/**
	 * 获取服务器密钥协商公钥列表
	 *
	 * @return 公钥列表
	 * @throws PkiException
	 */
	public ArrayList<KeyAgreePublicKey> getServerPublicKeys() throws PkiException {
		ASN1Object obj = this.data.getValue("serverPublicKeys");
		// Unlike the required list getters, this returns null when the field is absent. That lets
		// a caller tell a server with no key agreement apart from a present but empty list.
		if (obj == null) {
			return null;
		}
		return toKeyAgreePublicKeyList((SequenceOf) obj);
	}

	private ArrayList<KeyAgreePublicKey> toKeyAgreePublicKeyList(SequenceOf seqOf) throws PkiException {
		ArrayList<KeyAgreePublicKey> list = new ArrayList<KeyAgreePublicKey>();
		int size = seqOf.size();
		for (int i = 0; i < size; i++) {
			// Each element is cast to Sequence and wrapped as a KeyAgreePublicKey, keeping the
			// encoded order.
			list.add(new KeyAgreePublicKey((Sequence) seqOf.get(i)));
		}
		return list;
	}

	/**
	 * 获取时钟偏斜
	 *
	 * @return 允许的时钟偏斜, 未设置时为缺省值10
	 * @throws PkiException
	 */
	public int getClockSkew() throws PkiException {
		ASN1Object obj = this.data.getValue("clockSkew");
		if (obj == null) {
			// An absent clockSkew is read as the default of 10. A response built by the field
			// constructor always carries an explicit value.
			return 10;
		}
		return ((net.belrerix.pki.encoding.asn1.Integer) obj).getIntegerValue();
	}

	/**
	 * 获取请求随机数
	 *
	 * @return 请求随机数
	 * @throws PkiException
	 */
	public byte[] getRequestNonce() throws PkiException {
		ASN1Object obj = this.data.getValue("requestNonce");
		// requestNonce is optional and is null when it was not supplied at construction or not
		// present in the decoded data.
		if (obj == null) {
			return null;
		}
		return ((OctetString) obj).getValue();
	}

	public ASN1Object getASN1Object() throws PkiException {
		// This returns the whole SEQUENCE held in data, for example for encoding or for embedding
		// in an outer structure.
		return this.data.getValue();
	}

	public static SequenceType getASN1Type() {
		// This is the same shared type instance used for matching and decoding, so outer
		// structures can reference it when they declare this field.
		return type;
	}

}
