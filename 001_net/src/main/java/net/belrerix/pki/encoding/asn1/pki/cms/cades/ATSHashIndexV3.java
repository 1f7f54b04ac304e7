/*
 * Builds, decodes and checks an ASN.1 index of hashes over a signed-data's certificates,
 * revocation entries and unsigned attribute values, for use by an archive time-stamp attribute.
 * Each instance wraps one Sequence whose four fields are, in order, the hash algorithm and three
 * SEQUENCE OF OCTET STRING lists. The constructors fill these fields and the getters read them
 * back by field name. The set-based constructor and isIncludedIn hash items the same way. Each
 * item's encode() output, or an attribute type encoding joined with one value's encoding, goes to
 * the caller's Hashable with the index algorithm. The match methods test one item against one list
 * and turn any PkiException into false.
 */
package net.belrerix.pki.encoding.asn1.pki.cms.cades;

import java.util.ArrayList;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateChoices;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.RevocationInfoChoice;
import net.belrerix.pki.encoding.asn1.pki.cms.RevocationInfoChoices;

/**
 *
 * ATSHashIndexV3 ::= SEQUENCE {
 *	hashIndAlgorithm		AlgorithmIdentifier,
 *	certificatesHashIndex	SEQUENCE OF OCTET STRING,
 *	crlsHashIndex			SEQUENCE OF OCTET STRING,
 *	unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING
 * }
 *
 *
 * 	ATSHashIndexV3 {hashIndAlgorithm AI，certificatesHashIndex SEQUENCE OF OCTET STRING，crlsHashIndex SEQUENCE OF OCTET STRING，unsignedAttrValuesHashIndex SEQUENCE OF OCTET STRING}
 */
public final class ATSHashIndexV3 {
	
	/**
	 * Schema looked up once from the type registry under the name ATSHashIndexV3; each constructor
	 * either checks input against it or builds a new sequence with it.
	 */
	private static final net.belrerix.pki.encoding.asn1.SequenceType type = (net.belrerix.pki.encoding.asn1.SequenceType)ASN1TypeManager.getInstance().get("ATSHashIndexV3");
	/**
	 * The wrapped value; getters fetch its fields by name, so fields must be added in the order
	 * the schema declares them.
	 */
	private net.belrerix.pki.encoding.asn1.Sequence seq;
		
	/**
	 * Element type shared by all three hash lists, so every entry built here is an OCTET STRING.
	 */
	private static final net.belrerix.pki.encoding.asn1.SequenceOfType seqOfType = new net.belrerix.pki.encoding.asn1.SequenceOfType(net.belrerix.pki.encoding.asn1.OctetStringType.getInstance());
		
	
	/**
	 * constructor
	 * @param seq ATSHashIndexV3
	 * @throws PkiException
	 */
	public ATSHashIndexV3(net.belrerix.pki.encoding.asn1.Sequence seq) throws PkiException {
		// Rejecting non-matching input here lets the getters cast each field to SequenceOf or
		// Sequence without further checks.
		if(!type.match(seq)){
			throw new PkiException("not ATSHashIndexV3");
		}
		this.seq = seq;
	}
	/**
	 * constructor
	 * 
	 */
	private ATSHashIndexV3(byte[] bysCode) throws PkiException{
		this.seq = (Sequence)ASN1Object.decode(bysCode, type);
	}
	
	/**
	 * static method
	 * 
	 * decode bysCode to ATSHashIndexV3
	 * @param bysCode
	 * @return ATSHashIndexV3 
	 * @throws PkiException
	 */
	public static ATSHashIndexV3 decode(byte[] bysCode) throws PkiException{
		return new ATSHashIndexV3(bysCode);
	}
	
	/**
	 * constructor
	 * @param hashIndAlgorithm 
	 * @param certificatesHashIndex
	 * @param crlsHashIndex
	 * @param unsignedAttrValuesHashIndex
	 * @throws PkiException
	 */
	public ATSHashIndexV3(AlgorithmIdentifier hashIndAlgorithm, 
			ArrayList<byte[]> certificatesHashIndex, 
			ArrayList<byte[]> crlsHashIndex, 
			ArrayList<byte[]> unsignedAttrValuesHashIndex) throws PkiException {
		// Fields are added in schema order: algorithm, certificate hashes, CRL hashes, attribute
		// hashes. Given hashes are wrapped in list order. An empty list yields an empty SEQUENCE
		// OF, while a null list throws a NullPointerException from the for-each.
		seq = new net.belrerix.pki.encoding.asn1.Sequence(this.type);	
		seq.add(hashIndAlgorithm.getASN1Object());
		
		net.belrerix.pki.encoding.asn1.SequenceOf seqOf = new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		for(byte[] hashValue : certificatesHashIndex){
			seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
		}
		seq.add(seqOf);
		
		seqOf = new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		for(byte[] hashValue : crlsHashIndex){
			seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
		}
		seq.add(seqOf);
		
		seqOf = new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		for(byte[] hashValue : unsignedAttrValuesHashIndex){
			seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
		}
		seq.add(seqOf);
	}
	
	
	/**
	 * constructor
	 * 
	 * 用证书集、撤销信息集、未签名属性集初始化一个ATSHashIndexV3对象，用于归档时间戳属性
	 * 
	 * Let(hashAlg的值)
	 * 	- 将字段hashIndAlgorithm置为hashAlg的值
	 * else  
	 * 	- 将字段hashIndAlgorithm置为sha-256（OID:2.16.840.1.101.3.4.2.1）
	 * end
	 * 
	 * for each(证书i,从证书集中的第1个证书开始，直到最后一个证书的DER编码)
	 * 	- 使用字段hashIndAlgorithm对证书i的DER编码计算哈希值：Hcert_i
	 * 	- 将Hcert_i的值作为octet的内容，添加到字段certificatesHashIndex中
	 * end
	 * 
	 * for each(CRLi,从CRL集合中的第1个证书开始，直到最后1个CRL的DER编码)
	 * 	- 使用字段hashIndAlgorithm对CRLi的DER编码计算hash值：Hcrl_i
	 * 	- 将Hcrl_i的值作为octet的内容，添加到字段crlsHashIndex中
	 * end
	 * 
	 * for each(属性)
	 * 	- 使用字段hashIndAlgorithm对attrType的DER编码与attrValues的DER编码进行连接，并对其结果计算哈希值
	 * 	- 将哈希值作为octet的内容，添加到字段unsignedAttrValuesHashIndex中
	 * end	
	 * 
	 * @param hashAlg 哈希算法，null表示默认算法（sha-256）
	 * @param hasher 计算哈希值的接口
	 * @param certs 证书集，可以为null
	 * @param crls 撤销信息集，可以为null
	 * @param unsignedAttrs 未签名属性集，可以为null
	 * @throws PkiException
	 */
	public ATSHashIndexV3(AlgorithmIdentifier hashAlg,
			Hashable hasher,
			CertificateSet certs, 
			RevocationInfoChoices crls, Attributes unsignedAttrs) throws PkiException {
		seq = new net.belrerix.pki.encoding.asn1.Sequence(this.type);	
		
		AlgorithmIdentifier algInfo;
		// A null hashAlg selects the identifier built from the SHA-256 OID. The same algInfo is
		// used for every hash below, so the entries agree with the stored algorithm field.
		if(hashAlg != null){
			algInfo = hashAlg;
		}else{
			algInfo = AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		}
		// The algorithm used, given or default, is written into the mandatory first field.
		seq.add(algInfo.getASN1Object());
		
		net.belrerix.pki.encoding.asn1.SequenceOf seqOf =
				new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		// A null set still adds an empty list, keeping all four fields present. Otherwise each
		// certificate's hash is appended in set order, so two certificates give entries 0 and 1.
		if(certs != null){
			int sizeOfCerts = certs.size();
			CertificateChoices cert;
			byte[] quick, hashValue;
			for(int i=0; i < sizeOfCerts; i++){
				cert = certs.get(i);
				//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的

				quick = cert.getASN1Object().encode();
				// The whole encoding, from offset 0 to its length, is hashed.
				hashValue = hasher.hash(algInfo, quick, 0, quick.length);
				seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
			}
		}
		seq.add(seqOf);
		
		seqOf = new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		// Same scheme as the certificates: null gives an empty list, otherwise one hash per
		// revocation entry in order.
		if(crls != null){
			int sizeOfCRLs = crls.size();
			RevocationInfoChoice crl;
			byte[] quick, hashValue;
			for(int i=0; i<sizeOfCRLs;i++){
				crl = crls.get(i);
				quick = crl.getASN1Object().encode();
				//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
				hashValue = hasher.hash(algInfo, quick, 0, quick.length);
				seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
			}
		}
		seq.add(seqOf);
		
		seqOf = new net.belrerix.pki.encoding.asn1.SequenceOf(seqOfType);
		// Each attribute adds one hash per value, so an attribute with three values adds three
		// entries. An attribute with no values makes hashAttributeValue throw, which aborts
		// construction.
		if(unsignedAttrs != null){
			int sizeOfAttrs = unsignedAttrs==null?0:unsignedAttrs.size();
			for(int i=0; i<sizeOfAttrs; i++){
				byte[][] hashValues = this.hashAttributeValue(unsignedAttrs.get(i), algInfo, hasher);
				for(byte[] hashValue : hashValues){
					seqOf.add(new net.belrerix.pki.encoding.asn1.OctetString(hashValue));
				}
			}
		}
		seq.add(seqOf);
	}
	
	/**
	 * Hashes b1 followed by b2 as one buffer. For example, a 3-byte type encoding and a 5-byte
	 * value encoding give an 8-byte buffer, with the value starting at offset 3.
	 */
	private static byte[] hash(AlgorithmIdentifier alg, Hashable hasher, byte[] b1, byte[] b2) throws PkiException{
		byte[] quick = new byte[b1.length + b2.length];
		System.arraycopy(b1, 0, quick, 0, b1.length);
		System.arraycopy(b2, 0, quick, b1.length, b2.length);
		
		//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
		return hasher.hash(alg, quick, 0, quick.length);
	}
	
	
	/**
	 * certificatesHashIndex的内容（当字段certificatesHashIndex内容为空时，返回也为空集合）
	 * @return certificatesHashIndex的内容
	 */
	public ArrayList<byte[]> getCertificatesHashIndex() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		// Copies each OCTET STRING value into a new list in stored order, so changing the returned
		// list does not alter the sequence.
		item = seq.get("certificatesHashIndex");
		net.belrerix.pki.encoding.asn1.SequenceOf seqOf = (net.belrerix.pki.encoding.asn1.SequenceOf)item;
		ArrayList<byte[]> expect = new ArrayList<byte[]>();
		int size = seqOf.size();
		for(int i=0; i<size; i++){
			expect.add(((net.belrerix.pki.encoding.asn1.OctetString)seqOf.get(i)).getValue());
		}
		return expect;
	}
	
	/**
	 * crlsHashIndex的内容（当字段crlsHashIndex内容为空时，返回也为空集合）
	 * @return crlsHashIndex的内容
	 */
	public ArrayList<byte[]> getCrlsHashIndex() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		// Same extraction as for certificates, applied to the CRL hash field.
		item = seq.get("crlsHashIndex");
		net.belrerix.pki.encoding.asn1.SequenceOf seqOf = (net.belrerix.pki.encoding.asn1.SequenceOf)item;
		ArrayList<byte[]> expect = new ArrayList<byte[]>();
		int size = seqOf.size();
		for(int i=0; i<size; i++){
			expect.add(((net.belrerix.pki.encoding.asn1.OctetString)seqOf.get(i)).getValue());
		}
		return expect;
	}
	
	/**
	 * unsignedAttrValuesHashIndex的内容（当字段unsignedAttrValuesHashIndex的内容为空时，返回也为空集合）
	 * @return unsignedAttrValuesHashIndex的内容
	 */
	public ArrayList<byte[]> getUnsignedAttrValuesHashIndex() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		// Same extraction, applied to the attribute-value hash field.
		item = seq.get("unsignedAttrValuesHashIndex");
		net.belrerix.pki.encoding.asn1.SequenceOf seqOf = (net.belrerix.pki.encoding.asn1.SequenceOf)item;
		ArrayList<byte[]> expect = new ArrayList<byte[]>();
		int size = seqOf.size();
		for(int i=0; i<size; i++){
			expect.add(((net.belrerix.pki.encoding.asn1.OctetString)seqOf.get(i)).getValue());
		}
		return expect;
	}
	
	
	/**
	 * 哈希算法信息
	 * @return 哈希算法信息
	 */
	public AlgorithmIdentifier getHashIndAlgorithm() throws PkiException{
		net.belrerix.pki.encoding.asn1.ASN1Object item;
		item = seq.get("hashIndAlgorithm");
		// Builds a new AlgorithmIdentifier around the stored field on each call.
		return new AlgorithmIdentifier((net.belrerix.pki.encoding.asn1.Sequence)item);
	}
	
	/**
	 * Returns the sequence object held by this instance, not a new one.
	 */
	public net.belrerix.pki.encoding.asn1.ASN1Object getASN1Object() {		
		return this.seq;
	}
	
	public static net.belrerix.pki.encoding.asn1.SequenceType getASN1Type(){
		return ATSHashIndexV3.type;
	}
	
	/**
	 * 判断哈希值
	 * 
	 * 返回值为“true”当且仅当满足以下全部条件时
	 * - （证书集中没有或有多张证书）；且
	 * 		certificatesHashIndex字段中每个条目，其内容与证书集中的某个证书的DER
	 *        编码经字段hashIndAlgorithm的值计算的的哈希值相同；且
	 * - （CRL集合被缺省或者包含多个CRL）；且
	 * 		crlsHashIndex字段的每个条目，其内容与CRL集合中某个CRL的DER编码经字
	 * 		段hashIndAlgorithm值计算的散列值相同；且
	 * - （未签名属性被缺省或者至少有一个属性）；且
	 * 		unsignedAttrValuesHashIndex字段的每个条目，其内容与某个属性值的哈希值相
	 * 			同，其中，属性哈希值通过将属性的属性类型的DER编码与每个属性值的DER
	 * 			编码相连接后，对其结果采用字段hashIndAlgorithm的值来计算。
	 * 
	 * @param certs 用于判定哈希值的证书集
	 * @param crls 用于判定哈希值的crls
	 * @param unsignedAttrs 用于判定哈希值的未签名属性集
	 * @param hasher 哈希值计算引擎
	 * @return true：全部包含；false：不包含或出错
	 */
	public boolean isIncludedIn(CertificateSet certs, RevocationInfoChoices crls, Attributes unsignedAttrs, Hashable hasher){
		try {
			// Recomputes hashes from the supplied sets with the stored algorithm. For each of the
			// three lists, every stored entry must appear among the recomputed ones, while extra
			// supplied items are allowed. Checking stops at the first list that fails. Any
			// PkiException, including one from an attribute with no values, yields false.
			AlgorithmIdentifier alg = this.getHashIndAlgorithm();
			
			//CertsHashIndex
			ArrayList<byte[]> expect;
			ArrayList<byte[]> actual;
			boolean isIncluded;
			expect = this.getCertificatesHashIndex();
			// A null certificate set gives an empty recomputed list, so this step passes only when
			// the stored certificate list is empty too.
			actual = this.getCertsHash(certs, alg, hasher);
			isIncluded = this.isIncludedIn(expect, actual);
			if(!isIncluded){
				return false;
			}
			
			//CRLsHashIndex
			expect = this.getCrlsHashIndex();
			actual = this.getCRLsHash(crls, alg, hasher);
			isIncluded = this.isIncludedIn(expect, actual);
			if(!isIncluded){
				return false;
			}	
			
			//unsignedAttrValuesHashIndex
			expect = this.getUnsignedAttrValuesHashIndex();
			actual = this.getAttrValuesHash(unsignedAttrs, alg, hasher);
			isIncluded = this.isIncludedIn(expect, actual);
			
			return isIncluded;
		} catch (PkiException e) {
			return false;
		}
	}

	/**
	 * Follows the constructor's certificate hashing so recomputed values line up with stored
	 * entries; a null set gives an empty list.
	 */
	private ArrayList<byte[]> getCertsHash(CertificateSet certs, AlgorithmIdentifier alg, Hashable hasher) throws PkiException{
		ArrayList<byte[]> actual = new ArrayList<byte[]>();
		
		if(certs == null){
			return actual;
		}
		
		int sizeOfCerts = certs.size();
		byte[] quick, hash;
		//CertsHashIndex
		for(int i=0; i<sizeOfCerts; i++){
			quick = certs.get(i).getASN1Object().encode();
			//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
			hash = hasher.hash(alg, quick, 0, quick.length);
			actual.add(hash);
		}

		return actual;
	}
	
	/**
	 * Counterpart of getCertsHash for revocation entries; a null set gives an empty list.
	 */
	private ArrayList<byte[]> getCRLsHash(RevocationInfoChoices crls, AlgorithmIdentifier alg, Hashable hasher) throws PkiException{
		ArrayList<byte[]> actual = new ArrayList<byte[]>();
		
		if(crls == null){
			return actual;
		}
		
		byte[] quick, hash;
		//CRLsHashIndex
		int sizeOfCRLs = crls.size();
		for(int i=0; i<sizeOfCRLs; i++){
			quick = crls.get(i).getASN1Object().encode();
			//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
			hash = hasher.hash(alg, quick, 0, quick.length);
			actual.add(hash);
		}
	
		return actual;
	}
	
	/**
	 * Flattens the per-value hashes of each attribute in order; null or empty attributes give an
	 * empty list.
	 */
	private ArrayList<byte[]> getAttrValuesHash(Attributes unsignedAttrs, AlgorithmIdentifier alg, Hashable hasher) throws PkiException{
		ArrayList<byte[]> actual = new ArrayList<byte[]>();
		int sizeOfAttrs = unsignedAttrs==null?0:unsignedAttrs.size();
		byte[][] hashs;
		//unsignedAttrValuesHashIndex
		for(int i=0; i<sizeOfAttrs; i++){
			hashs = this.hashAttributeValue(unsignedAttrs.get(i), alg, hasher);
			for(byte[] hash : hashs){
				actual.add(hash);
			}
		}
		
		return actual;
	}
	
	/**
	 * 
	 * @param expect 文档中哈希值（可以被“计算得到的哈希值”包含）
	 * @param actual  计算得到的哈希值（可能”包含“了“文档中的哈希值”）
	 */
	private boolean isIncludedIn(ArrayList<byte[]> expect, ArrayList<byte[]> actual){
		// Tests containment, not equality. An empty expect list returns true, and several equal
		// expect entries can all match the same actual entry. The cost is the expect size times
		// the actual size in comparisons.
		for(byte[] expectItem : expect){
			if(!this.isIncludedIn(expectItem, actual)){
				return false;
			}
		}
		return true;
	}
	
	private boolean isIncludedIn(byte[] expectItem, ArrayList<byte[]> actual){
		for(byte[] actualItem : actual){
			// Compares byte content, not array identity.
			if(Arrays.equals(expectItem, actualItem)){
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * 哈希属性值
	 * @param item 要哈希的属性
	 * @param hashAlg 哈希算法信息
	 * @param hasher 哈希器
	 * @return 属性哈希值
	 */
	public static byte[][] hashAttributeValue(Attribute item, AlgorithmIdentifier hashAlg, Hashable hasher) throws PkiException {
		// Returns one hash per value, in value-set order. Each hash covers element 0 of the
		// attribute's encoding followed by that value's encoding. The first encoding is computed
		// once and reused for every value.
		SetOf valueSet = item.getValue();
		int valueCount = valueSet.size();
		// An attribute with an empty value set is rejected instead of contributing no hashes.
		if(valueCount == 0){
			throw new PkiException("no attribute value");
		}
		
		byte[] quick1 = item.getASN1Object().get(0).encode();
		byte[][] hashValues = new byte[valueCount][];
		for(int i=0; i<valueCount; i++){
			byte[] quick2 = valueSet.get(i).encode();
			hashValues[i] = hash(hashAlg, hasher, quick1, quick2);
		}
		
		return hashValues;
	}
	
	/**
	 * 哈希属性值
	 * @param item 要哈希的属性
	 * @param index 用于代表属性值的索引
	 * @param hashAlg 哈希算法信息
	 * @param hasher 哈希器
	 * @return 属性哈希值
	 */
	public static byte[] hashAttributeValue(Attribute item, int index, AlgorithmIdentifier hashAlg, Hashable hasher) throws PkiException {
		SetOf valueSet = item.getValue();
		int valueCount = valueSet.size();
		if(valueCount == 0){
			throw new PkiException("no attribute value");
		}
		// Valid indexes run from 0 to valueCount-1; with two values, index 2 throws.
		if(index < 0 || index >= valueCount){
			throw new PkiException("no such attribute value,out of range");
		}
		byte[] quick1 = item.getASN1Object().get(0).encode();
		byte[] quick2 = valueSet.get(index).encode();
		byte[] hashValue = hash(hashAlg, hasher, quick1, quick2);
		return hashValue;
	}
	
	/**
	 * 与提供的证书进行匹配，判定提供的证书的哈希值是否在certificatesHashIndex中
	 * @param cert 要与证书哈希索引项进行匹配的证书
	 * @param hasher 哈希值计算引擎
	 * @return true：包含；false：不包含
	 */
	public boolean match(CertificateChoices cert, Hashable hasher) {
		try {
			// Returns on the first stored entry that equals the certificate's hash. A failure
			// reading the fields or hashing gives false rather than an exception.
			ArrayList<byte[]> certs = this.getCertificatesHashIndex();
			AlgorithmIdentifier alg = this.getHashIndAlgorithm();
					
			for(byte[] hashValue : certs){
				if(match(hashValue, cert, alg, hasher)){
					return true;
				}
			}
			
			return false;
		} catch (PkiException e) {
			return false;
		}
	}
	
	/**
	 * Encodes and hashes the certificate anew on each call, then compares the result byte for byte
	 * with one stored entry.
	 */
	private boolean match(byte[] certHashValue, CertificateChoices cert, AlgorithmIdentifier alg, Hashable hasher) throws PkiException{
		byte[] quick = cert.getASN1Object().encode();
		//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
		byte[] hashValue = hasher.hash(alg, quick, 0, quick.length);
		return Arrays.equals(certHashValue, hashValue);
	}
	
	
	
	/**
	 * 与提供的CRL进行匹配，判定该CRL是否在crls哈希索引项中
	 * @param crl 要与crls哈希索引项进行匹配的CRL
	 * @param hasher 哈希值计算引擎
	 * @return true：包含，false：不包含
	 */
	public boolean match(RevocationInfoChoice crl, Hashable hasher){
		try {
			// Same lookup as for certificates, against the CRL hash list.
			ArrayList<byte[]> crls = this.getCrlsHashIndex();
			AlgorithmIdentifier alg = this.getHashIndAlgorithm();
					
			for(byte[] hashValue : crls){
				if(match(hashValue, crl, alg, hasher)){
					return true;
				}
			}
			
			return false;
		} catch (PkiException e) {
			return false;
		}
	}
	
	/**
	 * Encodes and hashes the revocation entry anew on each call, then compares the result with one
	 * stored entry.
	 */
	private boolean match(byte[] crlHashValue, RevocationInfoChoice crl, AlgorithmIdentifier alg, Hashable hasher) throws PkiException{
		byte[] quick = crl.getASN1Object().encode();
		//规定哈希必须要用DER编码，所以这个字节数组一定是DER编码的
		byte[] hashValue = hasher.hash(alg, quick, 0, quick.length);
		return Arrays.equals(crlHashValue, hashValue);
	}
	
	
	/**
	 * 与提供的属性值索引进行匹配，判定该属性值的哈希值是否在unsignedAttrValuesHashIndex中
	 * @param attr 用于算出hash值的属性
	 * @param index 属性值的索引
	 * @param hasher 哈希值计算引擎
	 * @return true：包含，false：不包含
	 */
	public boolean match(Attribute attr, int index, Hashable hasher){
		try {
			ArrayList<byte[]> hashs = this.getUnsignedAttrValuesHashIndex();
			AlgorithmIdentifier alg = this.getHashIndAlgorithm();
			
			// The chosen value is hashed once before the loop. An out-of-range index or empty
			// value set throws here, which the catch turns into false.
			byte[] myHashValue = hashAttributeValue(attr, index, alg, hasher);
			
			for(byte[] hashValue : hashs){
				if(Arrays.equals(hashValue, myHashValue)){
					return true;
				}
			}
			
			return false;
		} catch (PkiException e) {
			return false;
		}
	}
	


}
