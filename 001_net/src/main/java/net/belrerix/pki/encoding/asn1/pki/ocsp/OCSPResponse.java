/*
 * Models the outer OCSP response: a status enumeration followed, for successful responses, by a
 * tagged responseBytes pair made of a type OID and octets. Error responses are built holding only
 * a non-zero status, while successful ones wrap encoded response bytes under a type OID. The
 * Sequence constructor checks its input against the "OCSPResponse" schema, and the byte
 * constructors parse against it. getBasicOCSPResponse checks the status and type before it parses
 * the inner basic response, then caches the result.
 */
package net.belrerix.pki.encoding.asn1.pki.ocsp;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Enumerated;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * <p>
 * OCSP响应。
 *
 */
public final class OCSPResponse {
	private static final SequenceType type = (SequenceType)ASN1TypeManager.
														getInstance().
														get("OCSPResponse");
	private static final SequenceType bytesType = (SequenceType)ASN1TypeManager.
																getInstance().
																get("OCSPResponseBytes");
	
	private Sequence seq;
	/**
	 * Filled lazily by getBasicOCSPResponse and reused on later calls.
	 */
	private BasicOCSPResponse basicOCSPResponse=null;
	
	/**
	 *  响应状态
	 */
	public static final int SUCCESSFUL = 0;
	/**
	 * There is no constant for 4; the values follow the OCSP responseStatus enumeration, in which
	 * 4 is unused.
	 */
	public static final int MALFORMEDREQUEST = 1;
	public static final int INTERNALERROR = 2;
	public static final int TRYLATER = 3;
	public static final int SIGREQUIRED = 5;
	public static final int UNAUTHORIZED = 6;
	
	/**
	 * 基本OCSP响应类型的OID
	 */
	public static final String OCSP_BASIC_OID="1.3.6.1.5.5.7.48.1.1";
	
	/**
	 * 构造一个错误的响应
	 * @param status 错误状态
	 * @throws PkiException
	 */
	private OCSPResponse(int status) throws PkiException {
		// A successful response needs responseBytes, so status 0 is refused; with TRYLATER (3),
		// for example, the sequence holds only the status.
		if (status==SUCCESSFUL) throw new PkiException("status is successful");
		seq = new Sequence(type);
		seq.add(new Enumerated(status));
	}
	
	private OCSPResponse(String type, byte[] response) throws PkiException {
		Sequence sequ = new Sequence(bytesType);
		sequ.add(new ObjectIdentifier(type));
		sequ.add(new OctetString(response));
		
		// The qualified name is needed because the parameter called type hides the static schema
		// field.
		seq = new Sequence(OCSPResponse.type);
		seq.add(new Enumerated(SUCCESSFUL));
		seq.add(new TaggedValue(128, 0, false, sequ));
	}
	
	/**
	 * 通过sequ编码直接创建
	 * @param seq
	 * @throws PkiException
	 */
	public OCSPResponse(Sequence seq) throws PkiException {
		if (!type.match(seq)) throw new PkiException("not OCSPResponse");
		this.seq = seq;
	}
	
	/**
	 * 通过解析data编码构建
	 * @param data
	 * @param offset
	 * @param length
	 * @throws PkiException
	 */
	public OCSPResponse(byte[] data, int offset, int length) throws PkiException {
		// Parses only the given byte range against the schema and casts the result to Sequence.
		seq = (Sequence)ASN1Object.decode(data, offset, length, type);
	}
	
	public OCSPResponse(byte[] data) throws PkiException {
		this(data, 0, data.length);
	}
	
	/**
	 * 构建
	 * @param data
	 * @return
	 * @throws PkiException
	 */
	public static OCSPResponse decode(byte[] data) throws PkiException {
		return new OCSPResponse(data);
	}
	
	/**
	 * 获取一个标记为错误的响应
	 * @param status
	 * @return
	 * @throws PkiException
	 */
	public static OCSPResponse NewErrorResponse(int status) throws PkiException {
		return new OCSPResponse(status);
	}
	
	public static OCSPResponse NewBasicOCSPResponse(BasicOCSPResponse response) 
															throws PkiException {
		// The basic response is DER encoded into the octets and labelled with the basic OID, which
		// getBasicOCSPResponse later checks.
		return new OCSPResponse(OCSP_BASIC_OID, response.getASN1Object().encode());
	}
	
	public static OCSPResponse NewResponse(String type, byte[] response) 
															throws PkiException {
		return new OCSPResponse(type, response);
	}

	/**
	 * <p>
	 * 通过解析编码得到状态
	 * @return 状态
	 * @throws PkiException 编码异常
	 */
	public int getStatus() throws PkiException {
		// The status is always the first element, in both error and successful responses.
		return ((Enumerated)seq.get(0)).getIntegerValue();
	}
	
	/**
	 * 解编码获取类型。元素个数不为2时抛出异常。
	 * @return
	 * @throws PkiException
	 */
	public String getResponseType() throws PkiException {
		// Only a two-element response carries responseBytes; an error response from
		// NewErrorResponse has one element, so this throws.
		if (seq.size()!=2) throw new PkiException("get responseType fail");
		TaggedValue tagvalue = (TaggedValue)seq.get(1);
		if (tagvalue==null) return null;
		Sequence sequ = (Sequence)tagvalue.getInnerValue();
		return ((ObjectIdentifier)sequ.get(0)).getString();
	}
	
	public byte[] getResponse() throws PkiException {
		if (seq.size()!=2) throw new PkiException("get responseType fail");
		TaggedValue tagvalue = (TaggedValue)seq.get(1);
		if (tagvalue==null) return null;
		Sequence sequ = (Sequence)tagvalue.getInnerValue();
		// The second element of responseBytes holds the octets; the first holds the OID that
		// getResponseType reads.
		return ((OctetString)sequ.get(1)).getValue();
	}
	
	public BasicOCSPResponse getBasicOCSPResponse() throws PkiException {
		// A cached result skips the status and type checks on later calls.
		if (basicOCSPResponse!=null) return basicOCSPResponse;
		//如果状态码不是0时
		int status = getStatus();
		// A non-successful status, such as 3 for TRYLATER, is reported with its number before the
		// response type is examined.
		if (status!=0) throw new PkiException("bad ocsp resp,status="+status);
		//如果响应类型不是基本OCSP响应时
		if (!getResponseType().equals(OCSP_BASIC_OID))
			throw new PkiException("bad ocsp resp,no ocsp basic");
		//正常获取
		basicOCSPResponse = new BasicOCSPResponse(getResponse());
		return basicOCSPResponse;
	}

	public Sequence getASN1Object() throws PkiException {
		// Returns the held sequence itself, so changing it changes this response.
		return seq;
	}
	
	public byte[] derEncode() throws PkiException {
		return seq.encode();
	}

	public static SequenceType getASN1Type() {
		return type;
	}
}
