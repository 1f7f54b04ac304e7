package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * RSASSA-PSS算法使用的参数,对应于ASN.1的RSASSA-PSS-params类型
 * <pre>
 * RSASSA-PSS-params  ::=  SEQUENCE  {
 *   hashAlgorithm      [0] HashAlgorithm DEFAULT sha1Identifier,
 *   maskGenAlgorithm   [1] MaskGenAlgorithm DEFAULT mgf1SHA1Identifier,
 *   saltLength         [2] INTEGER DEFAULT 20,
 *   trailerField       [3] TrailerField DEFAULT trailerFieldBC }
 * </pre>
 *
 */
public final class RSASSAPSSParams
{
	private static final SequenceType type = (SequenceType)ASN1TypeManager.getInstance().get("RSASSA-PSS-params");
	private Sequence seq;
	
	/**
	 * 构造
	 * @param seq 参数
	 * @throws PkiException 如果参数错误则抛出异常
	 */
	public RSASSAPSSParams(Sequence seq) throws PkiException
	{
		if (!type.match(seq))
			throw new PkiException("not RSASSAPSSParams");
		this.seq = seq;
	}
	
	private RSASSAPSSParams(byte[] data)throws PkiException
	{
	      seq =  (Sequence)ASN1Object.decode(data,type);
	}
	/**
     * 从字节数组(二进制编码)创建对象
     * @param data 数据
     * @return 创建的对象
     * @throws PkiException 解码错误
     */
	public static RSASSAPSSParams decode(byte[] data)throws PkiException
	{
		return new RSASSAPSSParams(data);
	}
	/**
	 * 构造
	 * @param hashAlgoOID 在RSASSA-PSS签名中所使用的哈希杂凑算法的OID
	 * @param mgf1HashAlgoOID 在RSASSA-PSS中所使用的MGF1中所使用的杂凑算法的OID
	 * @param saltLength 盐数值的字节长度
	 * @throws PkiException 错误
	 */
	@SuppressWarnings("unchecked") 
	public RSASSAPSSParams(String hashAlgoOID,
			String mgf1HashAlgoOID,
			int saltLength) throws PkiException
	{
		seq = new Sequence(type);
		AlgorithmIdentifier hashAlgo = AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(hashAlgoOID);
		// Tag class 128 is context-specific, so this writes [0]; the false flag marks it as not
		// implicitly tagged, keeping the full AlgorithmIdentifier encoding inside the tag.
		seq.add(new TaggedValue(128,0,false,hashAlgo.getASN1Object()));
		AlgorithmIdentifier hashAlgo2= AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam(mgf1HashAlgoOID);
		// The mask generation algorithm is always MGF1, with the MGF1 hash's AlgorithmIdentifier
		// as its parameter; getMgf1HashAlgorithm checks for this same OID.
		AlgorithmIdentifier maskGenAlgo = new AlgorithmIdentifier("1.2.840.113549.1.1.8",hashAlgo2.getASN1Object());
		seq.add(new TaggedValue(128,1,false,maskGenAlgo.getASN1Object()));
		// The trailer field [3] is never added, so a value built here carries only fields 0 to 2.
		seq.add(new TaggedValue(128,2,false,new net.belrerix.pki.encoding.asn1.Integer(saltLength)));
	}
	/**
	 * 返回用于RSASSA-PSS算法的杂凑算法
	 * @return 用于RSASSA-PSS算法的杂凑算法
	 * @throws PkiException 错误
	 */
	public AlgorithmIdentifier getHashAlgorithm() throws PkiException
	{
		// Positional access assumes all fields are present; a decoded value that omits a DEFAULT
		// field would leave this index pointing at a later field or past the end.
		return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get(0)).getInnerValue());
	}
	/**
	 * 返回用于给出RSASSA-PSS算法的MGF函数的标识和参数的MaskGenAlgorithm
	 * @return 给出RSASSA-PSS算法的MGF函数的标识和参数的MaskGenAlgorithm
	 * @throws PkiException 错误
	 */
	public AlgorithmIdentifier getMaskGenAlgorithm() throws PkiException
	{
		return new AlgorithmIdentifier((Sequence)((TaggedValue)seq.get(1)).getInnerValue());
	}
	/**
	 * 返回所使用的盐数据的长度
	 * @return 所使用的盐数据的长度
	 * @throws PkiException 错误
	 */
	public int getSaltLength() throws PkiException
	{
		return ((net.belrerix.pki.encoding.asn1.Integer)(((TaggedValue)seq.get(2)).getInnerValue())).getIntegerValue();
	}
	/**
	 * 返回尾字段
	 * @return 尾字段
	 * @throws PkiException 错误
	 */
	public int getTrailerField() throws PkiException
	{
		// Index 3 exists only when the trailer field was encoded, and objects built by the OID
		// constructor never contain it. The DEFAULT trailerFieldBC is 1.
		if (seq.size() <= 3)
			return 1;
		return ((net.belrerix.pki.encoding.asn1.Integer)(((TaggedValue)seq.get(3)).getInnerValue())).getIntegerValue();
	}
	/**
	 * 辅助方法,从maskGenAlgorithm字段中获取mgf1的摘要算法
	 * @return mgf1的摘要算法
	 * @throws PkiException 如果maskGenAlgorithm不是mgf1或没有SEQUENCE参数,则抛出错误
	 */
	public AlgorithmIdentifier getMgf1HashAlgorithm() throws PkiException
	{
		// The checks run in order: the OID must be MGF1, then a parameter must be present, then
		// that parameter must be a SEQUENCE holding the hash AlgorithmIdentifier.
		AlgorithmIdentifier maskGenAlgorithm = getMaskGenAlgorithm();
		if (!maskGenAlgorithm.getOid().equals("1.2.840.113549.1.1.8"))
			throw new PkiException("not id-mgf1");
		ASN1Object obj = maskGenAlgorithm.getParam();
		if (obj==null)
			throw new PkiException("no param");
		if (!(obj instanceof Sequence))
			throw new PkiException("param not Sequence");
		return new AlgorithmIdentifier((Sequence)obj);
	}
	/**
	 * 用于实现ASN1Make接口
	 * @return RSASSAPSSParams的SEQUENCE表达形式
	 * @throws PkiException 创建错误
	 */
	public Sequence getASN1Object() throws PkiException
	{
		return seq;
	}
	/**
	 * 返回RSASSAPSSParams类型
	 * @return RSASSAPSSParams类型
	 */
	public static SequenceType getASN1Type()
	{
		return type;
	}
}
