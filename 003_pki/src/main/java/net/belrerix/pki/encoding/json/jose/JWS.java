package net.belrerix.pki.encoding.json.jose;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.Base64Url;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.json.JSON;
import net.belrerix.pki.encoding.json.JSONArray;
import net.belrerix.pki.encoding.json.JSONBoolean;
import net.belrerix.pki.encoding.json.JSONObject;
import net.belrerix.pki.encoding.json.JSONString;

/**
 * JSON Web Signature
 * 
 */
public class JWS {
	/**
	 * compact serialization type
	 */
	public static final int COMPACT_SERIALIZATION = 1;
	/**
	 * json serialization type
	 */
	public static final int JSON_SERIALIZATION = 2;

	/** 证书ID类型：无 */
	public static final int CERTID_TYPE_NONE = 0;
	/** 证书ID类型：x5c类型，证书不以X509Data-X509Certificate的方式放入，而且采用标准证书对象放入UnprotectedHeader中*/
	public static final int CERTID_TYPE_X5C = 1;
	/** 证书ID类型：x5c类型，证书中有X509Data-X509Certificate在表示签名证书*/
	public static final int CERTID_TYPE_X5C_ONLY_CERT = 2;
	/** 证书ID类型：x5t类型*/
	public static final int CERTID_TYPE_X5T = 3;
	/** 证书ID类型：x5t#s256类型*/
	public static final int CERTID_TYPE_X5T_S256 = 4;
	
	
	/**
	 * detached flag
	 */
	public static final int FLAG_DETACHED = 0x01;
	/**
	 * use unencoded flag
	 */
	public static final int FLAG_USE_UNENCODED_PAYLOAD = 0x02;
	
	/**
	 * hmac SHA256
	 */
	public static final String HMAC_SHA256 = "HS256";
	/**
	 * hmac SHA384
	 */
	public static final String HMAC_SHA384 = "HS384";
	/**
	 * hmac SHA512
	 */
	public static final String HMAC_SHA512 = "HS512";
	/**
	 * hmac SM3
	 */
	public static final String HMAC_SM3 = "HSM3";
	

	/**
	 * RSA SHA256
	 */
	public static final String RSA_SHA256 = "RS256";
	/**
	 * RSA SHA384
	 */
	public static final String RSA_SHA384 = "RS384";
	/**
	 * RSA SHA512
	 */
	public static final String RSA_SHA512 = "RS512";
	/**
	 * ECDSA SHA256
	 */
	public static final String ECDSA_SHA256 = "ES256";
	/**
	 * ECDSA SHA384
	 */
	public static final String ECDSA_SHA384 = "ES384";
	/**
	 * ECDSA SHA512
	 */
	public static final String ECDSA_SHA512 = "ES512";
	/**
	 * RSASSA-PSS by SHA256
	 */
	public static final String RSASSA_PSS_256 = "PS256";
	/**
	 * RSASSA-PSS by SHA384
	 */
	public static final String RSASSA_PSS_384 = "PS384";
	/**
	 * RSASSA-PSS by SHA512
	 */
	public static final String RSASSA_PSS_512 = "PS512";
	/**
	 * private SM2_SM3 sign
	 */
	public static final String SM2_SM3 = "SM2_1";
	
	/**
	 * Holds COMPACT_SERIALIZATION or JSON_SERIALIZATION; the decoding constructor stores any value
	 * given, but only these two fill signers and payload.
	 */
	private int type;// 类型
	private ArrayList<JWSSignerInfo> signerlist = new ArrayList<JWSSignerInfo>();// 签名节点的列表
	private IJWSVerify verifyImpl;// 验证签名的实现
	private IMac macImpl;// 验证MAC的实现
	private String payloadEncode = null;// BASe64编码的paylaod数据
	/**
	 * Bytes placed after the '.' in the signing input: the ASCII of the base64url payload, or the
	 * raw payload when FLAG_USE_UNENCODED_PAYLOAD is set.
	 */
	private byte[] payloadDataEncodeByte = null;// 用于参与签名的加密数据或者原始数据
	private IHash hashInterface = null;// hash算法的实现
	/**
	 * Bit set of FLAG_DETACHED and FLAG_USE_UNENCODED_PAYLOAD; decoding may add bits from a "b64"
	 * header or a missing payload.
	 */
	private int flag = 0;// 签名时设置的标识位

	/**
	 * create a JWS object
	 * @param type serialization JWS type
	 * @param flag flag used for compatible non-standard JWS
	 * @param payloadData the payload data to sign 
	 * @throws PkiException type invalid
	 */
	public JWS(int type, int flag, byte[] payloadData) throws PkiException {
		// Other type values are rejected here so encode() never meets a type it cannot serialize.
		if (type != COMPACT_SERIALIZATION && type != JSON_SERIALIZATION) {
			throw new PkiException("type invalid " + type);
		}
		this.type = type;
		this.flag = flag;
		// Runs after flag and type are stored, because setPayload picks its encoding from both.
		setPayload(payloadData);
	}
	
	/**
	 * decode a JWS object based on JSON encoding string
	 * @param type serialization JWS type
	 * @param encode the JSON encoding string
	 * @throws PkiException the JWS object is invalide 
	 */
	public JWS(int type, String encode)
			throws PkiException {
		// An unknown type decodes nothing, leaves the signer list empty and the payload null, so
		// the object is only marked detached.
		if (type == COMPACT_SERIALIZATION)
			initWithCompactSerialization(encode);
		else if (type == JSON_SERIALIZATION)
			initJsonSerialization(encode);

		// payload detached flag
		this.type = type;
		// A compact input with an empty middle part, or JSON without a string payload, counts as
		// detached.
		if (payloadDataEncodeByte == null || payloadDataEncodeByte.length == 0) {
			this.flag |= FLAG_DETACHED;
		}
	}

	/**
	 * set IHash implementation for computing hash
	 * @param hashImp IHash implementation
	 * @return JWS object
	 */
	public JWS setHashImplement(IHash hashImp) {
		this.hashInterface = hashImp;
		return this;
	}

	/**
	 * get JWS Header Crit item value count
	 * @param signerIndex the index of signer
	 * @return JWS Header Crit item count
	 * @throws PkiException the index out of range
	 */
	public int getCritHeaderCount(int signerIndex) throws PkiException {
		JWSSignerInfo signer = getSignerInfo(signerIndex);
		// The protected header takes precedence; the unprotected header is read only when the
		// protected one has no "crit".
		JSON critJSON = signer.getProtectHeader().getHeaderJsonValue("crit");
		if (critJSON == null) {
			if (signer.getUnProtectHeader() == null)
				return 0;
			critJSON = signer.getUnProtectHeader().getHeaderJsonValue("crit");
			if (critJSON == null)
				return 0;
		}

		// A "crit" that is not an array counts as zero entries rather than an error.
		if (!(critJSON instanceof JSONArray))
			return 0;

		return ((JSONArray) critJSON).size();
	}

	/**
	 * get JWS Header Crit item value
	 * @param signerIndex the index of signer
	 * @param critIndex the index of crit item
	 * @return json crit item value
	 * @throws PkiException the critIndex out of range
	 */
	public JSON getCritHeaderValue(int signerIndex, int critIndex)
			throws PkiException {
		JWSSignerInfo signer = getSignerInfo(signerIndex);
		JSON critJSON = signer.getProtectHeader().getHeaderJsonValue("crit");
		if (critJSON == null) {
			if (signer.getUnProtectHeader() == null)
				return null;
			critJSON = signer.getUnProtectHeader().getHeaderJsonValue("crit");
			if (critJSON == null)
				return null;
		}

		// A non-array "crit" returns null, the same as having no "crit".
		if (!(critJSON instanceof JSONArray))
			return null;

		JSONArray critArray = (JSONArray) critJSON;
		if (critArray.size() <= critIndex || critIndex < 0) {
			throw new PkiException("crit index out of range!");
		}

		return ((JSONArray) critJSON).get(critIndex);

	}

	/**
	 * add a signer to JWS object
	 * @param signer a JWSSignerInfo object
	 * @return JWS object
	 */
	public JWS addSingerInfo(JWSSignerInfo signer) {
		signerlist.add(signer);
		return this;
	}

	/**
	 * get the payload data
	 * @return the payload
	 * @throws PkiException payload base64url decode fail
	 */
	public byte[] getPayload() throws PkiException {
		// Unencoded payloads are returned as stored bytes, which may be null when detached and
		// never set.
		if ((flag & FLAG_USE_UNENCODED_PAYLOAD) != 0) {
			return payloadDataEncodeByte;
		} else {
			// An empty encoded payload (detached on decode) yields null, which the verify methods
			// treat as missing payload.
			if (payloadEncode.length() == 0)
				return null;
			else {
				byte[] data = null;
				try {
					// Decoding failure is rewrapped so callers see which field failed.
					data = Base64Url.decode(false, true, payloadEncode);
				} catch (PkiException e) {
					throw new PkiException("payloadEncode decode fail," + e);
				}

				return data;
			}
		}
	}

	/**
	 * set the payload data, this method can to be used when sign 
	 * or the payload is detached 
	 * @param payloadData the payload data
	 * @return JWS object
	 * @throws PkiException payload is null or have mul signer or have no payload
	 */
	public JWS setPayload(byte[] payloadData) throws PkiException {
		if (payloadData == null) {
			throw new PkiException("payloadData data is empty!");
		}

		// With more than one signer each signature already covers the current payload, so changing
		// it afterwards is refused.
		if (getSignerCount() > 1) {
			throw new PkiException("has mul sign jws ,don't set payload!");
		}

		if ((this.flag & FLAG_USE_UNENCODED_PAYLOAD) != 0) {
			// A detached unencoded payload is never serialized, so it is kept as raw bytes without
			// checks.
			if ((this.flag & FLAG_DETACHED) != 0) {
				payloadDataEncodeByte = payloadData;
			} else {
				if (this.type == COMPACT_SERIALIZATION) {
					// Compact form separates parts with '.', so an inline unencoded payload must
					// be printable ASCII without '.'.
					if (!checkCompactUnencodedPayload(payloadData))
						throw new PkiException(
								"payloadData no valid CompactUnencodedPayload!");
					payloadEncode = Utils.getASCIIString(payloadData);
					if (payloadEncode == null) {
						throw new PkiException(
								"payloadData no valid CompactUnencodedPayload!");
					}
				} else {
					// JSON form only needs a valid UTF-8 string, since the payload becomes a JSON
					// string value.
					payloadEncode = Utils.getUTF8String(payloadData);
					if (payloadEncode == null) {
						throw new PkiException(
								"payloadData no valid JSONUnencodedPayload!");
					}
				}

				payloadDataEncodeByte = payloadData;
			}

		} else {
			// Example: bytes {0x61,0x62,0x63} encode to "YWJj", and the signing input uses those 4
			// ASCII bytes, not the raw 3.
			payloadEncode = Base64Url.encode(false, false, 0, null, payloadData, 0, payloadData.length);
			payloadDataEncodeByte = Utils.getASCIIArrayFromString(payloadEncode);
		}

		return this;
	}

	/**
	 * get JWS flag
	 * @return flag
	 */
	public int getFlag() {
		return flag;
	}

	/**
	 * get JWS serialiation type
	 * @return serialiation type
	 */
	public int getType() {
		return type;
	}

	/**
	 * get signer count
	 * @return signer count
	 */
	public int getSignerCount() {
		return signerlist.size();
	}

	/**
	 * get signer info
	 * @param index the index of signer
	 * @return signer info object
	 * @throws PkiException the index out of range
	 */
	public JWSSignerInfo getSignerInfo(int index) throws PkiException {
		if (index >= 0 && index < signerlist.size()) {
			return signerlist.get(index);
		}

		throw new PkiException("signer index out of range!");
	}

	/**
	 * verify signer signature value
	 * @param index the index of signer
	 * @param signCert the sign certificate provided by user
	 * @return true:the signature is valid
	 * @throws PkiException it is no set IJWSVerify implement or no payload data;
	 * 				   the index out of range; current signer is no sign or the signer 
	 *                 cert is no exsit or the user provided sign cert is not the same entity as cert
	 */
	public boolean verifySignature(int index, X509Certificate signCert)
			throws PkiException {
		if (verifyImpl == null) {
			throw new PkiException("no set IJWSVerify implement!");
		}

		// Checked before the signer lookup, so a detached JWS needs setPayload before any
		// verification.
		if (getPayload() == null) {
			throw new PkiException("no payload data!");
		}

		JWSSignerInfo signer = getSignerInfo(index);
		if (signer.isSign() == false)
			throw new PkiException("current signer no sign!");

		// Picks the certificate to verify with, by comparing the caller's certificate with what
		// the signer headers identify; hashInterface is passed for thumbprint comparison.
		X509Certificate realSignCert = signer.checkSignCert(signCert,
				hashInterface);

		if (realSignCert == null) {
			throw new PkiException("cannot find signer cert!");
		}

		byte[] signValue = signer.getSignature();

		// The signing input is rebuilt from the stored protected header text, not from a
		// re-encoding of the parsed header, so the bytes match what was signed.
		return verifyImpl.verifySignature(
				realSignCert.getSubjectPublicKeyInfo(), signer.getAlgo(),
				getSigningInput(signer.getProtectHeaderEncode()), signValue);
	}

	/**
	 * verify signer MAC value
	 * @param index the index of signer
	 * @param key the key used to compute MAC by IMac implement
	 * @return true:the signature is valid
	 * @throws PkiException it is no set IMac implement or no payload data;
	 * 				   the index out of range; current signer is no mac
	 *                 mac compute fail; base64url encode fail
	 */
	public boolean verifyMac(int index, byte[] key) throws PkiException {
		if (macImpl == null) {
			throw new PkiException("no set IMac implement!");
		}

		if (getPayload() == null) {
			throw new PkiException("no payload data!");
		}

		JWSSignerInfo signer = getSignerInfo(index);
		if (signer.isSign() == false)
			throw new PkiException("current signer no mac!");

		byte[] signvalueByte = macImpl.mac(signer.getAlgo(),
				getSigningInput(signer.getProtectHeaderEncode()), key);
		// The MAC is compared in base64url form, so both sides must use the same unpadded
		// encoding.
		String mac = Base64Url.encode(false, false, 0, null, signvalueByte, 0, signvalueByte.length);
		String expected = signer.getSignatureEncode();
		if (mac == null || expected == null) {
			return false;
		}

		// MessageDigest.isEqual compares in time independent of where the bytes differ, so the
		// comparison leaks no prefix length.
		return MessageDigest.isEqual(mac.getBytes(StandardCharsets.UTF_8),
				expected.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * set IMac implementor for computing mac
	 * @param macImp IMac implementation
	 * @return JWS object
	 */
	public JWS setMacImplement(IMac macImp) {
		this.macImpl = macImp;
		return this;
	}

	/**
	 * set IJWSVerify implementor for verify signature
	 * @param vefImp IJWSVerify implementation
	 * @return JWS object
	 */
	public JWS setVerifyImplement(IJWSVerify vefImp) {
		this.verifyImpl = vefImp;
		return this;
	}

	/**
	 * encode the current JWS object
	 * @return the encoded jws string
	 * @throws PkiException no signer the current JWS object
	 */
	public String encode() throws PkiException {
		if (signerlist.size() == 0)
			throw new PkiException("no signer cannot  encode!");

		if (this.type == COMPACT_SERIALIZATION)
			return getCompactSerialization();

		// One signer uses the flattened JSON form with top-level "signature"; more use a
		// "signatures" array.
		if (signerlist.size() == 1)
			return getFlattenedJSONSerialization();
		return getJSONSerialization();
	}

	public static JWS decode(int type, String encode) throws PkiException
	{
		return new JWS(type, encode);
	}
	
	public static JWS decode(int type, byte[] encode) throws PkiException
	{
		String UTF8String;
		try {
			// Input bytes are read as UTF-8 before parsing, whichever serialization type is given.
			UTF8String = new String(encode, "UTF-8");
		} catch (Exception e) {
			throw new PkiException("UTF-8 encode Fail");
		}
		return decode(type, UTF8String);
	}
	
	/*---------------------------------------------------------------------
	 * Private Method Definition
	 ---------------------------------------------------------------------*/
	private void initJsonSerialization(String encode) throws PkiException
	{
		JSON json = JSON.decode(encode);
		if (!(json instanceof JSONObject)) {
			throw new PkiException("bad json object string!");
		}

		JSONObject jsonObj = (JSONObject) json;
		JSON signaturesJson = jsonObj.getValue("signatures");
		JSON signatureJson = jsonObj.getValue("signature");

		if (signaturesJson == null && signatureJson == null)
			throw new PkiException("json no signature(s) node!");

		// Flattened ("signature") and general ("signatures") forms are exclusive; having both is
		// an error.
		if (signaturesJson != null && signatureJson != null)
			throw new PkiException("json have signature and signatures node!");

		if (signatureJson == null) {
			// signatures 节点
			if (!(signaturesJson instanceof JSONArray)) {
				throw new PkiException(
						"signatures object is not arrayobject!");
			}

			// 签名人节点列表
			JSONArray signerArrayObJsonArray = (JSONArray) signaturesJson;// 签名人节点的列表

			int signerCount = signerArrayObJsonArray.size();
			if (signerCount <= 0)
				throw new PkiException("signatures size is zero!");

			int it = 0;

			for (it = 0; it < signerCount; it++) {
				getSignerInfoFromJsonSerialization(signerArrayObJsonArray
						.get(it));
			}
		} else {
			getSignerInfoFromJsonSerialization(jsonObj);
		}
		if (getSignerCount() == 0) {
			throw new PkiException("signer count is zero!");
		}

		// 检查CRIT
		checkCritHeaderParameter(getSignerInfo(0).getProtectHeader(),
				getSignerInfo(0).getUnProtectHeader());

		// payload; missing payload means detached
		JSON payloadObj = jsonObj.getValue("payload");
		// This runs after the crit check so FLAG_USE_UNENCODED_PAYLOAD is known before the payload
		// is validated.
		if (!(payloadObj instanceof JSONString)) {
			payloadEncode = "";
			payloadDataEncodeByte = null;
			flag |= FLAG_DETACHED;
		} else {
			JSONString payloadObjString = (JSONString) payloadObj;

			// check base64 url
			if ((flag & FLAG_USE_UNENCODED_PAYLOAD) == 0
					&& Utils.checkBase64Url(payloadObjString.getString()) == false)
				throw new PkiException("JWS payload is no base64url encode!");

			payloadEncode = payloadObjString.getString();

			try {
				// The payload string as it appears in the JSON is what gets signed, so its bytes
				// are kept unchanged.
				payloadDataEncodeByte = payloadEncode.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("payloadData getBytes  UTF-8 Fail!");
			}

		}
	}

	
	/**
	 * private fun ,generate the compact json str base information on geeted info
	 */
	private String getCompactSerialization() throws PkiException {
		JWSSignerInfo curSigner = signerlist.get(0);

		StringBuilder sb = new StringBuilder();
		sb.append(curSigner.getProtectHeaderEncode());
		sb.append(".");
		// A detached payload leaves the middle part empty, e.g. "header..signature".
		if ((this.flag & FLAG_DETACHED) == 0) {
			sb.append(payloadEncode);
		}

		sb.append(".");
		sb.append(curSigner.getSignatureEncode());

		return sb.toString();
	}

	/**
	 * private fun ,generate the FlattenedJSON str base information on geeted info
	 */
	private String getFlattenedJSONSerialization() throws PkiException {
		JWSSignerInfo curSigner = signerlist.get(0);

		JSONObject jObj = new JSONObject();

		// 写Paylaod
		if ((this.flag & FLAG_DETACHED) == 0) {
			jObj.add("payload", new JSONString(payloadEncode));
		}

		jObj.add("protected", new JSONString(curSigner.getProtectHeaderEncode()));
		if (curSigner.getUnProtectHeader() != null
				&& curSigner.getUnProtectHeader().getJSONObject() != null)
			jObj.add("header", curSigner.getUnProtectHeader().getJSONObject());

		jObj.add("signature", new JSONString(curSigner.getSignatureEncode()));

		return Utils.getNormalJSONString(jObj);
	}
	/**
	 * private fun ,generate the JSONString str base information on geeted info
	 */
	private String getJSONSerialization() throws PkiException {
		JSONObject jObj = new JSONObject();

		if ((this.flag & FLAG_DETACHED) == 0) {
			jObj.add("payload", new JSONString(payloadEncode));
		}

		JSONArray JWSSignerArray = new JSONArray();

		int signerCount = signerlist.size();
		for (int it = 0; it < signerCount; it++) {
			JWSSignerInfo SignerInfo = signerlist.get(it);
			// Every signer must be signed before the general JSON form can be written.
			if (SignerInfo.isSign() == false) {
				throw new PkiException("exsit signer(s) no sign!");
			}

			JSONObject signItemObject = new JSONObject();

			signItemObject.add("protected", new JSONString(SignerInfo.getProtectHeaderEncode()));
			if (SignerInfo.getUnProtectHeader() != null
					&& SignerInfo.getUnProtectHeader().getJSONObject() != null)
				signItemObject.add("header", SignerInfo.getUnProtectHeader().getJSONObject());

			signItemObject.add("signature", new JSONString(SignerInfo
					.getSignatureEncode()));

			JWSSignerArray.add(signItemObject);
		}

		jObj.add("signatures", JWSSignerArray);

		return Utils.getNormalJSONString(jObj);
	}

	/**
	 * private fun ,generate the protectHeader header base information on protectedHeader
	 */
	private Header initProtectedHeader(String headerEncode)
			throws PkiException {
		byte[] protectedHeaderByte = null;
		try {
			// Any base64url or parse failure becomes one error naming the protected header.
			protectedHeaderByte = Base64Url.decode(false, true, headerEncode);
		} catch (PkiException e) {
			throw new PkiException("JWS protectedHeader not base64url encode!");
		}

		String protectedHeaderStr = null;
		try {
			protectedHeaderStr = new String(protectedHeaderByte, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new PkiException("JWS protectedHeader not UTF-8 encode!");
		}

		JSON protectedJSON = JSON.decode(protectedHeaderStr);
		if (protectedJSON == null
				|| !(protectedJSON instanceof JSONObject)) {
			throw new PkiException(
					"JWS protectedHeader not a JSON Object!");
		}

		return new Header((JSONObject) protectedJSON);
	}

	/**
	 * private fun ,CheckCrit check the header format information
	 */
	private void checkCritHeaderParameter(Header protectedHeader,
			Header unprotectedHeader) {
		JSON critJSON = protectedHeader.getHeaderJsonValue("crit");
		if (critJSON == null) {
			return;
		}

		if (!(critJSON instanceof JSONArray)) {
			return;
		}

		JSONArray critJArray = (JSONArray) critJSON;
		// Only "b64" is acted on; other names listed in "crit" are accepted and ignored.
		for (int i = 0; i < critJArray.size(); i++) {
			if (critJArray.get(i) instanceof JSONString) {
				JSONString critItemStr = (JSONString) critJArray.get(i);

				if (critItemStr.getString().equals("b64")) {
					checkUnencodedPayload(protectedHeader, unprotectedHeader);
				}
				// 其他CRIT命令暂时都不支持，不影响程序正常的操作
			}
		}
	}

	/**
	 * private fun ,initWithCompactSerialization complet the jws object based on the encodestr
	 */
	private void initWithCompactSerialization(String encode)
			throws PkiException {
		// split drops trailing empty strings, so an input ending in ".." yields fewer than 3 parts
		// and is rejected.
		String[] encodeStrArray = encode.split("\\.");
		if (encodeStrArray.length != 3) {
			throw new PkiException("JWS CompactEncode Invalid!");
		}

		String protectedHeaderEncode = encodeStrArray[0];
		Header protectedHeader = initProtectedHeader(protectedHeaderEncode);

		// 签名算法头参数必须有，否则按不支持处理
		String algo = protectedHeader.getHeaderStringValue("alg");

		if (algo == null || algo.length() == 0) {
			throw new PkiException("JWS no  algo header params!");
		}

		// Must precede the payload check, since a false "b64" turns off the base64url requirement.
		checkCritHeaderParameter(protectedHeader, null);

		// check base64 url
		if ((flag & FLAG_USE_UNENCODED_PAYLOAD) == 0
				&& Utils.checkBase64Url(encodeStrArray[1]) == false)
			throw new PkiException("JWS payload is no base64url encode!");

		payloadEncode = encodeStrArray[1];

		payloadDataEncodeByte = Utils
				.getASCIIArrayFromString(payloadEncode);

		if (payloadDataEncodeByte == null) {
			throw new PkiException("payloadData getBytes  US-ASCII Fail!");
		}

		// 签名值文
		byte[] signValue = Base64Url
				.decode(false, true, encodeStrArray[2]);

		// 新建一个签名人结构体
		JWSSignerInfo signerInfo = new JWSSignerInfo(protectedHeader,
				protectedHeaderEncode, null, signValue);
		addSingerInfo(signerInfo);
	}

	/**
	 * private fun , getSignerInfoFromJsonSerialization complet the signerinfo ,and add it to signerlist
	 */
	private void getSignerInfoFromJsonSerialization(JSON json)
			throws PkiException {
		Header protectedHeader = null;// 签名保护头部
		Header unprotectedHeader = null;// 签名不保护头

		if (!(json instanceof JSONObject)) {
			throw new PkiException("signer node  no JSONObject!");
		}

		// header 节点
		JSONObject signatureObj = (JSONObject) json;

		// protected 节点，可以没有
		JSON protectedJson = signatureObj.getValue("protected");
		// header节点
		JSON headerJson = signatureObj.getValue("header");

		// A signer without "protected" signs with an empty header part, so its signing input
		// starts with ".".
		String protectedHeaderEncode = "";

		if (headerJson instanceof JSONObject) {
			unprotectedHeader = new Header((JSONObject) headerJson);

		}

		if (protectedJson != null) {
			if (!(protectedJson instanceof JSONString)) {
				throw new PkiException(
						"one signature object no header or protected object!");
			}

			// 签名头文
			protectedHeaderEncode = ((JSONString) protectedJson).getString();
			byte[] protetedHeaderByte = Base64Url.decode(false, true,
					protectedHeaderEncode);
			try {
				protectedJson = JSON.decode(new String(protetedHeaderByte, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new PkiException("protetedHeader no UTF-8 encode !");
			}
			if (protectedJson == null
					|| !(protectedJson instanceof JSONObject)) {
				throw new PkiException("protectedHeader is no JSONObject!");
			}

			protectedHeader = new Header((JSONObject) protectedJson);

			// 必须有ALG参数
			if (protectedHeader.haveHeaderParam("alg") == false
					&& unprotectedHeader != null && unprotectedHeader.haveHeaderParam("alg") == false) {
				throw new PkiException("protectedHeader header no algo!");
			}

		} else {
			protectedHeaderEncode = "";
			protectedHeader = new Header();
		}

		JSON signatureJson = signatureObj.getValue("signature");
		if (!(signatureJson instanceof JSONString)) {
			throw new PkiException("signature node is no JSONString!");
		}

		// 原始签名值
		byte[] signValue = Base64Url.decode(false, true, ((JSONString)signatureJson).getString());

		JWSSignerInfo signerInfo = new JWSSignerInfo(protectedHeader,
				protectedHeaderEncode, unprotectedHeader, signValue);
		addSingerInfo(signerInfo);
	}

	/**
	 * private fun ,checkUnencodedPayload check b64 item
	 */
	private void checkUnencodedPayload(Header protectedHeader,
			Header unprotectedHeader) {
		// Only an explicit JSON false sets the unencoded flag; true or a non-boolean leaves the
		// payload base64url-encoded.
		if (protectedHeader.getHeaderJsonValue("b64") instanceof JSONBoolean) {
			if (((JSONBoolean) protectedHeader.getHeaderJsonValue("b64")).isTrue() == false) {
				flag |= FLAG_USE_UNENCODED_PAYLOAD;
			}
		}

		if (unprotectedHeader != null
				&& unprotectedHeader.getHeaderJsonValue("b64") instanceof JSONBoolean) {
			if (((JSONBoolean) unprotectedHeader.getHeaderJsonValue("b64"))
					.isTrue() == false) {
				flag |= FLAG_USE_UNENCODED_PAYLOAD;
			}
		}
	}

	/**
	 * private fun ,checkCompactUnencodedPayload check all character of the data between 0x20-0x7E and no '.'
	 */
	boolean checkCompactUnencodedPayload(byte[] data) {
		int value = 0;
		for (int i = 0; i < data.length; i++) {
			value = data[i] & 0xFF;
			// 0x2E is '.', the compact part separator.
			if (value < 0x20 || value > 0x7E || data[i] == 0x2E) {
				return false;
			}
		}

		return true;
	}

	/**
	 * get signning input data
	 * @param protectHeaderEncode the protectHeaderEncode string sign by signer
	 * @return signning input data
	 * @throws PkiException no payload data or write fail
	 */
	byte[] getSigningInput(String protectHeaderEncode) throws PkiException
	{
		byte[] data = null;
		// Called for its null check only; the payload bytes below come from payloadDataEncodeByte.
		if ((data = getPayload()) == null)
			throw new PkiException("no payload data!");

		ByteArrayOutputStream os = null;
		try {
			os = new ByteArrayOutputStream();

			// The header part is taken as ASCII, since base64url text holds only ASCII characters.
			os.write(protectHeaderEncode.getBytes("US-ASCII"));
			os.write('.');
	        os.write(payloadDataEncodeByte);

	        data = os.toByteArray();
		} catch (IOException e) {
			throw new PkiException("getSignInputByte ByteArrayOutputStream error ", e);
		}

		return data;
	}
	
}
