/*
 * Wraps an ASN.1 TimeStampResp sequence whose element 0 is a PKIStatusInfo and whose optional
 * element 1 is the time-stamp token, a CMS ContentInfo holding SignedData. Constructors either
 * check an existing sequence against the registered schema, decode DER bytes, or build the
 * sequence from a status and an optional token. Readers return the token as SignedData, as raw
 * ASN.1 or as DER bytes, and getTstInfo unwraps the encapsulated TSTInfo. The static
 * verifyTimeStamp overloads share one order: structural checks in verifyBefore, the signature
 * check on signer 0, then content and certificate checks in verifyAfter.
 */
package net.belrerix.pki.encoding.asn1.pki.tsp;

import java.util.ArrayList;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.InstanceOfType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.ExtKeyUsageExtension;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.NamedBitStringExtension;
import net.belrerix.pki.encoding.asn1.pki.Verifible;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.cms.EncapsulatedContentInfo;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;

public final class TimeStampResp
{
	/**
	 * Schema fetched once from the shared type manager; every match and decode in this class uses
	 * it, and the cast requires the registered "TimeStampResp" entry to be a sequence type.
	 */
	private static final SequenceType type =
		(SequenceType)ASN1TypeManager.getInstance().get("TimeStampResp");

	/**
	 * Used only to decode the caller's ContentInfo bytes in the int-status constructor.
	 */
	private static final InstanceOfType contentInfoType =
		(InstanceOfType)ASN1TypeManager.getInstance().get("ContentInfo");

	/**
	 * All getters read this by position, so the order status first, token second must be kept.
	 */
	private Sequence seq;

	/**
	 * Content type the encapsulated content must carry: getTstInfo throws on any other value,
	 * while verifyAfter returns false.
	 */
	public static final String TSTINFO_OID = "1.2.840.113549.1.9.16.1.4";

	/**
	 * Rejecting a non-matching sequence here lets the positional casts in the getters rely on its
	 * shape.
	 */
	public TimeStampResp( Sequence seq )throws PkiException{
		if( !type.match(seq) ){
			throw new PkiException("not TimeStampResp");
		}
		this.seq = seq;
	}

	public TimeStampResp( PKIStatusInfo status , SignedData  timeStampToken )
			throws PkiException{
		if( status == null ){
			throw new PkiException("status is null");
		}
		// Status goes in first and the token second, the positions that getStatus and the token
		// getters read.
		seq = new Sequence(type);
		seq.add( status.getASN1Object() );
		// A null token leaves a one-element response that carries only the status.
		if( timeStampToken != null ){
			seq.add( timeStampToken.getContentInfo() );
		}
	}

	public TimeStampResp( SignedData timeStampToken )throws PkiException{
		// Status 0 means granted, per the int-status constructor's doc; the other two
		// PKIStatusInfo arguments are left null.
		this(new PKIStatusInfo(0,null,null),timeStampToken );
	}

	/**
	 * 构造一个TimeStampResp对象
	 *
	 * @param status 0 -- granted, 1 -- grantedWithMods
	 * @param contentInfo 是ContentInfo编码
	 * @throws PkiException
	 */
	public TimeStampResp( int status , byte[] contentInfo )throws PkiException{
		// Only 0 (granted) and 1 (grantedWithMods) are accepted, because this form always appends
		// a token.
		if( status != 0 &&
		    status != 1 ){
			throw new PkiException("bad status");
		}
		seq = new Sequence(type);
		seq.add( new PKIStatusInfo(status,null,null).getASN1Object() );
		// The bytes must decode as a ContentInfo; the decoded object is stored directly as element
		// 1.
		seq.add( ASN1Object.decode(contentInfo,contentInfoType) );
	}

	public TimeStampResp( PKIStatusInfo status )throws PkiException{
		if( status == null ){
			throw new PkiException("status is null");
		}
		seq = new Sequence(type);
		seq.add( status.getASN1Object() );
	}

	public TimeStampResp( byte[] encode , int offset , int length )
			throws PkiException{
		// Decodes encode[offset, offset+length) against the schema; a null result is treated as a
		// mismatch.
		ASN1Object obj = ASN1Object.decode(encode,offset,length,type);
		if( obj == null ){
			throw new PkiException("not TimeStampResp");
		}
		seq = (Sequence)obj;
	}

	public TimeStampResp( byte[] encode )throws PkiException{
		// A null array throws NullPointerException here, before any decoding.
		this( encode , 0 , encode.length );
	}

	public static TimeStampResp decode( byte[] data ) throws PkiException{
		return new TimeStampResp(data);
	}

	public PKIStatusInfo getStatus()throws PkiException{
		return new PKIStatusInfo((Sequence)seq.get(0));
	}

	public SignedData getTimeStampTokenObject()throws PkiException{
		// Position 1 holds the token when there is one; null is passed on to mean a status-only
		// response.
		ASN1Object obj = seq.get(1);
		if( obj == null ){
			return null;
		}

		return new SignedData( (Sequence)obj );
	}

	public ASN1Object getTimeStampTokenASN1Object()throws PkiException{
		ASN1Object obj = seq.get(1);
		if( obj == null ){
			return null;
		}

		return obj;
	}

	/**
	 * Returns null only when there is no token; a token whose content type is not TSTInfo, or
	 * whose content is detached, throws instead.
	 */
	public TSTInfo getTstInfo()throws PkiException{
		byte[] data;
		SignedData sign = getTimeStampTokenObject();
		if( sign == null ){
			return null;
		}
		EncapsulatedContentInfo contentInfo =sign.getEncapContentInfo();

		if( !contentInfo.getContentType().equals(TSTINFO_OID) ){
			throw new PkiException("no tstinfo");
		}

		ASN1Object content = contentInfo.getContent();
		if( content == null ){
			throw new PkiException("signedData is detached");
		}
		// An OctetString is unwrapped to its value bytes, which are the DER of the TSTInfo; any
		// other content object is re-encoded whole, so TSTInfo is given DER bytes either way.
		if( content instanceof OctetString ){
			data =  ((OctetString)content).getValue();
		}else{
			data = content.encode();
		}

		return new TSTInfo(data);
	}

	public byte[] getTimeStampToken()throws PkiException{
		ASN1Object obj = seq.get(1);
		if( obj == null ){
			return null;
		}
		return obj.encode();
	}

	/**
	 * 验证TimeStampResp
	 *
	 * @param verifier 使用的验证器
	 * @param hasher 用于摘要的哈希器
	 * @return 验证是否成功
	 * @throws PkiException 各种异常
	 */
	public boolean verify( Verifible verifier , Hashable hasher )
	throws PkiException{
		// A missing token throws rather than returning false.
		SignedData signedData = getTimeStampTokenObject();
		if( signedData == null ){
			throw new PkiException("no timestamp token");
		}
		return verifyTimeStamp( signedData , verifier , hasher );
	}

	/**
	 * 验证TimeStampResp
	 *
	 * @param verifier 使用的验证器
	 * @param hasher 用于摘要的哈希器
	 * @param cert 用来验证SignerInfo的证书
	 * @return 验证是否成功
	 * @throws PkiException 各种异常
	 */
	public boolean verify( Verifible verifier , Hashable hasher , X509Certificate cert )
	throws PkiException{
		// Same as the two-argument verify, except that signer 0 is checked with the given
		// certificate.
		SignedData signedData = getTimeStampTokenObject();
		if( signedData == null ){
			throw new PkiException("no timestamp token");
		}
		return verifyTimeStamp( signedData , verifier , hasher , cert );
	}

	public Sequence getASN1Object(){
		 return seq;
	}

	public byte[] derEncode()throws PkiException{
		return seq.encode();
	}

	public static SequenceType getASN1Type(){ return type; }

	/**
	 * Fixed order: argument checks, verifyBefore, the signature of signer 0, then verifyAfter.
	 * Each later step runs only after the earlier ones pass, and any failing step either returns
	 * false or throws.
	 */
	public static boolean verifyTimeStamp( SignedData signedDataObj ,
			Verifible verifier , Hashable hasher )throws PkiException{
		if( verifier == null ){
			throw new PkiException("no verifier");
		}
		if( hasher == null ){
			throw new PkiException("no hasher");
		}

		if( !verifyBefore(signedDataObj) ){
			return false;
		}

		// Index 0 is the only signer, because verifyBefore has already required a count of exactly
		// one.
		if( !signedDataObj.verify(0,verifier,hasher) ){
			return false;
		}

		return verifyAfter( signedDataObj );
	}

	public static boolean verifyTimeStamp( SignedData signedDataObj ,
			Verifible verifier , Hashable hasher  ,
			X509Certificate cert ) throws PkiException{
		if( verifier == null ){
			throw new PkiException("no verifier");
		}
		if( hasher == null ){
			throw new PkiException("no hasher");
		}

		if( !verifyBefore(signedDataObj) ){
			return false;
		}

		// As in the overload above, but the signature is checked with the explicit certificate.
		if( !signedDataObj.verify(0,verifier,hasher,cert) ){
			return false;
		}

		return verifyAfter( signedDataObj );
	}

	public static boolean verifyTimeStamp( SignedData signedDataObj ,
			Verifible verifier , Hashable hasher ,
			Iterator< X509Certificate > it  ) throws PkiException{
		if( verifier == null ){
			throw new PkiException("no verifier");
		}
		if( hasher == null ){
			throw new PkiException("no hasher");
		}

		if( !verifyBefore(signedDataObj) ){
			return false;
		}

		// The iterator supplies candidate certificates to SignedData.verify for signer 0.
		if( !signedDataObj.verify(0,verifier,hasher,it) ){
			return false;
		}

		return verifyAfter( signedDataObj );
	}

	/**
	 * Structural preconditions; every failure throws, so this returns true or does not return at
	 * all. For example, a token with two SignerInfos throws with the count 2 appended to the
	 * message.
	 */
	private static boolean verifyBefore( SignedData signedDataObj )
			throws PkiException {
		if( !signedDataObj.isContentInfo() ){
			throw new PkiException("no contentInfo");
		}
		if( signedDataObj.isDetached() ){
			throw new PkiException("signeddata detached");
		}
		int count = signedDataObj.getSignerInfoCount();
		if( count != 1 ){
			throw new PkiException("bad timstamp signerInfo count"+count);
		}
		return true;
	}

	/**
	 * Runs after the signature check. A wrong content type returns false; old PKCS#7 form, content
	 * that fails to parse as TSTInfo, a missing signing-certificate attribute, or an unsuitable
	 * signer certificate all throw.
	 */
	private static boolean verifyAfter( SignedData signedDataObj )
			throws PkiException {
		EncapsulatedContentInfo contentInfo =signedDataObj.getEncapContentInfo();

		// Throws only when both hold: the content is not an EncapsulatedContentInfo and isQ7 is
		// false.
		if( !contentInfo.isEncapsulatedContentInfo() &&
			!signedDataObj.isQ7() ){
			throw new PkiException("old pkcs#7 signeddata");
		}

		if( !contentInfo.getContentType().equals(TSTINFO_OID) ){
			return false;
		}

		byte[] data;
		ASN1Object content = contentInfo.getContent();
		if( content instanceof OctetString ){
			data =  ((OctetString)content).getValue();
		}else{
			data = content.encode();
		}

		// parsed only to make sure the content is a valid TSTInfo
		new TSTInfo(data);

		// Either the v1 or the v2 signing-certificate attribute on signer 0 is enough.
		if( !signedDataObj.hasSigningCertificateAttribute(0) &&
			!signedDataObj.hasSigningCertificateV2Attribute(0) ){
			throw new PkiException("timestamp no SigningCertificateAttribute attribute or SigningCertificateAttributeV2 attribute");
		}

		X509Certificate signCert = signedDataObj.getSignCert(0);
		// The signer-0 certificate must pass checkTimeStampCert, or this method throws.
		checkTimeStampCert(signCert);

		return true;
	}

	/* 只对timstamp中的证书进行检查*/
	private static void checkTimeStampCert( X509Certificate signCert )
			throws PkiException {
		Extensions exts = signCert.getExtensions();
		if( exts == null ){
			throw new PkiException("timestamp cert no extension");
		}

		Extension ext = exts.get("2.5.29.37");
		if( ext == null ){
			throw new PkiException("timestamp cert no ext keyusage extension");
		}

		ExtKeyUsageExtension extKu =
			(ExtKeyUsageExtension)ext.getExtensionObject();
		boolean found = false;
		// Linear scan that stops at the first match; an empty purpose list leaves found false and
		// throws.
		for( int i = 0 , count = extKu.size(); i < count; i++ ){
			if( extKu.get(i).equals("1.3.6.1.5.5.7.3.8") ){
				found = true;
				break;
			}
		}
		if( !found ){
			throw new PkiException("timestamp cert not timstamping extkeyusage");
		}

		// A certificate without a key usage extension passes this check.
		ext = exts.get("2.5.29.15");
		if( ext != null ){
			NamedBitStringExtension ku =
				(NamedBitStringExtension)ext.getExtensionObject();
			if( !ku.isSet(0) && !ku.isSet(1) ){
				throw new PkiException("timestamp cert digitalSignature or nonRepudiation not set");
			}
		}
	}

    /**
     * Requires a token with exactly one SignerInfo, and throws if there is no token or the count
     * differs; the attribute is then added to that single signer.
     */
    public void addUnsignedAttrs(Attribute attr)throws PkiException{
    	SignedData signedData = getTimeStampTokenObject();
		if( signedData == null ){
			throw new PkiException("no timestamp token");
		}

		ArrayList<SignerInfo> signerInfos = signedData.getSignerInfos();
		
		if(signerInfos.size() != 1){
			throw new PkiException("bad timestamp token");
		}
		
		SignerInfo signerInfo = signerInfos.get(0);
		
		signerInfo.addUnsignedAttrs(true,attr);
    }
}
