package net.belrerix.pki.encoding.asn1.pki;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.UnsupportedException;
import net.belrerix.pki.encoding.Base64;
import net.belrerix.pki.encoding.asn1.ASN1Data;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1Type;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**<pre>
 * 表示ASN.1编码的CRL
 * 
 * 
 * CertificateList  ::=  SEQUENCE  {
 *    tbsCertList          TBSCertList,
 *    signatureAlgorithm   AlgorithmIdentifier,
 *    signatureValue       BIT STRING  }
 *    
 *  TBSCertList  ::=  SEQUENCE  {
 *	         version                 Version OPTIONAL,
 *	                                      -- if present, must be v2
 *	         signature               AlgorithmIdentifier,
 *	         issuer                  Name,
 *	         thisUpdate              Time,
 *	         nextUpdate              Time OPTIONAL,
 *	         revokedCertificates     SEQUENCE OF SEQUENCE  {
 *	              userCertificate         CertificateSerialNumber,
 *	              revocationDate          Time,
 *	              crlEntryExtensions      Extensions OPTIONAL
 *	                                      -- if present, version must be v2
 *	                                   }  OPTIONAL,
 *	         crlExtensions           [0]  EXPLICIT Extensions OPTIONAL
 *	                                      -- if present, version must be v2
 *	                               }
 * </pre>*/
public final class X509CRL
{
	/**
	 * Schema registered under the name "CRL", shared by every instance; constructors validate
	 * input against it and decoding uses it.
	 */
	private static final ASN1Type type;
	/**
	 * Parsed structure; field accessors resolve paths such as "tbsCertList.issuer" against it.
	 */
	private ASN1Data crl;
	/**
	 * The DER bytes exactly as given (a copied slice for byte input, seq.encode() for the Sequence
	 * constructor), used for derEncode and pemEncode.
	 */
	private byte[] encode;
	
	/**
	 * Version values as stored in the optional version field; a CRL without that field reports V1.
	 */
	public static final int V1	= 0;
	public static final int V2	= 1;
	
	/**
	 * Results of getCertStatus; UNDETERMINED means the certificate was not found revoked but the
	 * matched scopes did not cover every reason bit.
	 */
	public static final int UNREVOKED	= 0;
	public static final int REVOKED		= 1;
	public static final int UNDETERMINED= 2;
	
	public static final int UNSPECIFIED		    = 0;
	public static final int KEY_COMPROMISE 			= 1;
	public static final int CA_COMPROMISE 			= 2;
	public static final int AFFILIATION_CHANGED 	= 3;
	public static final int SUPPERSEDED 			= 4;
	public static final int CESSATION_OF_OPERATION 	= 5;
	public static final int CERTIFICATE_HOLD 		= 6;
	public static final int REMOVE_FROM_CRL			= 8;
	public static final int PRIVILEGE_WITHDRAWN		= 9;
	public static final int AA_COMPROMISE 			= 10;  
	
	/**
	 * Runs once at class load, so the "CRL" type must be registered with the manager before this
	 * class is first used.
	 */
	static
	{
		ASN1TypeManager asn1 = ASN1TypeManager.getInstance();
		type = asn1.get("CRL");
	}
	
	/**从ASN.1序列构造CRL
	 * @param seq 编码的CRL
	 * @throws PkiException 传入的CRL数据不正确
	 * */
	public X509CRL(Sequence seq) throws PkiException
	{
		// Rejects a sequence whose structure does not fit the CRL schema before anything is
		// stored.
		if( type.match(seq) == false )
			throw new PkiException("bad crl");
		
		this.crl = new ASN1Data("CRL",seq);
		this.encode = seq.encode();
	}
	
	/**
	 * Accepts DER, Base64 or PEM bytes; the first byte picks the format (see init).
	 */
	public X509CRL(byte[] input) throws PkiException
	{
		init(input,0,input.length);
	}
	
	public X509CRL(byte[] input, int offset, int len) throws PkiException
	{
		init(input,offset,len);
	}
	
	/**
	 * Accepts Base64 or PEM text only; a string holding raw DER is rejected.
	 */
	public X509CRL(String input) throws PkiException
	{
		init(input);
	}
	

	
	public static X509CRL decode(byte[] input) throws PkiException
	{
		return new X509CRL(input);
	}

	/**
	 * Validates the range, then dispatches on input[offset]: '0' is 0x30, the DER SEQUENCE tag;
	 * 'M' is the first Base64 character of any data starting with 0x30; '-' opens a PEM header.
	 * Any other first byte throws.
	 */
	private void init(byte[] input, int offset,int len) throws PkiException
	{
		if ( input == null || offset < 0 || len <= 0 )
			throw new PkiException("bad input param");
		
		if ( offset + len > input.length )
			throw new PkiException("bad input param");
		
		if(input[offset] == (byte)'0')
		{	//DER
			initDer(input,offset,len);
		}
		else if(input[offset] == 'M')
		{
			//BASE64
			String base64 = null;
			try
			{
				// The byte slice is read as UTF-8 text before Base64 decoding; only the
				// offset..offset+len range is used.
				base64 = new String(input,offset,len,"UTF-8");
			}
	        catch (UnsupportedEncodingException e)
	        {
	        	throw new PkiException("bad cert encode");
	        }
			byte[] der = Base64.decode(true, base64);
			initDer(der,0,der.length);
		}
		else if(input[offset] == '-')
		{
			//PEM
			String pem = null;
			try
			{
				pem = new String(input,offset,len,"UTF-8");
			}
	        catch (UnsupportedEncodingException e)
	        {
	        	throw new PkiException("bad cert encode");
	        }
			byte[] der = null;
			try
			{
				// Tries the "X509 CRL" PEM label first and falls back to "CRL"; if both fail, the
				// exception from the second attempt reaches the caller.
				der = Base64.pemDecode("X509 CRL", pem);
			}
			catch(PkiException ex)
			{
				der = Base64.pemDecode("CRL",pem);
			}
			initDer(der,0,der.length);
		}
		else
		{
			throw new PkiException("bad cert encode");
		}
	}

	/**
	 * Text counterpart of the byte-array init, without the DER branch, since text cannot start
	 * with a raw tag byte.
	 */
	private void init(String input) throws PkiException
	{
		if ( input == null || input.length() == 0 )
			throw new PkiException("bad input param");
		
		char first = input.charAt(0);
		
		if(first == 'M')
		{
			//BASE64
			byte[] der = Base64.decode(true, input);
			initDer(der,0,der.length);
		}
		else if(first == '-')
		{
			//PEM
			byte[] der = null;
			try
			{
				der = Base64.pemDecode("X509 CRL", input);
			}
			catch(PkiException ex)
			{
				der = Base64.pemDecode("CRL",input);
			}
			initDer(der,0,der.length);
		}
		else
		{
			throw new PkiException("bad cert encode");
		}
	}
	
	/**
	 * Decodes against the CRL schema; a null result from the decoder is turned into an exception,
	 * so a constructed instance always holds a parsed structure.
	 */
	private void initDer(byte[] input,int offset,int len) throws PkiException
	{
		ASN1Object o = ASN1Object.decode(input,offset,len,type);
		if ( o == null )
			throw new PkiException("bad cert der encode");
			
		crl = new ASN1Data("CRL",o);
		
		// Copies the slice so later changes to the caller's array cannot alter the stored
		// encoding.
		encode = new byte[len];
		System.arraycopy(input, offset, this.encode, 0, len);
	}
	
	/**返回DER编码的CRL数据
	 * */
	public byte[] derEncode()
	{
		// Returns the stored array itself, not a copy.
		return this.encode;
	}
	
	/**返回PEM格式的CRL数据
	 * */
	public String pemEncode()
	{
		// Always writes the "X509 CRL" label, even if the input was read under the "CRL" label.
		return Base64.pemEncode("X509 CRL",this.encode);
	}

	/**返回CRL版本，0表示V1，1表示V2。
	 * @see net.belrerix.pki.encoding.asn1.pki.X509CRL#V1
	 * @see net.belrerix.pki.encoding.asn1.pki.X509CRL#V2
	 * @throws PkiException 获取失败
	 * */
	public int getVersion() throws PkiException
	{
		// An absent version field means V1 (0); otherwise the stored integer is returned as is,
		// e.g. 1 for V2.
		ASN1Object obj = this.crl.getValue("tbsCertList.version");
		if(obj == null)
	        return V1;
        return ((net.belrerix.pki.encoding.asn1.Integer)obj).getIntegerValue();
	}

	/**获取签名算法
	 * @exception PkiException 
	 * */
	public AlgorithmIdentifier getSignatureAlgorithmIdentifier() throws PkiException
	{
		// Reads both the algorithm inside tbsCertList and the outer one and throws unless they are
		// equal, so a CRL whose two algorithms differ cannot yield an algorithm here or pass
		// verifySignature.
		ASN1Object ais = this.crl.getValue("tbsCertList.signature");
		if(ais == null)
			throw new PkiException("get inner signature algorithm fail");
		
		ASN1Object aoutter = this.crl.getValue("signatureAlgorithm");
		if(aoutter == null)
			throw new PkiException("get outter signature algorithm fail");
		 
		if(!ais.equals(aoutter))
			throw new PkiException("inner and outter signature algorithm differ");
		
		return new AlgorithmIdentifier((Sequence)ais);
	}
	
	/**获取里层签名算法
	 * */
	public AlgorithmIdentifier getInnerSignatureAlgorithmIdentifier() throws PkiException
	{
		ASN1Object ais = this.crl.getValue("tbsCertList.signature");
		if(ais == null)
			throw new PkiException("get inner signature algorithm fail");
		
		return new AlgorithmIdentifier((Sequence)ais);
	}
	
	/**获取外层签名算法
	 * @exception PkiException 
	 * */
	public AlgorithmIdentifier getOutterSignatureAlgorithmIdentifier() throws PkiException
	{
		ASN1Object aoutter = this.crl.getValue("signatureAlgorithm");
		if(aoutter == null)
			throw new PkiException("get outter signature algorithm fail");
		
		return new AlgorithmIdentifier((Sequence)aoutter);
	}
	
	/**获取ISSUER
	 * @exception PkiException 
	 * */
	public X500Name getIssuer() throws PkiException
	{
		ASN1Object seqof = this.crl.getValue("tbsCertList.issuer");
		if(seqof == null)
			throw new PkiException("get issuer fail");
		
		return new X500Name((SequenceOf)seqof);
	}

	/**获取thisUpdate
	 * @exception PkiException 
	 * */
	public Date getThisUpdate() throws PkiException
	{
		ASN1Object time = this.crl.getValue("tbsCertList.thisUpdate");
		if(time == null)
			throw new PkiException("get thisUpdate fail");
		
		return new Time(time).getTime();
	}
	
	/**获取nextUpdate
	 * @exception PkiException 
	 * */
	public Date getNextUpdate() throws PkiException
	{
		// nextUpdate is optional; null means the field is absent, not that decoding failed.
		ASN1Object time = this.crl.getValue("tbsCertList.nextUpdate");
		if(time == null)
			return null;
		
		return new Time(time).getTime();
	}
	
	/**获取CRL条目
	 * @exception PkiException 
	 * @see net.belrerix.pki.encoding.asn1.pki.CRLEntries
	 * */
	public CRLEntries getCRLEntries() throws PkiException
	{
		// Returns null when the CRL lists no revoked certificates, so callers must check for null
		// before calling size().
		ASN1Object seqof = this.crl.getValue("tbsCertList.revokedCertificates");
		if(seqof == null)
			return null;
		
		return new CRLEntries((SequenceOf)seqof);
	}

	/**获取CRL扩展项
	 * @exception PkiException 
	 * @see net.belrerix.pki.encoding.asn1.pki.Extensions
	 * */
	public Extensions getExtensions() throws PkiException
	{
		// Extensions sit inside the explicit [0] wrapper, hence the ".value" step; returns null
		// when the CRL has none.
		ASN1Object seqof = this.crl.getValue("tbsCertList.crlExtensions.value");
		if(seqof == null)
			return null;
		
		return new Extensions((SequenceOf)seqof);
	}
	
	/**
	 * Re-encodes the parsed tbsCertList; these are the bytes the signature is checked over.
	 */
	public byte[] getTbs() throws PkiException
	{
		ASN1Object o = this.crl.getValue("tbsCertList");
		if(o == null)
			throw new PkiException("get tbsCertList fail");
		return o.encode();
	}
	
	public byte[] getSignature() throws PkiException
	{
		ASN1Object o = this.crl.getValue("signature");
		if(o == null)
			throw new PkiException("get signature fail");
		
		// Signature bytes are returned only when the bit string's unused-bit count is 0, i.e. the
		// value fills whole bytes.
		BitString bstr = (BitString)o;
		if(bstr.getUnusedBits() != 0)
			throw new PkiException("signature's unusedBits is not zeor "+bstr.getUnusedBits());
		
		return bstr.getValue();
	}
	
	/**使用传入的公钥验证CRL的签名
	 * @throws PkiException 获取信息，验证签名失败
	 * */
	public boolean verifySignature(Verifible api, PublicKey key) throws PkiException
	{
		// Uses getSignatureAlgorithmIdentifier, so a mismatch between inner and outer algorithms
		// throws instead of returning false.
		byte[] tbs = getTbs();
		byte[] sign = getSignature();
		return api.verify(key, getSignatureAlgorithmIdentifier(),tbs,0,tbs.length,sign);
	}
	
	/**返回CRL的ASN.1结构
	 * <pre>
	CertificateList  ::=  SEQUENCE  {
	    tbsCertList          TBSCertList,
	    signatureAlgorithm   AlgorithmIdentifier,
	    signatureValue       BIT STRING  }
	 * </pre>*/
	public Sequence getASN1Object()
	{
		return (Sequence)this.crl.getValue();
	}
	
	/**得到CRLASN.1结构的类型描述
	 * */
	public static SequenceType getASN1Type()
	{
		return (SequenceType)type;
	}
	
	/**是否Delta CRL
	 * @throws PkiException CRL解析不正确
	 * */
	public boolean isDeltaCRL() throws PkiException
	{
		Extensions exts = getExtensions();
		if(exts == null)
			return false;
		//必须有2.5.29.20
		Extension ext = exts.get("2.5.29.20");
		if(ext == null)
			return false;
		//必须有2.5.29.27
		ext = exts.get("2.5.29.27");
		if(ext == null)
			return false;
		return true;
	}
	
	/**是否base CRL
	 * @throws PkiException CRL解析不正确
	 * */
	public boolean isBaseCRL() throws PkiException
	{
		Extensions exts = getExtensions();
		if(exts == null)
			return false;
		//必须有2.5.29.20
		Extension ext = exts.get("2.5.29.20");
		if(ext == null)
			return false;
		//必须没有2.5.29.27
		ext = exts.get("2.5.29.27");
		if(ext != null)
			return false;
		return true;
	}
	
	/**本CRL是否是传入的base CRL的DELTA
	 * */
	public boolean matchBaseCRL(X509CRL baseCRL)
	{
		try
		{
			if(!this.isDeltaCRL())
				return false;
			if(!baseCRL.isBaseCRL())
				return false;
			if(!this.getIssuer().equals(baseCRL.getIssuer()))
				return false;
			Extensions deltaexts = this.getExtensions();
			Extensions baseexts = baseCRL.getExtensions();
			
			Extension ext1 = deltaexts.get("2.5.29.28");
			Extension ext2 = baseexts.get("2.5.29.28");
			if(ext1 == null)
			{
				if(ext2 != null)
					return false;
			}
			else
			{
				if(ext2 == null)
					return false;
				
				byte[] value1 = ext1.getExtensionValue();
				byte[] value2 = ext2.getExtensionValue();
				if(!java.util.Arrays.equals(value1,value2))
					return false;
			}
			
			
			ext1 = deltaexts.get("2.5.29.20");
			ext2 = baseexts.get("2.5.29.20");
			
			IntegerExtension intex1 = (IntegerExtension)ext1.getExtensionObject();
			IntegerExtension intex2 = (IntegerExtension)ext2.getExtensionObject();
			java.math.BigInteger ibig1 = intex1.getValue();
			java.math.BigInteger ibig2 = intex2.getValue();
			//delta must > base
			if(ibig1.compareTo(ibig2) <= 0)
				return false;
			
			ext1 = deltaexts.get("2.5.29.27");
			intex1 = (IntegerExtension)ext1.getExtensionObject();
			ibig1 = intex1.getValue();
			if(ibig1.compareTo(ibig2) > 0)
				return false;
			
			ext1 = deltaexts.get("2.5.29.35");
			if(ext1 == null)
				return false;
			else
			{
				ext2 = baseexts.get("2.5.29.35");
				if(ext2 == null)
					return false;
				byte[] value1 = ext1.getExtensionValue();
				byte[] value2 = ext2.getExtensionValue();
				if(!java.util.Arrays.equals(value1,value2))
					return false;
			}
			
		}
		catch(PkiException ex)
		{
			return false;
		}
		return true;
	}

	/**根据本CRL（及可选的Delta CRL）得到证书的状态
	 * */
	public int getCertStatus(X509Certificate cert, X509CRL delta_crl)throws PkiException
	{

		if ( isDeltaCRL())
		{
			throw new PkiException("crl is delta CRL");
		}
		
		checkCRL();
		if(delta_crl != null)
		{
			if(!delta_crl.matchBaseCRL(this))
			{
				throw new PkiException("delta CRL mismatch");
			}
			
			delta_crl.checkCRL();
		}
		
		boolean crl_has_idp_ex = this.hasIDPExtension();
		
		if( hasCRLDPExtension(cert) )
		{ //check crldp
			return getCertStatushasCRLDP(cert, delta_crl);
		}
		else
		{ 
			if( crl_has_idp_ex )
			{ //has idp ex
				return getCertStatusHasIDPNoCRLDP(cert, delta_crl);
			}
			else
			{ 
				return getCertStatusNoIDPNoCRLDP(cert, delta_crl);
			}					
		}
	}
	
	public int getCertStatus(X509Certificate cert)throws PkiException
	{
		return this.getCertStatus(cert, null);
	}

	/** cert has no crldp,and crl has no idp,only the issuer is checked
	 * 
	 * precondition:delta_crl has checked before this call
	* 
	* */
	private int getCertStatusNoIDPNoCRLDP(X509Certificate cert, X509CRL delta_crl)
			throws PkiException
	{
		byte[] bufCrlIssuer = this.getIssuer().getASN1Object().encode();
		byte[] bufCertIssuer = cert.getIssuer().getASN1Object().encode();
		 
		// check crl issuer match cert issuer
		if(java.util.Arrays.equals(bufCrlIssuer,bufCertIssuer) == false)
			throw new PkiException("crl issuer mismatch");
		
		return this.getCertStatusFromDeltaCRL(cert,delta_crl);
	}
	
	/** cert has no crldp,but crl has idp,can check issuer
	 * 
	 * precondition:delta_crl has checked before this call
	* 
	* */
	private int getCertStatusHasIDPNoCRLDP(X509Certificate cert,
			X509CRL delta_crl) throws PkiException
	{
		Extensions exts = this.getExtensions();
		// The IDP is known to exist because the caller checked hasIDPExtension first.
		IssuingDistributionPointExtension idpex = (IssuingDistributionPointExtension) exts.get("2.5.29.28").getExtensionObject();
		
		// Scope checks: a CA-only CRL cannot rule on an end-entity certificate and a user-only CRL
		// cannot rule on a CA; each mismatch throws.
		if(idpex.isOnlyContainsCACerts() && !isCA(cert))
			throw new PkiException("crl mismatch,no ca cert");
		
		if(idpex.isOnlyContainsUserCerts() && isCA(cert))
			throw new PkiException("crl mismatch,no user cert");
		
		DistributionPointName dpname = idpex.getDistributionPoint();
		
		if(dpname == null)
		{ //no dpname,check issuer
			byte[] bufCrlIssuer = this.getIssuer().getASN1Object().encode();
			byte[] bufCertIssuer = cert.getIssuer().getASN1Object().encode();
			 
			// check crl issuer match cert issuer
			if(java.util.Arrays.equals(bufCrlIssuer,bufCertIssuer) == false)
				throw new PkiException("crl issuer mismatch");
		}
		else
		{ 
			//check dpname
			if(dpname.getType() == 0)
			{ //fullName
				// Full-name form: the certificate's issuer, wrapped as a directory name, must
				// appear byte-equal among the IDP's names.
				GeneralName gn = GeneralName.NewDirectoryName(cert.getIssuer());
				if(!matchDPName(gn,dpname.getFullName()))
					throw new PkiException("crl dpname mismatch");
			}
			else if(dpname.getType() == 1)
			{ //nameRelativeToCRLIssuer
				// Relative form: the CRL issuer plus the relative name must equal the
				// certificate's issuer; e.g. issuer C,O plus RDN OU gives C,O,OU, which is
				// compared with the certificate issuer.
				GeneralName nameRelative = newFullName(this.getIssuer(),dpname.getNameRelativeToCRLIssuer());
				
				byte[] bufCrlIssuer = nameRelative.getDirectoryName().getASN1Object().encode(); 
				byte[] bufCertIssuer = cert.getIssuer().getASN1Object().encode();

				if(java.util.Arrays.equals(bufCrlIssuer,bufCertIssuer) == false)
					throw new PkiException("crl dpname mismatch");
				
			}
			else
			{
				throw new PkiException("crl dpname mismatch");
			}
		}
		
		// A null onlySomeReasons gives the full mask, so an IDP without a reason limit yields
		// UNREVOKED rather than UNDETERMINED.
		reason_mark = getReasonsMask(idpex.getOnlySomeReasons());
		
		int status = this.getCertStatusFromDeltaCRL(cert,delta_crl);
		if(status != UNREVOKED)
			return status;
		
		// A revoked result is final, but "not revoked" is trusted only when the IDP covers every
		// reason; e.g. onlySomeReasons with bits 1 and 3 gives 0x0A, which is not full, so
		// UNDETERMINED is returned.
		if( isAllReasonsMask(reason_mark) )
			return status; //valid
		else
			return UNDETERMINED;
	}
	
	/** cert has crldp,but crl may or may not has a idp,can check issuer
	 * 
	 * precondition:delta_crl has checked before this call
	* 
	* */
	private int getCertStatushasCRLDP(X509Certificate cert, X509CRL delta_crl) throws PkiException
	{
		byte[] bufCrlIssuer = this.getIssuer().getASN1Object().encode();
		byte[] bufCertIssuer = cert.getIssuer().getASN1Object().encode();
		 
		// check crl issuer match cert issuer
		int i;
		if(java.util.Arrays.equals(bufCrlIssuer,bufCertIssuer) == false)
			throw new PkiException("crl issuer mismatch");
		
		CRLDistributionPointsExtension crlDP = (CRLDistributionPointsExtension)cert.getExtensions().get("2.5.29.31").getExtensionObject();
		Extensions crlExtensions = this.getExtensions();
		
		
		int dpCount = crlDP.size();
		int max_reason_mask = 0;
		
		int currentDeltaReason;
		int certStatus = UNREVOKED;
		boolean found = false;
		if(dpCount<= 0) 
			throw new PkiException("bad crldp,no crldp");
		
		for(i = 0; i < dpCount; i++)
		{
			DistributionPoint dp = crlDP.get(i);
			
			// distribution points with a cRLIssuer are skipped
			if(dp.getCRLIssuer() == null && matchDP(dp,crlExtensions,cert))
			{
				found = true;
				// A point's mask is its own reasons ANDed with the IDP's; OR-ing in the mask
				// collected so far shows whether this point adds reason bits.
				currentDeltaReason = getReasonsMask(dp,crlExtensions) | max_reason_mask;
				
				// Status is recomputed only when the point adds bits; a point with mask 0 or a
				// subset contributes nothing. E.g. masks 0x0A then 0x674 give 0x0A, then 0x67E,
				// which is full and returns.
				if(currentDeltaReason != max_reason_mask)
				{
					max_reason_mask = currentDeltaReason;
					
					certStatus = getCertStatusFromDeltaCRL(cert,delta_crl);
					
					if(certStatus != UNREVOKED)
					{
						reason_mark = max_reason_mask;
						return certStatus;
					}
					
					if(isAllReasonsMask(max_reason_mask))
					{
						reason_mark = max_reason_mask;
						return certStatus;
					}
				}
					
			}
		}
		
		// Throws when no usable point matched. When points matched but none added bits, certStatus
		// is never computed and UNDETERMINED is returned.
		if(!found) 
			throw new PkiException("bad crl,no match dp");
		
		reason_mark = max_reason_mask;
		return UNDETERMINED;
	}
	
	/**
	 * True when every bit of the full mask is set; bit 0x01 (bit 0 of the reason string) is
	 * ignored.
	 */
	public static boolean isAllReasonsMask(int reason_mask)
	{
		int all_reasons_mask = getAllReasonsMask();
		
		if(( all_reasons_mask & reason_mask ) == all_reasons_mask)
			return true;
		else
			return false;
	}
	
	/**
	 * Full mask 0x67E: bits 1 to 6 of the reason string map to 0x02 to 0x40, bits 7 and 8 map to
	 * 0x200 and 0x400, and bit 0 is left out.
	 */
	private static int getAllReasonsMask()
	{
		return 0x02 | 0x4 | 0x8 | 0x10 | 0x20 | 0x40 | 0x200 | 0x400;
	}
	
	/**
	 * Translates reason-string bit positions into the mask layout above; a null string means no
	 * limit and returns the full mask. E.g. bits 1 and 8 give 0x02|0x400 = 0x402.
	 */
	private  static int getReasonsMask(BitString reasons)
	{
		int reason=0;
		if(reasons == null)
			return getAllReasonsMask();
		if(reasons.isSet(0))
			reason |= 0x01;
		if(reasons.isSet(1))
			reason |= 0x02;
		if(reasons.isSet(2))
			reason |= 0x04;
		if(reasons.isSet(3))
			reason |= 0x08;
		if(reasons.isSet(4))
			reason |= 0x10;
		if(reasons.isSet(5))
			reason |= 0x20;
		if(reasons.isSet(6))
			reason |= 0x40;
		if(reasons.isSet(7))
			reason |= 0x200;
		if(reasons.isSet(8))
			reason |= 0x400;
		return reason;
		
	}
	
	/**
	 * Reason limit taken from the CRL's IDP; a missing extension list or missing IDP means no
	 * limit.
	 */
	private static int getReasonsMask(Extensions exts) throws PkiException
	{
		if(exts == null)
			return getAllReasonsMask();
		
		Extension ext = exts.get("2.5.29.28");
		if(ext == null)
			return getAllReasonsMask();
		IssuingDistributionPointExtension idp = (IssuingDistributionPointExtension) ext.getExtensionObject();
		BitString reasons = idp.getOnlySomeReasons();
		return getReasonsMask(reasons);
	}
	
	/**
	 * Effective scope of a point is its reasons ANDed with the IDP's; a decoding failure yields 0,
	 * which getCertStatushasCRLDP treats as adding nothing.
	 */
	private static int getReasonsMask(DistributionPoint dp,Extensions exts)
	{
		try
		{
			int idpReasonsMask;
			int dpReasonsMask;

			idpReasonsMask = getReasonsMask(exts);

			BitString reasons = dp.getReasons();

			dpReasonsMask = getReasonsMask(reasons);

			return dpReasonsMask & idpReasonsMask;
		}
		catch(PkiException ex)
		{
			return 0;
		}
	}
	
	/**判断证书的分发点是否与CRL的IDP匹配
	 * <OL>
	 * 	<LI>如果CRL有IDP则比较，否则认为匹配</LI>
	 * 	<LI>如果CDP没有分发点名称，认为不匹配</LI>
	 * </OL>
	 * */
	private static boolean matchDP(DistributionPoint dp,Extensions exts,X509Certificate cert)
	{
		try
		{
			DistributionPointName dpname1,dpname2;
			
			if(exts == null)
				return true;
			
			Extension ext = exts.get("2.5.29.28");
			if(ext == null)
				return true;
			
			IssuingDistributionPointExtension idp = (IssuingDistributionPointExtension) ext.getExtensionObject();
			if(idp.isOnlyContainsCACerts() && !isCA(cert))
				return false;
			
			if(idp.isOnlyContainsUserCerts() && isCA(cert))
				return false;
			
			dpname1 = idp.getDistributionPoint();
			if(dpname1 == null)
				return true;
			
			dpname2 = dp.getDistributionPoint();
			if(dpname2 == null)
				return false;
			
			return matchDPName(dpname1,dpname2,cert.getIssuer());
		}
		catch(PkiException ex)
		{
			return false;
		}
	}
	
	/** type 0 is fullName, type 1 is nameRelativeToCRLIssuer */
	private static boolean matchDPName(DistributionPointName dpname1,DistributionPointName dpname2,X500Name issuer)
	{
		int typ1,typ2;
		try
		{
			typ1 = dpname1.getType();
			typ2 = dpname2.getType();
					
			if(typ1 == 0 && typ2 == 0)
			{
				return matchDPName(dpname1.getFullName(),dpname2.getFullName());
			}
			else if(typ1 == 1
					&& typ2 == 1)
			{
				byte[] b1 = dpname1.getASN1Object().encode();
				byte[] b2 = dpname2.getASN1Object().encode();
				return java.util.Arrays.equals(b1, b2);
				
			}
			else if(typ1 == 1
					&& typ2 == 0)
			{
				GeneralName fullname1 = newFullName(issuer,dpname1.getNameRelativeToCRLIssuer());
				return matchDPName(fullname1,dpname2.getFullName());
				
			}
			else if(typ1 == 0
					&& typ2 == 1)
			{
				GeneralName fullname2 = newFullName(issuer,dpname2.getNameRelativeToCRLIssuer());
				return matchDPName(fullname2,dpname1.getFullName());
			}
			
		}
		catch(PkiException ex)
		{
			return false;
		}
		
		return false;
	}
	
	/**
	 * Builds a new name holding the issuer's RDNs in order with rd appended; the issuer itself is
	 * not changed.
	 */
	private static GeneralName newFullName(X500Name issuer,RelativeDistinguishedName rd) throws PkiException
	{
		X500Name fullname = new X500Name();
		int rdcount = issuer.size();
		for(int i = 0; i < rdcount; i++)
		{
			fullname.add(issuer.get(i));
		}
		fullname.add(rd);
		return GeneralName.NewDirectoryName(fullname);
	}
	
	/**
	 * True when any name in the first list is byte-equal to any name in the second; an empty list
	 * on either side never matches.
	 */
	private static boolean matchDPName(GeneralNames names1,GeneralNames names2)
	{	
		try
		{
			int namecount1 = names1.size();
			if(namecount1 <= 0)
				return false;
			
			int namecount2 = names2.size();
			if(namecount2 <= 0)
				return false;
			
			for(int i = 0; i < namecount1; i++)
			{
				if(matchDPName(names1.get(i),names2))
					return true;
			}
			return false;
		}
		catch(PkiException ex)
		{
			return false;
		}
		
	}

	private static boolean matchDPName(GeneralName nametarget,GeneralNames names2)
	{
		try
		{
			int namecount2 = names2.size();
			byte[] encode = nametarget.getASN1Object().encode();
			for(int i = 0; i < namecount2; i++)
			{
				byte[] tmp = names2.get(i).getASN1Object().encode();
				if(java.util.Arrays.equals(encode, tmp))
					return true;
			}
			return false;
		}
		catch(PkiException ex)
		{
			return false;
		}

	}
	
	private static boolean isCA(X509Certificate cert)
	{
		try
		{
			Extensions exts = cert.getExtensions();
			if(exts == null)
				return false;
			
			Extension ext = exts.get("2.5.29.19");
			if(ext == null)
				return false;
			BasicConstraintsExtension bext = (BasicConstraintsExtension)ext.getExtensionObject();
			return bext.isCA();
		}
		catch(PkiException ex)
		{
			return false;	
		}

	}
	
	/**
	 * Results of the latest lookup, exposed by getRevokeInfo and getRevokeCRLEntry;
	 * getCertStatusFromDeltaCRL may replace them with the delta's values.
	 */
	private RevokeInfo revokeInfo = null;
	private CRLEntry crlEntry = null;
	/**
	 * Linear scan comparing serial-number bytes exactly. The two fields are written only for a
	 * revoked match; a miss or a REMOVE_FROM_CRL match returns UNREVOKED and leaves them as they
	 * were.
	 */
	private int getCertStatusFromCRL(X509Certificate cert) throws PkiException
	{	
		CRLEntries crlEntries = this.getCRLEntries();
		if(crlEntries == null)
			return UNREVOKED;
		byte[] toEncode = cert.getSerialNumber();
		
		int entries = crlEntries.size();
		for(int i = 0; i < entries; i++)
		{
			CRLEntry entry = crlEntries.get(i);
			byte[] sn = entry.getSerialNumber();
			
			if(Arrays.equals(sn, toEncode))
			{ //found
				Date date = entry.getRevocationDate();

				Extensions exts = entry.getExtensions();
				// -1 stands for an entry without a reason extension; it is stored in RevokeInfo as
				// is.
				int reason = getRevokeReason(exts);
				if(reason == REMOVE_FROM_CRL)
					return UNREVOKED;
				
				this.revokeInfo = new RevokeInfo(date,reason);
				this.crlEntry = entry;
				return REVOKED;
			}
		}
		
		return UNREVOKED;
	}
	
	/**
	 * Combines base and delta. A base revocation for any reason other than CERTIFICATE_HOLD is
	 * final. Otherwise a REVOKED delta entry wins, and a delta miss means UNREVOKED. E.g. base on
	 * hold and delta entry with REMOVE_FROM_CRL gives UNREVOKED. With no delta, the base result is
	 * returned unchanged.
	 */
	private int getCertStatusFromDeltaCRL(X509Certificate cert, X509CRL delta_crl)
			throws PkiException
	{
		int base_crl_status = this.getCertStatusFromCRL(cert);
		// Saved before the delta lookup so the base entry can be restored when the delta settles
		// nothing.
		RevokeInfo base_rev = this.revokeInfo;
		CRLEntry base_entry = this.crlEntry;
		if(base_crl_status == REVOKED)
		{
			
			if(this.revokeInfo.getReason() != CERTIFICATE_HOLD)
				return base_crl_status;
		}

		if ( delta_crl != null )
		{
			int delta_crl_status = delta_crl.getCertStatusFromCRL(cert);
			
			if(base_crl_status == REVOKED)
			{ 
				//see base status and delta status
				if(delta_crl_status == UNREVOKED)
				{
					// The delta's crlEntry is copied even on UNREVOKED; it holds whatever the
					// delta's last lookup left there.
					this.crlEntry = delta_crl.crlEntry;
					this.revokeInfo = null;
					return UNREVOKED;
				}
				else if(delta_crl_status == REVOKED)
				{
					this.crlEntry = delta_crl.crlEntry;
					this.revokeInfo = delta_crl.revokeInfo;
					return REVOKED;
				}
				else
				{
					this.crlEntry = base_entry;
					this.revokeInfo = base_rev;
					
					return REVOKED;
				}
			}
			else
			{ //base VALID
				//see delta status
				if(delta_crl_status == REVOKED)
				{
					this.crlEntry = delta_crl.crlEntry;
					this.revokeInfo = delta_crl.revokeInfo;
					return REVOKED;
				}
				else
				{
					this.crlEntry = delta_crl.crlEntry;
					this.revokeInfo = null;
					
					return UNREVOKED;
				}
			}
		}
		return base_crl_status;
	}
	
	private int getRevokeReason(Extensions exts) throws PkiException
	{
		if(exts == null)
			return -1;
		
		Extension ext = exts.get("2.5.29.21");
		if(ext == null)
			return -1;
		
		EnumeratedExtension rext = (EnumeratedExtension)ext.getExtensionObject();
		return rext.getIntegerValue();
	}

	private void checkCRL()
	throws PkiException
	{
		Extensions exts = this.getExtensions();
		if(exts == null)
			return;
		
		int i,count = exts.size();
		//check extensions
		for(i = 0; i < count; i++)
		{
			Extension ext = exts.get(i);
			String oid = ext.getOid();
			if(oid.equals("2.5.29.28"))
			{
				IssuingDistributionPointExtension idpEx = (IssuingDistributionPointExtension)ext.getExtensionObject();
				if(idpEx.isOnlyContainsAttributeCerts())
					throw new PkiException("crl OnlyContainsAttributeCerts");
				if(idpEx.isIndirectCRL())
					throw new UnsupportedException("unsupport indirect CRL");
			}
			else if(ext.isCritical()
					&& !oid.equals("2.5.29.35")
					&& !oid.equals("2.5.29.20")
					&& !oid.equals("2.5.29.27")
					)
			{
				throw new PkiException("critical crl extension:"+oid);
			}
		}
		
		CRLEntries entries = this.getCRLEntries();
		if(entries == null)
			return;
		
		count = entries.size();
		// Any critical extension on any entry rejects the whole CRL, even entries unrelated to the
		// queried certificate.
		for(i = 0; i < count; i++)
		{
			CRLEntry entry = entries.get(i);
			Extensions entryExts = entry.getExtensions();
			if(entryExts != null)
			{
				for(int j = 0; j < entryExts.size(); j++)
				{
					Extension ext = entryExts.get(j);
					if(ext.isCritical())
						throw new PkiException("critical crl entry extension:"+ext.getOid());
				}
			}
		}
		
	}

	private static boolean hasCRLDPExtension(X509Certificate cert) throws PkiException
	{
		Extensions exts = cert.getExtensions();
		if(exts == null)
			return false;
		Extension ext = exts.get("2.5.29.31");//crldp
		if(ext != null)
			return true;
		else
			return false;
	}
	private boolean hasIDPExtension() throws PkiException
	{
		Extensions exts = getExtensions();
		if(exts == null)
			return false;
		
		Extension ext = exts.get("2.5.29.28");
		if(ext != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Reason coverage from the last status query through the IDP or distribution-point paths; 0
	 * until such a query runs, and not reset by the issuer-only path.
	 */
	private int reason_mark = 0;
	public int getReasonsMask() throws PkiException
	{
		return reason_mark;
	}
	
	/**得到最近一次状态查询记录的吊销信息
	 * @return 吊销信息，没有时返回NULL 
	 * */
	public RevokeInfo getRevokeInfo() throws PkiException
	{
		return this.revokeInfo;
	}
	
	/**得到最近一次状态查询记录的CRL条目
	 * @return CRL条目，没有时返回NULL 
	 * */
	public CRLEntry getRevokeCRLEntry() throws PkiException
	{
		return this.crlEntry;
	}
	
}
