package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;
import net.belrerix.pki.encoding.asn1.pki.Extension;
import net.belrerix.pki.encoding.asn1.pki.Extensions;
import net.belrerix.pki.encoding.asn1.pki.Hashable;
import net.belrerix.pki.encoding.asn1.pki.X509CRL;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * 请求构造器。
 */
public final class QueryBuilder {

	/**
	 * A query checks either PKC references or AC references, never both. The add methods enforce
	 * this.
	 */
	private ArrayList<PKCReference> pkcRefList = new ArrayList<PKCReference>();
	/**
	 * Stays null until the first AC reference is added, and hasAc treats null as empty.
	 */
	private ArrayList<ACReference> acRefList = null;
	private ArrayList<String> checks = new ArrayList<String>();
	private ArrayList<String> wantBack = new ArrayList<String>();
	private ValidationPolicy validationPolicy;
	private ResponseFlags responseFlags;
	private byte[] serverContextInfo;
	private Date validationTime;
	private ArrayList<X509Certificate> intermediateCerts = new ArrayList<X509Certificate>();
	private ArrayList<RevocationInfo> revInfos = new ArrayList<RevocationInfo>();
	private Date producedAt;
	private Extensions queryExtensions;

	/**
	 * 构造器。
	 */
	private QueryBuilder() {
	}

	/**
	 * 获取实例。
	 * 
	 * @return QueryBuilder实例。
	 */
	public static QueryBuilder getInstance() {
		// Each call returns a fresh builder, so no state is shared between builders.
		return new QueryBuilder();
	}

	private boolean hasPkc() {
		return !this.pkcRefList.isEmpty();
	}

	private boolean hasAc() {
		if (null == this.acRefList) {
			return false;
		}

		return !this.acRefList.isEmpty();
	}

	/**
	 * 添加被校验的PKC证书引用。
	 * 
	 * @param ref	实例。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(PKCReference ref) throws PkiException {
		// Mixing kinds is refused when adding, so build can rely on exactly one list being
		// non-empty.
		if (hasAc()) {
			throw new PkiException("has ACReference");
		}

		pkcRefList.add(ref);
		return this;
	}

	/**
	 * 添加被校验的PKC证书。
	 * 
	 * @param cert	证书对象。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(X509Certificate cert) throws PkiException {
		return addQueriedCert(PKCReference.NewCert(cert));
	}

	/**
	 * 添加被校验的PKC证书。
	 * 
	 * @param hashAlgorithm		Hash算法标识/摘要算法。
	 * @param cert				证书对象。
	 * @param hasher 			摘要算法工具。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(AlgorithmIdentifier hashAlgorithm, X509Certificate cert, Hashable hasher) throws PkiException {
		return addQueriedCert(PKCReference.NewPkcRef(hashAlgorithm, cert, hasher));
	}

	/** 此类型常量表示SCVP服务端构造PKC证书路径。 */
	public static final int DPD_PKC_PATH = 0;
	
	/** 此类型常量表示SCVP服务端同时构造PKC证书路径并返回相关信息。 */
	public static final int DPD_PKC_PATH_AND_REVOCATION_INFO = 1;

	/**
	 * 根据类型设置PKC证书的DPD选项。
	 * 
	 * @param type	类型常量之一，此参数只能为下列类型常量之一：
	 * 				<li>{@link #DPD_PKC_PATH}</li>
	 * 				<li>{@link #DPD_PKC_PATH_AND_REVOCATION_INFO} </li>
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setPkcDPD(int type) throws PkiException {
		// Any other value is rejected before any state changes.
		if (type != DPD_PKC_PATH && type != DPD_PKC_PATH_AND_REVOCATION_INFO) {
			throw new PkiException("bad DPD type");
		}
		
		// Replaces any validation policy set earlier with the default policy reference. Both DPD
		// types add the same check OID and differ only in their want-back OIDs.
		addCheck("1.3.6.1.5.5.7.17.1").setValidationPolicy(
			ValidationPolicyBuilder.getInstance().setValidationPolRef(
				ValidationPolRef.newDefaultValPolicy()
			).build()
		);

		if (type == DPD_PKC_PATH) {
			addWantBack("1.3.6.1.5.5.7.18.1");
		} else {
			// Type 1 asks for one more want-back OID on top of the one type 0 asks for.
			addWantBack("1.3.6.1.5.5.7.18.1").addWantBack("1.3.6.1.5.5.7.18.2");
		}

		return this;
	}

	/** 此类型常量表示SCVP服务端验证PKC证书路径。 */
	public static final int DPV_VALID_PKC_PATH = 2;
	
	/** 此类型常量表示SCVP服务端检查PKC证书状态（基于构造的证书路径）。 */
	public static final int DPV_STATUS_CHECKED_PKC_PATH = 3;
	
	/** 此类型常量表示SCVP服务端同时检查PKC证书状态及相关检验信息（基于构造的证书路径）。 */
	public static final int DPV_STATUS_CHECKED_PKC_PATH_AND_GET_INFO = 4;
	
	/** 此类型常量表示SCVP服务端同时验证PKC证书路径及相关检验信息。 */
	public static final int DPV_VALID_PKC_PATH_AND_GET_INFO = 5;

	/**
	 * 根据类型设置PKC证书的DPV选项。
	 * 
	 * @param type	类型常量之一，此参数只能为下列类型常量之一：
	 * 				<li>{@link #DPV_VALID_PKC_PATH}</li>
	 * 				<li>{@link #DPV_STATUS_CHECKED_PKC_PATH} </li>
	 * 				<li>{@link #DPV_STATUS_CHECKED_PKC_PATH_AND_GET_INFO} </li>
	 * 				<li>{@link #DPV_VALID_PKC_PATH_AND_GET_INFO} </li>
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setPkcDPV(int type) throws PkiException {
		if (type != DPV_VALID_PKC_PATH &&
			type != DPV_STATUS_CHECKED_PKC_PATH &&
			type != DPV_STATUS_CHECKED_PKC_PATH_AND_GET_INFO &&
			type != DPV_VALID_PKC_PATH_AND_GET_INFO
		) {
			throw new PkiException("bad DPV type");
		}

		// This also replaces any earlier validation policy with the default reference.
		this.setValidationPolicy(
			ValidationPolicyBuilder.getInstance().setValidationPolRef(
				ValidationPolRef.newDefaultValPolicy()
			).build()
		);
		// Types 2 and 5 share one check OID, and types 3 and 4 share another.
		if (type == DPV_VALID_PKC_PATH ||
			type == DPV_VALID_PKC_PATH_AND_GET_INFO) {
			this.addCheck("1.3.6.1.5.5.7.17.2");
		} else {
			this.addCheck("1.3.6.1.5.5.7.17.3");
		}
		// Type 3 adds no want-back OID. Type 4 adds two, and type 5 adds one.
		if (type == DPV_STATUS_CHECKED_PKC_PATH_AND_GET_INFO) {
			this.addWantBack("1.3.6.1.5.5.7.18.1")
				.addWantBack("1.3.6.1.5.5.7.18.2");
		}
		if (type == DPV_VALID_PKC_PATH_AND_GET_INFO) {
			this.addWantBack("1.3.6.1.5.5.7.18.1");
		}

		return this;
	}

	/**
	 * 添加被校验的AC证书引用。
	 * 
	 * @param ref	实例。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(ACReference ref) throws PkiException {
		// Mirror of the PKC rule: refused once any PKC reference has been added.
		if (hasPkc()) {
			throw new PkiException("has PKCReference");
		}

		if (acRefList == null) {
			acRefList = new ArrayList<ACReference>();
		}

		acRefList.add(ref);
		return this;
	}

	/**
	 * 添加被校验的AC证书。
	 * 
	 * @param cert	证书对象。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(AttributeCertificate cert) throws PkiException {
		return addQueriedCert(ACReference.NewAttrCert(cert));
	}

	/**
	 * 添加被校验的AC证书。
	 * 
	 * @param hashAlgorithm		Hash算法标识/摘要算法。
	 * @param cert				证书对象。
	 * @param hasher 			摘要算法工具。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addQueriedCert(AlgorithmIdentifier hashAlgorithm, AttributeCertificate cert, Hashable hasher) throws PkiException {
		return addQueriedCert(ACReference.NewACRef(hashAlgorithm, cert, hasher));
	}

	/**
	 * 添加选择的校验算法的对象标识/OID。
	 * 
	 * @param check			算法OID。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addCheck(String check) throws PkiException {
		// The object is discarded. Building it only makes a string that ObjectIdentifier rejects
		// fail here instead of in build. The string is what gets stored, and toCertChecks converts
		// it again.
		new ObjectIdentifier(check);

		checks.add(check);
		return this;
	}

	/**
	 * 添加选择返回的证书/校验信息的对象标识/OID。
	 * 
	 * @param wantBack		证书/校验信息的对象标识/OID。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addWantBack(String wantBack) throws PkiException {
		new ObjectIdentifier(wantBack);

		this.wantBack.add(wantBack);
		return this;
	}

	/**
	 * 设置用于本次校验的验证策略。
	 * 
	 * @param validationPolicy	验证策略实例。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setValidationPolicy(ValidationPolicy validationPolicy)
			throws PkiException {
		this.validationPolicy = validationPolicy;
		return this;
	}

	/**
	 * 设置请求标志。
	 * 
	 * @param responseFlags	请求标志实例。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setResponseFlags(ResponseFlags responseFlags)
			throws PkiException {
		this.responseFlags = responseFlags;
		return this;
	}

	/**
	 * 设置请求标志。
	 * 
	 * @param fullRequestInResponse			响应中是否包含请求内容。
	 * @param responseValidationPolByRef 	响应中是否通过引用使用验证策略。
	 * @param protectResponse				响应中是否包含签名/MAC。
	 * @param cachedResponse				响应是否可缓存。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setResponseFlags(boolean fullRequestInResponse,
			boolean responseValidationPolByRef, boolean protectResponse,
			boolean cachedResponse) throws PkiException {
		// Only the combination (false, true, true, true) clears the field, so build leaves
		// responseFlags out of the query. Every other combination is encoded explicitly.
		if (!fullRequestInResponse && responseValidationPolByRef
				&& protectResponse && cachedResponse) {
			responseFlags = null;
		} else {
			return setResponseFlags(new ResponseFlags(fullRequestInResponse,
					responseValidationPolByRef, protectResponse, cachedResponse));
		}
		return this;
	}

	/**
	 * 设置服务器的上下文信息。
	 * 
	 * @param serverContextInfo		上下文信息。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setServerContextInfo(byte[] serverContextInfo)
			throws PkiException {
		this.serverContextInfo = serverContextInfo;
		return this;
	}

	/**
	 * 设置验证时间。
	 * 
	 * @param validationTime		验证时间。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setValidationTime(Date validationTime)
			throws PkiException {
		this.validationTime = validationTime;
		return this;
	}

	/**
	 * 添加不可信的中级证书作为辅助信息。
	 * 
	 * @param cert 	中间证书。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addIntermediateCert(X509Certificate cert)
			throws PkiException {
		intermediateCerts.add(cert);
		return this;
	}

	/**
	 * 添加吊销信息。
	 * 
	 * @param revInfo 	吊销信息。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder addRevInfo(RevocationInfo revInfo) throws PkiException {
		revInfos.add(revInfo);
		return this;
	}

	/**
	 * 添加吊销信息。
	 * 
	 * @param crl 		CRL。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误（参数为空等）。
	 */
	public QueryBuilder addRevInfo(X509CRL crl) throws PkiException {
		return addRevInfo(RevocationInfo.NewCRL(crl));
	}

	/**
	 * 添加吊销信息。
	 * 
	 * @param crl 		CRL。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误（参数为空等）。
	 */
	public QueryBuilder addCRL(X509CRL crl) throws PkiException {
		return addRevInfo(RevocationInfo.NewCRL(crl));
	}

	/**
	 * 添加吊销信息。
	 * 
	 * @param dcrl 		增量CRL。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误（参数为空等）。
	 */
	public QueryBuilder addDeltaCRL(X509CRL dcrl) throws PkiException {
		return addRevInfo(RevocationInfo.NewDeltaCRL(dcrl));
	}

	/**
	 * 添加吊销信息。
	 * 
	 * @param ocsp 		OCSPResponse。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误（参数为空等）。
	 */
	public QueryBuilder addRevInfo(OCSPResponse ocsp) throws PkiException {
		return addRevInfo(RevocationInfo.NewOcsp(ocsp));
	}

	/**
	 * 设置产生时间。
	 * 
	 * @param producedAt 		产生时间。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误。
	 */
	public QueryBuilder setProducedAt(Date producedAt) throws PkiException {
		this.producedAt = producedAt;
		return this;
	}

	/**
	 * 添加扩展。
	 * 
	 * @param ext 		扩展。
	 * @return QueryBuilder对象。
	 * @throws PkiException 设置错误（参数为空等）。
	 */
	public QueryBuilder addQueryExtensions(Extension ext) throws PkiException {
		// Null is refused here. Extensions is created on first use.
		if (null == ext) {
			throw new PkiException("ext is null");
		}
		if (queryExtensions == null) {
			queryExtensions = new Extensions();
		}
		queryExtensions.add(ext);
		return this;
	}

	/**
	 * Enforces what Query requires: at least one queried certificate, at least one check, and a
	 * validation policy. Extensions may be absent or empty.
	 */
	private void checkCompleteness() throws PkiException {
		if (!hasPkc() && !hasAc()) {
			throw new PkiException("no queriedCerts");
		}

		if (checks.isEmpty()) {
			throw new PkiException("no checks");
		}

		if (validationPolicy == null) {
			throw new PkiException("no validationPolicy");
		}

		//check duplicate extension
		if (queryExtensions == null)
			return;
		
		final int size = queryExtensions.size();
		if (size == 0)
			return;
		
		// Compares every ordered pair, so n extensions take n*(n-1) comparisons. The first repeat
		// throws with the OID appended directly, e.g. "has duplicate extension1.2.3".
		for (int i = 0; i < size; ++i) {
			String oid = queryExtensions.get(i).getOid();
			for (int j = 0; j < size; ++j) {
				if (i == j)
					continue;
				
				if (oid.equals(queryExtensions.get(j).getOid())) {
					throw new PkiException("has duplicate extension" + oid);
				}
			}
		}
	}

	/**
	 * Each reference is copied into a fresh SEQUENCE OF, and PKCReferences then checks it again
	 * element by element.
	 */
	private PKCReferences toPKCReferences(ArrayList<PKCReference> pkcRefList)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(PKCReferences.getASN1Type());

		for (PKCReference ref : pkcRefList) {
			seqOf.add(ref.getASN1Object());
		}

		return new PKCReferences(seqOf);
	}

	private ACReferences toACReferences(ArrayList<ACReference> acRefList)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(ACReferences.getASN1Type());

		for (ACReference ref : acRefList) {
			seqOf.add(ref.getASN1Object());
		}

		return new ACReferences(seqOf);
	}

	/**
	 * Only called after checkCompleteness. So when there is no PKC reference, acRefList is
	 * non-null and non-empty.
	 */
	private CertReferences toCertReferences() throws PkiException {
		if (hasPkc()) {
			return CertReferences.NewPkcRefs(toPKCReferences(pkcRefList));
		} else {
			return CertReferences.NewACRefs(toACReferences(acRefList));
		}
	}

	private CertChecks toCertChecks(ArrayList<String> checks)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(CertChecks.getASN1Type());

		for (String check : checks) {
			seqOf.add(new ObjectIdentifier(check));
		}

		return new CertChecks(seqOf);
	}

	private WantBack toWantBack(ArrayList<String> wantback)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(WantBack.getASN1Type());

		for (String oid : wantback) {
			seqOf.add(new ObjectIdentifier(oid));
		}

		return new WantBack(seqOf);
	}

	private CertBundle toCertBundle(ArrayList<X509Certificate> certs)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(CertBundle.getASN1Type());

		for (X509Certificate cert : certs) {
			seqOf.add(cert.getASN1Object());
		}

		return new CertBundle(seqOf);
	}

	private RevocationInfos toRevocationInfos(ArrayList<RevocationInfo> infos)
			throws PkiException {
		SequenceOf seqOf = new SequenceOf(RevocationInfos.getASN1Type());

		for (RevocationInfo info : infos) {
			seqOf.add(info.getASN1Object());
		}

		return new RevocationInfos(seqOf);
	}

	/**
	 * 构造请求。
	 * 
	 * @return 构造的到的请求实例。
	 * @throws PkiException 构造错误（缺少必要内容等）。
	 */
	public Query build() throws PkiException {
		// Runs first so that a missing required part fails before anything is encoded.
		checkCompleteness();

		// Empty lists become null, so the matching optional field is omitted instead of encoded as
		// an empty sequence. Each call builds a new Query from the builder's current state.
		return new Query(toCertReferences(), toCertChecks(checks),
				wantBack.isEmpty() ? null : toWantBack(wantBack),
				validationPolicy, responseFlags, serverContextInfo,
				validationTime,
				intermediateCerts.isEmpty() ? null : toCertBundle(intermediateCerts),
				revInfos.isEmpty() ? null : toRevocationInfos(revInfos),
				producedAt, queryExtensions);
	}
}
