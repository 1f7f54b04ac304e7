/*
 * Verifies one CMS signer in two phases: construct the object, feed the signed content through
 * update in as many pieces as needed, then call verify. Without signed attributes, the content
 * streams straight into a signature verifier built from the signer's certificate. With them, the
 * content is hashed with the signer's digest algorithm, and the signature is later checked over
 * the encoded attributes. Exactly one of hashObj and verifyObj is set after construction.
 */
package net.belrerix.pki.impl.jce;

import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.ObjectIdentifierType;
import net.belrerix.pki.encoding.asn1.OctetString;
import net.belrerix.pki.encoding.asn1.OctetStringType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.pki.Attribute;
import net.belrerix.pki.encoding.asn1.pki.Attributes;
import net.belrerix.pki.encoding.asn1.pki.cms.SignerInfo;
import net.belrerix.pki.global.IHash;
import net.belrerix.pki.global.IVerify;

class VerifyHandle {
	IHash hashObj;
	IVerify verifyObj;
	
	/**
	 * The presence of signed attributes fixes the mode. verify re-reads getSignedAttrs to pick its
	 * branch, so it expects the same SignerInfo.
	 */
	VerifyHandle(JCEPki pki,SignerInfo si,JCEX509Certificate cert) throws PkiException {
		if(si.getSignedAttrs()==null) {
			verifyObj=cert.newVerifyObject(si.getTrueSignatureAlgorithm(), true);
			if(verifyObj==null)throw new PkiException("create verify object fail");
		}
		else {
			hashObj=pki.getHashObject(si.getDigestAlgorithm().getOid());
			if(hashObj==null)throw new PkiException("create hash object fail");
		}
	}
	
	/**
	 * Pieces must arrive in content order, because both the digest and the direct verifier consume
	 * them as one stream.
	 */
	void update(byte[] data,int off,int len)throws PkiException {
		if(hashObj!=null)hashObj.update(data, off, len);
		else verifyObj.verifyUpdate(data, off, len);
	}
	
	void verify(SignerInfo si,JCEX509Certificate cert,String contentType)throws PkiException {
		Attributes signedAttrs=si.getSignedAttrs();
		if(signedAttrs==null) {
			if(!verifyObj.verifyFinal(si.getSignature()))throw new PkiException("verify signature fail");
		}
		else {
			// The digest is finished before any attribute check. The checks then run contentType,
			// then messageDigest, then the signature, and each failure throws PkiException.
			byte[] value=hashObj.doFinal();
			//验ContentType属性
			if(!matchContentType(signedAttrs,contentType))throw new PkiException("ContentType mismatch");
			//验MessageDigest属性
			if(!matchMessageDigest(signedAttrs,value))throw new PkiException("MessageDigest mismatch");
			//验签
			byte[] tbs=signedAttrs.getASN1Object().encode();
			// A verifier is created only now because the constructor made none in this mode. Here
			// the signature covers the encoded attribute set, not the content itself.
			verifyObj=cert.newVerifyObject(si.getTrueSignatureAlgorithm(), true);
			if(verifyObj==null)throw new PkiException("create verify object fail");
			verifyObj.verifyUpdate(tbs, 0, tbs.length);
			if(!verifyObj.verifyFinal(si.getSignature()))throw new PkiException("verify signature fail");
		}
	}
	
	private boolean matchContentType(Attributes attrs,String contentType)throws PkiException {
		// A null contentType skips the check entirely, even when the attribute is absent.
		// Otherwise the attribute must hold exactly one value that converts to an object
		// identifier, compared by its dotted string.
		if(contentType==null)return true; //不验证
		Attribute attr=attrs.get("1.2.840.113549.1.9.3");
		if(attr==null)throw new PkiException("no ContentType Attribute");
		SetOf setof=attr.getValue();
		if(setof.size()!=1)throw new PkiException("bad ContentType Attribute");
		ASN1Object value=setof.get(0);
		ASN1Object oid=value.to(ObjectIdentifierType.getInstance());
		if(oid==null)throw new PkiException("bad ContentType Attribute");
		return contentType.equals(((ObjectIdentifier)oid).getString());
	}
	
	private boolean matchMessageDigest(Attributes attrs,byte[] digest)throws PkiException {
		// Unlike the content type, this check is never skipped. A missing attribute, a value count
		// other than one, or a non-octet-string value throws, while a differing digest compared
		// byte by byte returns false.
		Attribute attr=attrs.get("1.2.840.113549.1.9.4");
		if(attr==null)throw new PkiException("no MessageDigest Attribute");
		SetOf setof=attr.getValue();
		if(setof.size()!=1)throw new PkiException("bad MessageDigest Attribute");
		ASN1Object value=setof.get(0);
		ASN1Object octs=value.to(OctetStringType.getInstance());
		if(octs==null)throw new PkiException("bad MessageDigest Attribute");
		return Arrays.equals(digest, ((OctetString)octs).getValue());
	}

}
