/*
 * Validates an X.509 certificate chain, ordered trust anchor first and target last, by the RFC
 * 3280 section 6.1 steps, and then can check revocation against stored or fetched CRLs and OCSP
 * responses. The setters only record initial inputs. Each verify call rebuilds the working state
 * from them in init, then runs basicProcessing and preparationNexCert for each intermediate,
 * basicProcessing and wrapUp for the target, and verifyRevoke last. Policy tree, working key,
 * counters and name-constraint groups live in instance fields that every verify call overwrites,
 * and results such as policy sets, revoke info and failing indexes are read through getters
 * afterwards.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfo;
import net.belrerix.pki.RevokeInfoSource;
import net.belrerix.pki.encoding.asn1.ASN1Exception;
import net.belrerix.pki.encoding.asn1.pki.ocsp.BasicOCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.CertStatus;
import net.belrerix.pki.encoding.asn1.pki.ocsp.HttpGetOCSP;
import net.belrerix.pki.encoding.asn1.pki.ocsp.OCSPResponse;
import net.belrerix.pki.encoding.asn1.pki.ocsp.RevokedInfo;
import net.belrerix.pki.encoding.asn1.pki.ocsp.SingleResponse;

//按RFC3280 6.1验证证书路径,可选地通过CRL/OCSP检查吊销状态
public class X509CertificatePathValidator{

	/****************以下是RFC3280 中6.1.1的输入变量**********************/
	//user initial policy set
	private String[] user_initial_policy_set;
	//initial policy mapping inhibit
	private boolean initial_policy_mapping_inhibit=false;
	//initial explicit policy
	private boolean initial_explicit_policy=false;
	//initial any policy inhibit
	private boolean initial_any_policy_inhibit=false;

	/****************以下是RFC3280 中6.1.2的state变量**********************/
	//valid_policy_tree
	private PolicyTree valid_policy_tree;
	//working_public_key,其中已包含算法参数信息
	private PublicKey working_public_key;
	//working_public_key对应的SubjectPublicKeyInfo
	private SubjectPublicKeyInfo spki;
	//max_path_length
	private int max_path_length=-1;
	//setMaxPathLength设定的值,负数表示未设定
	private int initial_max_path_length=-1;
	//working_issuer_name
	private X500Name working_issuer_name;
	//explicit_policy
	private int explicit_policy;
	//policy_mapping
	private int policy_mapping;
	//inhibit_anypolicy
	private int inhibit_anyPolicy;
	//验证时间
	private Date checkTime;
	//setCheckTime设定的验证时间
	private Date initial_checkTime;

	//trust anchor为verify(X509Certificate[])的第一个证书

	//用于验证签名
	private Verifible verifier;
	//each public key used to verify sign
	private PublicKey[] public_keys;
	//用于证书验证缓存
	private IVerifyCertCache cache;
	//处理自定义扩展
	private ArrayList<IProcessExtension> processorList=new ArrayList<IProcessExtension>();
	//authorities constrained policy set
	private ArrayList<PolicyInformation> authorities_constrained_policy_set;
	//user constrained_policy_set = the user's constained policy_set
	private ArrayList<PolicyInformation> user_constrained_policy_set;
	//use to check Revoke state
	private ArrayList<CRLInfo> crls =new ArrayList<CRLInfo>();
	/**
	 * OCSP responses checked by addOCSPResponse or fetched online by getOCSP. They stay across
	 * verify calls and are tried in insertion order.
	 */
	private ArrayList<BasicOCSPResponse> ocsps=new ArrayList<BasicOCSPResponse>();
	//hash algorithm implement
	private Hashable hasher;
	//http implement
	private IHttp http;
	//判断nameConstraint是否被支持
	private NameConstraintsChecker nameConstraintsChecker;
	//name constraints 变量1)
	private ArrayList<ArrayList<GeneralSubtree>> permitted_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
	//name constraints 变量2)
	private ArrayList<ArrayList<GeneralSubtree>> excluded_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
	//初始设定的name constraints
	private ArrayList<ArrayList<GeneralSubtree>> initial_permitted_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
	/**
	 * Both initial lists hold groups of subtrees, one group per name type, as built by
	 * addGeneralSubtree. init copies only the outer lists, and preparationNexCert only appends new
	 * groups to the copy, so constraints gathered during one verify do not carry into the next.
	 */
	private ArrayList<ArrayList<GeneralSubtree>> initial_excluded_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
	//在线获取ocsp时使用的hashalgorithm
	private AlgorithmIdentifier ocspHashAlgorithm;
	

	//吊销验证层次
	public static final int VERIFY_LEVEL_NO_REVOKE=0; 
	/**
	 * Only the last certificate in the list, the target, has its revocation status checked.
	 */
	public static final int VERIFY_LEVEL_VERIFY_EECERT_REVOKE=1; 
	/**
	 * Every certificate after the trust anchor has its revocation status checked against its own
	 * issuer.
	 */
	public static final int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE=2; 
	/**
	 * Anything other than VERIFY_LEVEL_NO_REVOKE makes verify call verifyRevoke once path
	 * processing has succeeded.
	 */
	private int verify_level=VERIFY_LEVEL_NO_REVOKE;

	//option参数
	//在线从相应URL处获取相应CRL
	public static final int VERIFY_OPTION_ONLINE_GETCRL=1;
	//在线从相应URL处获取相应OCSP
	public static final int VERIFY_OPTION_ONLINE_GETOCSP=2;
	//验证时不检验时间
	public static final int VERIFY_OPTION_NOT_VERIFY_TIME=128;
	/**
	 * A bit set: each flag is tested with &, so 1|128 = 129 fetches CRLs online and also skips
	 * every time check.
	 */
	private int option=0;

	//吊销状态
	private static final int UNREVOKED=0;
	/**
	 * getCertStatus results from CRLs are compared directly with REVOKED and UNREVOKED. Any other
	 * result is handled as undetermined.
	 */
	private static final int REVOKED=1;
	private static final int UNDETERMINED=2;
	private static final int NO_REVOKE_INFO=3; 
	//当前证书的吊销状态
	private int revoked_status=NO_REVOKE_INFO;
	/**
	 * Set as soon as a revoked entry is parsed from OCSP or a CRL, before that entry's time check
	 * accepts it. Reset only by the CRL and OCSP code paths, not at the start of verify.
	 */
	private RevokeInfo revoke_info=null;

	//最后一次状态未决定证书下标
	private int undetermined_index=-1;
	//最后一次被吊销证书下标
	private int revoke_index=-1;
	//最后一次没有吊销信息证书下标
	private int norevokeinfo_index=-1;
	//时间误差,单位为秒
	private long timeTolerance=60*10;

	//供内部处理使用的OCSP response对象
	BasicOCSPResponse[] ocsp_items=null;
	//供内部处理使用的CRL对象
	CRLInfo[] crl_items=null;

	/**
	 * 默认功能:
	 * user initial policy set={any_policy}
	 * 使用JCEVerifier
	 * 没有添加任何扩展处理类
	 * 没有提供任何CRL/OCSPResponse
	 * 默认使用JCEHasher/SimpleHttp 
	 * 使用NameConstraintListChecker.BaseChecker()
	 * permitted subtrees=empty
	 * excluded subtrees=empty
	 * 使用NullVerifyCertCache的实例
	 * verfy_level=VERIFY_LEVEL_NO_REVOKE
	 * option=0
	 **/
	public X509CertificatePathValidator()
	{
		// A set holding only anyPolicy makes isAnyPolicy true, so by default wrapUp reports the
		// authority policy set unchanged and does no intersection.
		user_initial_policy_set=new String[]{"2.5.29.32.0"};
		verifier=new JCEVerifier();
		hasher=new JCEHasher();
		http=new SimpleHttp();
		nameConstraintsChecker=NameConstraintListChecker.BaseChecker();
		// All of these defaults can be replaced through the setters before verify. init restores
		// the cache if it was set to null, but fails when the verifier is null.
		cache=NullVerifyCertCache.getInstance();
	}
	/**
	* 1)user_initial_policy_set不能为空
	**/
	public void setUserInitialPolicySet(String[] user_initial_policy_set) throws PkiException {
		// isAnyPolicy and the intersection in wrapUp read this array, so null or empty input is
		// rejected here rather than during verify.
		if(user_initial_policy_set==null||user_initial_policy_set.length==0) throw new PkiException("bad user_initial_policy_set");
		this.user_initial_policy_set=user_initial_policy_set;
	}
	/** 用于设定initial policy mapping inhibit**/
	public void setInitialPolicyMappingInhibit(boolean initial_policy_mapping_inhibit) {
		this.initial_policy_mapping_inhibit=initial_policy_mapping_inhibit;
	}

	/** 用于设定initial explicit policy，该值默认用false,除非外部指定**/
	public void setInitialExplicitPolicy(boolean initial_explicit_policy) {
		this.initial_explicit_policy=initial_explicit_policy;
	}

	/** 用于设定initial any policy inhibit,该值默认用false,除非外部指定**/
	public void setInitialAnyPolicyInhibit(boolean initial_any_policy_inhibit) {
		this.initial_any_policy_inhibit=initial_any_policy_inhibit;
	}
	/** 设定验证时间
	 * 没有调用本方法时默认用的是当前时间(new Date())
	 **/
	public void setCheckTime(Date checkDate)
	{
		// init copies this into checkTime on each verify. With null, every run uses the current
		// time, and checkOCSPResponse uses the current time when a response is added.
		this.initial_checkTime=checkDate;
	}
	/** 签名验证的实现**/
	public void setVerifier(Verifible verifier)
	{
		this.verifier=verifier;
	}
	/** 用于用户实现的验证缓存**/
	public void setVerifyCacheImplement(IVerifyCertCache cache)
	{
		this.cache=cache;
	}
	/**增加一个扩展处理类**/
	public void addExtensionProcessor(IProcessExtension processor)
	{
		processorList.add(processor);
	}
	/**注意level为VERIFY_LEVEL_*之一,默认为0
	**/
	public void setVerifyLevel(int level) throws PkiException{
		// Only the three VERIFY_LEVEL values 0, 1 and 2 are accepted.
		if(level!=0&&level!=1&&level!=2) throw new PkiException("bad level:"+level);
		this.verify_level=level;
	}
	/**设定最大可验证路径长度**/
	public void setMaxPathLength(int max_path_length)
	{
		// A negative value means unset, and init then uses n-1 for an n-certificate list.
		this.initial_max_path_length=max_path_length;
	}
	/**
	 * 可以设置如下值:VERIFY_OPTION_ONLINE_GETCRL/VERIFY_OPTION_ONLINE_GETOCSP/VERIFY_OPTION_NOT_VERIFY_TIME
	 * **/
	public void setOption(int option) throws PkiException{
		// No bits are rejected. Bits other than the three option flags are never read.
		this.option=option;
	}
	/**
	 * 增加CRL时不验证其签名,只有在处理到相应证书时才会进行验证。
	 * **/
	public void addCRL(X509CRL crl) throws PkiException{
		// A delta CRL is attached to the first stored base CRL it matches. A delta with a later
		// thisUpdate replaces the one already attached, and an older or equal one is dropped
		// without error. With no matching base stored it throws, so a base CRL must be added
		// before its deltas.
		if(crl.isDeltaCRL()){
			//maybe add a delta crl
			Iterator<CRLInfo> it=crls.iterator();
			while(it.hasNext()){
				CRLInfo info=it.next();
				if(crl.matchBaseCRL(info.getBaseCRL())){
					X509CRL delta=info.getDeltaCRL();
					if(delta==null){
						info.setDeltaCrl(crl);
					}
					else if(delta.getThisUpdate().before(crl.getThisUpdate())){
						info.setDeltaCrl(crl);
					}
					return;
				}
			}
			//no find baseCRL
			throw new PkiException("no match base crl");
		}
		// Base CRLs are appended without a duplicate check. Each stored copy is tried separately
		// during revocation checks.
		crls.add(new CRLInfo(crl,null));
	}
	public void addOCSPResponse(OCSPResponse response) throws PkiException{
		// Only response status 0 is accepted. Any other status is rejected before the basic
		// response is read.
		if(response.getStatus()!=0) throw new PkiException("bad ocsp status");
		BasicOCSPResponse basic=response.getBasicOCSPResponse();
		checkOCSPResponse(basic);
		ocsps.add(basic);
	}
	public void addOCSPResponse(BasicOCSPResponse response) throws PkiException{
		checkOCSPResponse(response);
		ocsps.add(response);
	}
	/**
	 * Rejects a basic response whose signature fails. Unless time checks are off, it also rejects
	 * one whose signing certificate is outside a window of check time plus or minus timeTolerance,
	 * or whose producedAt is after that window. With tolerance 600 s and check time 12:00,
	 * notBefore after 12:10, notAfter before 11:50 or producedAt after 12:10 throws.
	 */
	private void checkOCSPResponse(BasicOCSPResponse response) throws PkiException{
		if(response==null) throw new PkiException("not BasicOCSPResponse");
		if(!response.verifySignature(this.verifier,null,this.hasher)) throw new PkiException("verify BasicOCSPResponse fail");
		if((option&VERIFY_OPTION_NOT_VERIFY_TIME)!=0) return;
		X509Certificate cert=response.getSignatureCert();
		//未设定验证时间时使用当前时间
		Date time=(initial_checkTime==null)?new Date():initial_checkTime;
		Date date0=new Date(time.getTime()-timeTolerance*1000);
		Date date1=new Date(time.getTime()+timeTolerance*1000);
		if(cert.getNotBefore().after(date1)) 
			throw new PkiException("ocsp cert not yet valid");
		if(cert.getNotAfter().before(date0))
			throw new PkiException("ocsp cert expire");
		if(date1.before(response.getProducedAt()))
			throw new PkiException("producedAt too late");
	}
	/**
	 * When set, this replaces the per-certificate choice in getOCSPHashAlgorithm for every online
	 * OCSP request.
	 */
	public void setOCSPHashAlgorithm(AlgorithmIdentifier ocspHashAlgorithm) throws PkiException{
		this.ocspHashAlgorithm=ocspHashAlgorithm;
	}
	public void setHttpImplement(IHttp http){
		this.http=http;
	}
	public void setHashImplement(Hashable hasher){
		this.hasher=hasher;
	}
	public void setNameConstraintsChecker(NameConstraintsChecker checker){
		this.nameConstraintsChecker=checker;
	}
	/**
	 * Replaces any earlier initial permitted set. Each subtree must be accepted by the current
	 * nameConstraintsChecker, so set the checker first. A rejected subtree throws, and the
	 * subtrees grouped before it stay in the new set.
	 */
	public void setInitialPermittedSubtrees(ArrayList<GeneralSubtree> subtrees) throws PkiException{
		initial_permitted_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
		Iterator<GeneralSubtree> it=subtrees.iterator();
		while(it.hasNext()){
			GeneralSubtree subtree=it.next();
			if(!nameConstraintsChecker.match(subtree)){
				throw new UnsupportedNameConstraintsException("unsupported nameConstraints");
			}
			addGeneralSubtree(initial_permitted_subtrees,subtree);
		}
	}
	/**
	 * Two names share a group when their types match. For type 0 the otherName type identifiers
	 * must also match, so two otherNames with different identifiers land in different groups.
	 */
	private boolean matchGeneralNameType(GeneralName name,int type,String oid) throws PkiException{
		int type0=name.getType(); 
		if(type0!=type) 
				return false;
		//otherName还要比较其类型
		if(type0!=0) 
				return true;
		return (name.getOtherName().getType().equals(oid));
	}
	//按名称类型分组加入subtree
	private void addGeneralSubtree(ArrayList<ArrayList<GeneralSubtree>> subtrees,GeneralSubtree subtree) throws PkiException{
		GeneralName node=subtree.getBase();
		boolean done=false;
		int type=node.getType();
		String nameType=null;
		if(type==0) nameType=node.getOtherName().getType();
		Iterator<ArrayList<GeneralSubtree>> it=subtrees.iterator();
		while(it.hasNext()){
			ArrayList<GeneralSubtree> l=it.next();
			// Safe to read index 0, because a group is never created empty.
			GeneralSubtree old=l.get(0);
			if(matchGeneralNameType(old.getBase(),type,nameType)){
				l.add(subtree);
				done=true;
				break;
			}
		}
		if(!done){
			ArrayList<GeneralSubtree> l=new ArrayList<GeneralSubtree>();
			l.add(subtree);
			subtrees.add(l);
		}
	}
	public void setInitialExcludedSubtrees(ArrayList<GeneralSubtree> subtrees) throws PkiException{
		initial_excluded_subtrees=new ArrayList<ArrayList<GeneralSubtree>>();
		Iterator<GeneralSubtree> it=subtrees.iterator();
		while(it.hasNext()){
			GeneralSubtree subtree=it.next();
			if(!nameConstraintsChecker.match(subtree)){
				throw new UnsupportedNameConstraintsException("unsupported nameConstraints");
			}
			addGeneralSubtree(initial_excluded_subtrees,subtree);
		}
	}
	/**
	 * 以上面初始化的设定值验证路径,list[0]为trust anchor,最后一个为目标证书。
	 **/
	public void verify(X509Certificate[] list) throws PkiException{
		// A list holding only the trust anchor returns at once: no signature, time, policy or
		// revocation check runs, and the getters keep the values from any earlier call. An empty
		// array fails at list[0] in init.
		int n=list.length;
		if(n==1) {
			return;
		}
		// public_keys[i] holds the public key of list[i]. verifyRevokeByCRL uses
		// public_keys[ndx-1] as the issuer's key when checking CRL signatures.
		public_keys=new PublicKey[n];
		//RFC3280 6.1.2 初始化
		init(list[0],n);
		//处理中间证书
		for(int i=1;i<n-1;i++)
		{
			X509Certificate cert = list[i];
			boolean inhibit_anyPolicy_in_basicProcessing=false;
			// When the inhibit counter has reached 0 and the certificate is not self-issued,
			// anyPolicy in this certificate's policies is not honoured.
			if(inhibit_anyPolicy<=0&&!isSelfIssuerCert(cert)) {
				inhibit_anyPolicy_in_basicProcessing=true;	
			}			
				
			// Self-issued intermediates skip the name-constraint check. Because the same flag goes
			// to preparationNexCert, they also leave the policy and path-length counters
			// unchanged.
			boolean check_nameConstraints=!isSelfIssuerCert(cert);

			//处理RFC3280 6.1.3~6.1.4
			basicProcessing(false,list[i-1],cert,inhibit_anyPolicy_in_basicProcessing,check_nameConstraints);
			// i is passed twice, as the slot for this certificate's key and as the index given to
			// extension processors.
			preparationNexCert(i,cert,check_nameConstraints,list,i);
		}

		//处理目标证书
		X509Certificate cert=list[n-1];
		boolean inhibit_anyPolicy_in_basicProcessing=false;
		// For the target, the inhibit decision depends only on the counter, whether or not the
		// target is self-issued.
		if(inhibit_anyPolicy<=0)
			inhibit_anyPolicy_in_basicProcessing=true;
        	// With isWrapUp true the target's signature is always checked and never cached.
        	basicProcessing(true,list[n-2],cert,inhibit_anyPolicy_in_basicProcessing,true);
        	wrapUp(cert,list,0);
		// After wrapUp, working_public_key is the target's key, so the target's slot is filled
		// here rather than in preparationNexCert.
		public_keys[n-1]=working_public_key;
		// Revocation is checked only once the whole path has passed, so a revocation result is
		// reported only for an otherwise valid chain.
		verifyRevoke(list);
	}
	/**
	 * Self-issued means issuer and subject names are equal. The signature is not considered.
	 */
	private boolean isSelfIssuerCert(X509Certificate cert) throws ASN1Exception, PkiException {
		X500Name issuer=cert.getIssuer(); 
		X500Name subject=cert.getSubject();
		return issuer.equals(subject);
	}
	/**
 	* 处理RFC3280 6.1.2
	****/
	private void init(X509Certificate rootCert ,int n) throws PkiException{
		// Fails before any working state for this run is set.
		if(verifier==null) throw new PkiException("no verifier");
		if(cache==null) cache=NullVerifyCertCache.getInstance();
		working_issuer_name=rootCert.getSubject();
		// checkTime is the time given to setCheckTime, or the current time of each run when none
		// was set.
		checkTime=(initial_checkTime==null)?new Date():initial_checkTime;
		spki=rootCert.getSubjectPublicKeyInfo();
		working_public_key=spki.getPublicKey();
		// The anchor has no earlier key to inherit algorithm parameters from, so an unrecognised
		// anchor key ends validation.
		if(working_public_key instanceof UnknownPublicKey) throw new PkiException("unknown root cert public key");
		public_keys[0]=working_public_key;

		//inhibit -- the maximum number of certs to process
		if(initial_explicit_policy) explicit_policy=0;
		else explicit_policy=n;
		if(initial_any_policy_inhibit) inhibit_anyPolicy=0;
		else inhibit_anyPolicy=n;
		if(initial_policy_mapping_inhibit) policy_mapping=0;
		else
			policy_mapping=n;
		// A negative initial max path length means unset and becomes n-1; each verify starts
		// again from the set value.
		max_path_length=(initial_max_path_length<0)?n-1:initial_max_path_length;
		valid_policy_tree=new PolicyTree();
		// Shallow copies: groups added during this run go only into the copies.
		permitted_subtrees=new ArrayList<ArrayList<GeneralSubtree>>(initial_permitted_subtrees);
		excluded_subtrees=new ArrayList<ArrayList<GeneralSubtree>>(initial_excluded_subtrees);
	}
	/**
 	* 处理RFC3280 6.1.3
 	* 注意处理目标证书时,isWrapUp=true;
 	**/
	private void basicProcessing(boolean isWrapUp,X509Certificate preCert,X509Certificate cert,boolean inhibit_anyPolicy_in_basicProcessing,boolean check_nameConstraints) throws PkiException {
		// The cache is consulted only for intermediates. A cached pair skips the issuer-name and
		// signature checks, while the time, name-constraint and policy steps below always run.
		if(isWrapUp||!cache.contains(preCert,cert)){
			X500Name name=cert.getIssuer();
			// The issuer must equal the subject of the previous certificate, which
			// working_issuer_name holds.
			if(!name.equals(working_issuer_name))
				throw new PkiException("cert issuer name mismatch");
			//验证签名
			byte[] b=cert.getTbs();
			// The signature covers the raw TBS bytes and uses the outer signature algorithm
			// identifier.
			if(!verifier.verify(working_public_key,cert.getOutterSignatureAlgorithmIdentifier(),b,0,b.length,cert.getSignature()))
				throw new PkiException("verify signature fail");
			// Only intermediates that passed are offered to the cache, so later runs can skip
			// re-verifying them.
			if(!isWrapUp&&cache.canCache(preCert,cert)){
				cache.addCert(preCert,cert);
			}
		}

		//检验证书有效期
		if((option&VERIFY_OPTION_NOT_VERIFY_TIME)==0) {
			// With check time 12:00 and tolerance 600 s, the certificate passes when notBefore is
			// no later than 12:10 and notAfter is no earlier than 11:50.
			Date date0=new Date(checkTime.getTime()-timeTolerance*1000);
			Date date1=new Date(checkTime.getTime()+timeTolerance*1000);
			if(cert.getNotBefore().after(date1))
				throw new PkiException("cert not yet valid");
			if(cert.getNotAfter().before(date0))
				throw new PkiException("cert expire");
		}

		//名称约束
		if(check_nameConstraints) 
			nameConstraintsCheck(cert);

		/**证书策略处理**/
		//explicit_policy为0且valid_policy_tree为NULL时路径验证失败
		if(valid_policy_tree!=null){
			Extensions exts=cert.getExtensions();
			if(exts==null){
				valid_policy_tree=null;
				if(explicit_policy<=0)
					throw new CertificatePolicyException("explicit policy require");
			}
			// When exts is null, ext is also null, so the null-tree assignment and explicit check
			// simply run a second time.
			Extension ext=(exts==null)?null:exts.get("2.5.29.32");
			if(ext==null){
				valid_policy_tree=null;
				if(explicit_policy<=0)
					throw new CertificatePolicyException("explicit policy require");
			}
			boolean bok=false;
			if(ext!=null){
				// The extension's criticality and the inhibit flag decide how
				// procCertificatePolicies treats the certificate's policies.
				CertificatePoliciesExtension policies=(CertificatePoliciesExtension)ext.getExtensionObject();
				CertificatePolicies policyInfos=policies.getCertificatePolicies();
				bok=valid_policy_tree.procCertificatePolicies(ext.isCritical(),policyInfos,inhibit_anyPolicy_in_basicProcessing);
				if(!bok){
					valid_policy_tree=null;
					if(explicit_policy<=0)
						throw new CertificatePolicyException("explicit policy require");
				}
			}
		}else{
			if(explicit_policy<=0)
				throw new CertificatePolicyException("explicit policy require");
		}
	}
	/**
	 * The alternative names come from the extension read as GeneralNamesExtension, and are null
	 * when it is absent. Every excluded group is checked with false and every permitted group with
	 * true, each group separately, and any group that fails throws.
	 */
	private void nameConstraintsCheck(X509Certificate cert) throws PkiException{
		X500Name subject=cert.getSubject();
		GeneralNames names=null;
		Extensions exts=cert.getExtensions();
		if(exts!=null){
			Extension ext=exts.get("2.5.29.17");
			if(ext!=null){
				GeneralNamesExtension ge=(GeneralNamesExtension)ext.getExtensionObject();
				names=ge.getGeneralNames();
			}
		}
		Iterator<ArrayList<GeneralSubtree>> it=excluded_subtrees.iterator();
		while(it.hasNext()){	
			ArrayList<GeneralSubtree> list=it.next();
			GeneralSubtree[] l=list.toArray(new GeneralSubtree[0]);
			if(!nameConstraintsChecker.check(false,l,names,subject))
				throw new NameConstraintsException("check excluded subtrees fail");
		}
		Iterator<ArrayList<GeneralSubtree>> it1=permitted_subtrees.iterator();
		while(it1.hasNext()){	
			ArrayList<GeneralSubtree> list=it1.next();
			GeneralSubtree[] l=list.toArray(new GeneralSubtree[0]);
			if(!nameConstraintsChecker.check(true,l,names,subject))
				throw new NameConstraintsException("check permitted subtrees fail");
		}
	}
	//处理RFC3280 6.1.4
	private void preparationNexCert(int i,X509Certificate cert,boolean check_nameConstraints,X509Certificate[] list,int ndx) throws PkiException
	{
		//6.1.4 a,b
		procPolicyMappings(cert);
		//6.1.4 h,l 非自签发证书才递减
		if(check_nameConstraints)
		{
			// These counters fall by one only for certificates that are not self-issued, and never
			// go below zero.
			if(explicit_policy>0)
				explicit_policy--;
			if(policy_mapping>0)
				policy_mapping--;
			if(inhibit_anyPolicy>0)
				inhibit_anyPolicy--;
			// max_path_length must be positive before it is decremented. With n=4 and no setting
			// it starts at 3. Certificate 1 lowers it to 2, and if that certificate carries
			// pathLenConstraint 0 it drops to 0, so certificate 2, if not self-issued, throws
			// here.
			if(max_path_length<=0) throw new PkiException("break path constraint");
                        max_path_length--;
		}
		// An intermediate without extensions fails, because the CA check below needs the basic
		// constraints extension.
		Extensions exts=cert.getExtensions();
		if(exts!=null)
		{
			//6.1.4 i
			Extension ext=exts.get("2.5.29.36");
			if(ext!=null)
			{
				PolicyConstraintsExtension pce=(PolicyConstraintsExtension)ext.getExtensionObject();
				// -1 means the field is absent. A present value can only lower the counter, never
				// raise it.
				int requireExplicitPolicy=pce.getRequireExplicitPolicy();
				if(requireExplicitPolicy!=-1)
				{
					if(requireExplicitPolicy<explicit_policy)
						explicit_policy=requireExplicitPolicy;							
				}
				int policyMapping=pce.getInhibitPolicyMapping();
				if(policyMapping!=-1)
				{
					if(policyMapping<policy_mapping)
						policy_mapping=policyMapping;							
				}
			}
			//6.1.4 j
			ext=exts.get("2.5.29.54");
			if(ext!=null)
			{
				IntegerExtension ie=(IntegerExtension)ext.getExtensionObject();
				int skipCerts=ie.getIntegerValue();
				// The skip-certs value can only lower inhibit_anyPolicy, never raise it.
				if(skipCerts<inhibit_anyPolicy)
					inhibit_anyPolicy=skipCerts;
			}
			//6.1.4 k,m
			ext=exts.get("2.5.29.19");
			// Every intermediate must carry this extension with the CA flag set, or validation
			// fails.
			if(ext==null) throw new PkiException("not ca cert");
			BasicConstraintsExtension bce=(BasicConstraintsExtension)ext.getExtensionObject();
			if(!bce.isCA()) throw new PkiException("not ca cert");
			// -1 means no pathLenConstraint. A present value only lowers the remaining length.
			int pathLenConstraint=bce.getPathLenConstraint();
			if(pathLenConstraint!=-1&&pathLenConstraint<max_path_length)
				max_path_length=pathLenConstraint;
			//6.1.4 n
			ext=exts.get("2.5.29.15");
			// Key usage is optional, but when present it must have bit 5 set.
			if(ext!=null)
			{
				NamedBitStringExtension nbe=(NamedBitStringExtension)ext.getExtensionObject();
				//keyCertSign
				if(!nbe.isSet(5)) throw new PkiException("not ca cert,no keyCertSign bits");	
			}
			//6.1.4 g
			ext=exts.get("2.5.29.30");
			if(ext!=null)
			{
				// Constraints are only ever appended, so each later certificate is checked against
				// every group gathered along the path. This certificate's subtrees are grouped on
				// their own, so its groups stay apart from earlier groups of the same type.
				NameConstraintsExtension nce=(NameConstraintsExtension)ext.getExtensionObject();
				GeneralSubtrees permittedSubtrees=nce.getPermittedSubtrees();
				ArrayList<ArrayList<GeneralSubtree>> permitted_subtrees1=new ArrayList<ArrayList<GeneralSubtree>>();
				if(permittedSubtrees!=null){
					int num=permittedSubtrees.size();
					for(int j=0;j<num;j++){
						GeneralSubtree subtree=permittedSubtrees.get(j);
						addGeneralSubtree(permitted_subtrees1,subtree);
					}
				}

				Iterator<ArrayList<GeneralSubtree>> it=permitted_subtrees1.iterator();
				while(it.hasNext()){
					ArrayList<GeneralSubtree> subtree=it.next();
					permitted_subtrees.add(subtree);
				}
				ArrayList<ArrayList<GeneralSubtree>> excluded_subtrees1=new ArrayList<ArrayList<GeneralSubtree>>();
				GeneralSubtrees excludedSubtrees=nce.getExcludedSubtrees();
				if(excludedSubtrees!=null){
					int num=excludedSubtrees.size();
					for(int j=0;j<num;j++){
						GeneralSubtree subtree=excludedSubtrees.get(j);
						addGeneralSubtree(excluded_subtrees1,subtree);
					}
				}
				Iterator<ArrayList<GeneralSubtree>> it1=excluded_subtrees1.iterator();
				while(it1.hasNext()){
					ArrayList<GeneralSubtree> subtree=it1.next();
					excluded_subtrees.add(subtree);
				}
			}
			//6.1.4 o
			procOtherExtension(exts,list,ndx);
		}else {
			throw new PkiException("not ca cert");
		}
		//6.1.4 c~f
		working_issuer_name=cert.getSubject();
		SubjectPublicKeyInfo spki1=cert.getSubjectPublicKeyInfo();
		PublicKey pk=spki1.getPublicKey();
		// A key that cannot be parsed alone is accepted only when the previous working key is DSA,
		// whose parameters it then inherits. Otherwise validation fails.
		if(pk instanceof UnknownPublicKey){
			//DSA参数继承自上级证书
			if(working_public_key instanceof DSAPublicKey){
				pk=new DSAPublicKey(spki1,(DSAPublicKey)working_public_key);
			}
			else throw new PkiException("unknown cert public key");
		}
		//working_public_key任何情况就是证书的Public Key
		spki=spki1;
		working_public_key=pk;
		public_keys[i]=working_public_key;
	}
	/**
	 * A mapping with anyPolicy on either side throws even when the policy tree is already null,
	 * because that check runs first. This step runs before the counters are decremented, so
	 * policy_mapping still holds the value left by the previous certificate.
	 */
	private void procPolicyMappings(X509Certificate cert) throws PkiException
	{
		Extensions exts=cert.getExtensions();
		if(exts==null) return;
		Extension ext=exts.get("2.5.29.33");
		if(ext==null) return;
		PolicyMappingsExtension pm=(PolicyMappingsExtension)ext.getExtensionObject();

		int num=pm.size();
		for(int i=0;i<num;i++){
			PolicyMapping item=pm.get(i);
			if(item.getIssuerDomainPolicy().equals("2.5.29.32.0"))
				throw new CertificatePolicyException("issuer domain include any policy");
			if(item.getSubjectDomainPolicy().equals("2.5.29.32.0"))
				throw new CertificatePolicyException("subjcet domain include any policy");
		}
		if(valid_policy_tree==null)
			return;
		// While mapping is allowed, mappings are applied to the tree. At 0 the mapped policies are
		// handled by procLastPolicyMappings, and a false result drops the tree.
		if(policy_mapping>0)
			valid_policy_tree.procPolicyMappings(pm);
		else if(policy_mapping==0)
			if(!valid_policy_tree.procLastPolicyMappings(pm)) valid_policy_tree=null;
	}
	//用扩展处理类处理各扩展,未被处理且未知的关键扩展导致失败
	private void procOtherExtension(Extensions exts,X509Certificate[] lst,int ndx) throws PkiException
	{
		// A critical extension that no processor claims and that is not on the known list ends
		// validation. Non-critical unclaimed extensions are ignored.
		int n=exts.size();
		for(int i=0;i<n;i++)
		{
			Extension ext1=exts.get(i);
			boolean flg=procOtherExtension(ext1,lst,ndx);
			if(!flg){
				if(ext1.isCritical()&&!isKnownCriticalExtension(ext1.getOid()))
        	                	throw new PkiException("has critical extension:"+ext1.getOid());
			}
		}
	}
	//本类自身处理的扩展
	private boolean isKnownCriticalExtension(String oid)
	{
		// These identifiers are the ones treated as understood without a registered processor.
		if(oid.equals("2.5.29.35")) return true;
		if(oid.equals("2.5.29.14")) return true;
		if(oid.equals("2.5.29.19")) return true;
		if(oid.equals("2.5.29.15")) return true;
		if(oid.equals("2.5.29.32")) return true;
		if(oid.equals("2.5.29.36")) return true;
		if(oid.equals("2.5.29.33")) return true;
		if(oid.equals("2.5.29.54")) return true;
		if(oid.equals("2.5.29.30")) return true;
		if(oid.equals("2.5.29.17")) return true;
		return false;
	}
	//有扩展处理类处理了该扩展返回true,否则为false
	private boolean procOtherExtension(Extension extension,X509Certificate[] l,int ndx) throws PkiException
	{
		// Every processor that claims the identifier runs, not just the first one. Null entries in
		// the list are skipped.
		String oid=extension.getOid();
		int num=processorList.size();
		boolean bok=false;
		for(int i=0;i<num;i++)
		{
			IProcessExtension ipe=processorList.get(i);
			if(ipe==null) continue;
			if(ipe.canProcess(oid))
			{
				ipe.process(extension,l,ndx);
				bok=true;
			}
		}
		return bok;
	}
	//6.1.5
	private void wrapUp(X509Certificate eeCert,X509Certificate[] lst,int ndx) throws PkiException
	{
		//a
		if(explicit_policy>0) explicit_policy--;
		working_issuer_name=eeCert.getSubject();
		SubjectPublicKeyInfo spki1=eeCert.getSubjectPublicKeyInfo();
		PublicKey pk=spki1.getPublicKey();
		// Same DSA parameter inheritance as for intermediates, but a failure keeps the parsed key
		// instead of throwing, so the target's working key can stay an UnknownPublicKey.
		if(pk instanceof UnknownPublicKey&&(working_public_key instanceof DSAPublicKey)) {
			try{
				pk=new DSAPublicKey(spki1,(DSAPublicKey)working_public_key);
			}catch(Exception ex) {
				//can't init
				pk=spki1.getPublicKey();
			}
		}
		//working_public_key任何情况就是证书的Public Key
		spki=spki1;
		working_public_key=pk;
		Extensions exts=eeCert.getExtensions();
		if(exts!=null)
		{
			Extension ext=exts.get("2.5.29.36");
			if(ext!=null)
			{
				PolicyConstraintsExtension pce=(PolicyConstraintsExtension)ext.getExtensionObject();
				int requireExplicitPolicy=pce.getRequireExplicitPolicy();
				if(requireExplicitPolicy!=-1)
				{
					//b)设定explicit_policy
					if(requireExplicitPolicy==0) explicit_policy=0;
				}
			}
			procOtherExtension(exts,lst,ndx);
		}
		// With no valid tree, both result sets are null.
		if(valid_policy_tree==null) authorities_constrained_policy_set=user_constrained_policy_set=null;
		else if(!isAnyPolicy()){
			authorities_constrained_policy_set=valid_policy_tree.getPolicySet();
			valid_policy_tree.intersection(user_initial_policy_set);
			if(valid_policy_tree.valid_policy_node_set.size()==0){
				valid_policy_tree=null;
				user_constrained_policy_set=null;
			}else{
				user_constrained_policy_set=valid_policy_tree.getPolicySet();
			}	
		}else {
			//user initial policy set中有any_policy,不需要外加其它的策略，所以直接返回得到结果
			authorities_constrained_policy_set=valid_policy_tree.getPolicySet();
			user_constrained_policy_set=authorities_constrained_policy_set;	
		}
		// Fails only when an explicit policy is required and no valid tree remains after the
		// intersection.
		if(explicit_policy<=0&&valid_policy_tree==null) 
			throw new CertificatePolicyException("explicit policy require");
	}
	/**用户初始策略集中是否包含any policy**/
	private boolean isAnyPolicy(){
		// Only an exact match with the anyPolicy identifier counts.
		for(int i=0,n=user_initial_policy_set.length;i<n;i++){
			if(user_initial_policy_set[i].equals("2.5.29.32.0"))
				return true;
		}
		return false;
	}
	/**
	 * Returns null before any full verify or when the last run ended without a valid tree.
	 * Otherwise it returns a new array on each call.
	 */
	public PolicyInformation[] getAuthoritiesConstrainedPolicySet(){
		if(authorities_constrained_policy_set==null) 
			return null;
		return authorities_constrained_policy_set.toArray(new PolicyInformation[0]);
	}
	public PolicyInformation[] getUserConstrainedPolicySet(){
		if(user_constrained_policy_set==null) 
			return null;
		return user_constrained_policy_set.toArray(new PolicyInformation[0]);
	}
	/**------------following for check revoke ------------**/	
	private void getAllRevokeInfoSource(X509Certificate[] list)
	{
		// Online fetching adds to crls and ocsps, which persist, so fetched items are reused by
		// later verify calls.
		if((option&VERIFY_OPTION_ONLINE_GETCRL)!=0)
			getAllCRL(list);
		if((option&VERIFY_OPTION_ONLINE_GETOCSP)!=0)
			getAllOCSP(list);
	}
	/**
	 * Starts at 1, because the trust anchor is never checked for revocation.
	 */
	private void getAllCRL(X509Certificate[] list){
		int n=list.length;
		for(int i=1;i<n;i++)
		{
                	getAllCRL(list[i]);
		}
	}
	/**
	 * If reading the URLs fails, this certificate gets no online CRLs. Otherwise every listed URL
	 * is tried in order.
	 */
	private void getAllCRL(X509Certificate cert)
	{
                 String[] data=null;
                 try{
        		data=cert.getCRLUrl();
                 }catch(PkiException ex){
                         return;
        	 }
                 int n=data.length;
                 if(n==0) return;
		for(int j=0;j<n;j++)
		{
			getCRLByURL(data[j]);
		}
	}
	/**
	 * HTTP and LDAP URLs are fetched through the configured helpers, and any parse or addCRL
	 * failure is ignored. A delta CRL fetched before its base is therefore dropped, while one
	 * fetched after attaches normally. Other schemes do nothing.
	 */
	private void getCRLByURL(String url){
		if(SimpleHttp.isHttp(url))
		{	
        	 	try{
                                byte[] b=http.getData(url);
                                X509CRL crl2=new X509CRL(b);
                                addCRL(crl2);
                         }catch(Exception ex){
                         }

			return;
		}
		if(X509CertificatePathBuilder.isLdap(url))
		{
        	 	ArrayList<byte[]> lst=X509CertificatePathBuilder.getDataFromLDAP(url);
			if(lst==null) return;
			Iterator<byte[]> it=lst.iterator();
			while(it.hasNext())
			{
				byte[] b2=it.next();
                                try{
                                	X509CRL crl2=new X509CRL(b2);
                                        addCRL(crl2);
                                }catch(PkiException ex){
                                }
			}
		}
		//other scheme unsupported
	}
	/**
	 * Uses the later nextUpdate of the base and delta CRLs, and a missing one does not limit
	 * validity. With check time 12:00 and tolerance 600 s, the CRL fails if nextUpdate is before
	 * 11:50 or thisUpdate is after 12:10.
	 */
	private boolean isCRLInValidity(X509CRL crl,X509CRL delta_crl) throws PkiException{
		if((option&VERIFY_OPTION_NOT_VERIFY_TIME)!=0)	
			return true;
		Date thisUpdate=crl.getThisUpdate();
		Date nextUpdate=crl.getNextUpdate();
		//取base CRL与delta CRL中较晚的nextUpdate
		if(delta_crl!=null){
			Date date1=delta_crl.getNextUpdate();
			if(nextUpdate==null) nextUpdate=date1;
			else if(date1!=null){
				if(date1.after(nextUpdate))
					nextUpdate=date1;
			}
		}
		Date date0=new Date(checkTime.getTime()-timeTolerance*1000);
		Date date1=new Date(checkTime.getTime()+timeTolerance*1000);
		if(nextUpdate!=null&&nextUpdate.before(date0)){
			return false;
		}
		if(thisUpdate.after(date1)){
			return false;
		}
		return true;
	}
	/**
	 * Each certificate after the anchor is queried together with the certificate before it as its
	 * issuer.
	 */
	private void getAllOCSP(X509Certificate[] list)
	{
		int n=list.length;
		for(int i=1;i<n;i++)
		{
			getOCSP(list[i-1],list[i]);
		}
	}

	/**
	 * Any failure while building or sending the request is swallowed, so the certificate simply
	 * has no online OCSP answer. A status of 2 also stores nothing.
	 */
	private void getOCSP(X509Certificate issuer,X509Certificate cert)
	{
		try {
			String ocspURL=cert.getOcspUrl();
			HttpGetOCSP ocsp=new HttpGetOCSP();
			ocsp.setHashAlgorithm(getOCSPHashAlgorithm(cert));
			ocsp.setIssuerCert(issuer);
			ocsp.setCert(cert);
			ocsp.setHttpImplement(http);
			ocsp.setHashImplement(hasher);
			ocsp.setVerifyImplement(verifier);
			if((option&VERIFY_OPTION_NOT_VERIFY_TIME)!=0){
				ocsp.setVerifyTime(false);
			}else{
				ocsp.setTimeTolerance(timeTolerance);
			}
			int status=ocsp.getCertStatus(ocspURL);
			if(status==2)
				return;
			if(ocsps==null) ocsps=new ArrayList<BasicOCSPResponse>();
			ocsps.add(ocsp.getOCSPResponse().getBasicOCSPResponse()); 
		} catch (PkiException e) {
			return;
		}
	}
	//根据证书签名算法选择OCSP请求中的hash算法
	private AlgorithmIdentifier getOCSPHashAlgorithm(X509Certificate cert) throws PkiException
	{
		// A hash set with setOCSPHashAlgorithm wins. Otherwise the choice follows the
		// certificate's own signature algorithm, and unmatched algorithms fall through to the
		// final default.
		if(ocspHashAlgorithm!=null) return ocspHashAlgorithm;
		String algorithm=cert.getSignatureAlgorithmIdentifier().getOid();
		//SHA-1
		if(algorithm.equals("1.2.840.113549.1.1.5")||algorithm.equals("1.2.840.10040.4.3")||algorithm.equals("1.2.840.10045.4.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		//SHA-224
		if(algorithm.equals("1.2.840.113549.1.1.14")||algorithm.equals("2.16.840.1.101.3.4.3.1")||algorithm.equals("1.2.840.10045.4.3.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		//SHA-256
		if(algorithm.equals("1.2.840.113549.1.1.11")||algorithm.equals("2.16.840.1.101.3.4.3.2")||algorithm.equals("1.2.840.10045.4.3.2"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		//SHA-384
		if(algorithm.equals("1.2.840.113549.1.1.12")||algorithm.equals("1.2.840.10045.4.3.3"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		//SHA-512
		if(algorithm.equals("1.2.840.113549.1.1.13")||algorithm.equals("1.2.840.10045.4.3.4"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		//SM3,参数为ASN1 NULL
                if(algorithm.equals("1.2.156.10197.1.501")||algorithm.equals("1.2.156.10197.1.504"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
		//SHA-512/224
		if(algorithm.equals("1.2.840.113549.1.1.15"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		//SHA-512/256
		if(algorithm.equals("1.2.840.113549.1.1.16"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		//SHA3-224
		if(algorithm.equals("2.16.840.1.101.3.4.3.13")||algorithm.equals("2.16.840.1.101.3.4.3.9"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		//SHA3-256
		if(algorithm.equals("2.16.840.1.101.3.4.3.14")||algorithm.equals("2.16.840.1.101.3.4.3.10"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
		if(algorithm.equals("2.16.840.1.101.3.4.3.15")||algorithm.equals("2.16.840.1.101.3.4.3.11"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		if(algorithm.equals("2.16.840.1.101.3.4.3.16")||algorithm.equals("2.16.840.1.101.3.4.3.12"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		//default to sha-1
		return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
	}
	/**********验证证书路径的吊销状态**********************/
	private void verifyRevoke(X509Certificate[] list) throws PkiException
	{
		// Each run resets the three failure indexes, so after a successful verify the getters
		// report -1.
		if(verify_level==VERIFY_LEVEL_NO_REVOKE) return;
		revoke_index=-1;
		undetermined_index=-1;
		norevokeinfo_index=-1;
		//取得所有信息源，目前只有CRL/OCSP
		getAllRevokeInfoSource(list);
		int n=list.length;
		// Sized to the whole list, so slot i belongs to list[i]. Slot 0 and any skipped
		// certificate stay null.
		ocsp_items=new BasicOCSPResponse[n];
		crl_items=new CRLInfo[n];
		for(int i=1;i<n;i++)
		{
			//VERIFY_LEVEL_VERIFY_EECERT_REVOKE时只验证最后一张证书
			if(i!=n-1&&verify_level==VERIFY_LEVEL_VERIFY_EECERT_REVOKE) continue;
			// list[i-1] is the issuer, whose key and authority the OCSP and CRL checks use.
			verifyRevoke(i,list[i],list[i-1]);
		}
	}

	//验证单张证书的吊销状态,先用OCSP再用CRL
	private void verifyRevoke(int ndx,X509Certificate cert,X509Certificate preCert) throws PkiException
	{
		// A revoked OCSP answer ends at once. Otherwise the CRL result decides: revoked throws
		// even after a good OCSP answer, good passes, and undetermined passes only with a good
		// OCSP answer. With neither source, NoRevokeInfoException is thrown. Example: OCSP good,
		// CRL undetermined gives UNREVOKED.
		int ocsp_status=NO_REVOKE_INFO;
		//OCSP验证
		if(verifyRevokeByOCSP(ndx,cert,preCert))
		{
			if(revoked_status==REVOKED)
			{
				revoke_index=ndx;
				throw new CertStatusRevokedException("cert "+ndx+" revoked");
			}
			ocsp_status=revoked_status;
		}
		//CRL验证
		if(!verifyRevokeByCRL(ndx,cert,preCert))
		{
			// Clears any partial CRL entry, so getRevokeInfoSource falls back to the OCSP slot.
			crl_items[ndx]=null;
			if(ocsp_status==NO_REVOKE_INFO)
			{	
				norevokeinfo_index=ndx;
				throw new NoRevokeInfoException("no revoke info for cert "+ndx);
			}
			return;
		}
		if(revoked_status==REVOKED) 
		{
			// getRevokeInfoSource prefers the OCSP slot, so it is cleared to make the CRL be
			// reported as the source of the revocation.
			ocsp_items[ndx]=null;
			revoke_index=ndx;
			throw new CertStatusRevokedException("cert "+ndx+" revoked");
		}
		if(revoked_status==UNREVOKED)
		{
			// The OCSP slot is kept only when OCSP also answered good.
			if(ocsp_status!=UNREVOKED)
				ocsp_items[ndx]=null;
			return;
		}
		//==UNDETERMINED
		if(ocsp_status==UNREVOKED){
			revoked_status=UNREVOKED;
			return;
		}
		ocsp_items[ndx]=null;
		undetermined_index=ndx;
		throw new CertStatusUndeterminedException("the status of cert "+ndx+" is undetermined");
	}

	//没有KeyUsage扩展或设置了cRLSign位时返回true
        	private boolean canSignCRL(X509Certificate cert)
		{
                	// A missing key usage extension allows CRL signing. Otherwise bit 6 must be
                	// set, and a parse failure counts as not allowed.
                	try{
	                       Extensions exts=cert.getExtensions();
				if(exts==null) return true;
	                       Extension ext=exts.get("2.5.29.15");
        	               if(ext==null) return true;
                      	       NamedBitStringExtension nbse=(NamedBitStringExtension)ext.getExtensionObject();
                               return nbse.isSet(6);
                        }catch(PkiException ex){
				//has exception ? return false
                        }
                        return false;
		}

	//返回true表示找到可用的CRL,其结果保存在revoked_status和crl_items[ndx]中
	private boolean verifyRevokeByCRL(int ndx,X509Certificate cert,X509Certificate preCert)
	{
		//如果为KeyUsage扩展而无CRL_SIGN位，直接返回false
		if(!canSignCRL(preCert)) return false;
		// For ndx=1 this is the trust anchor's key, as init stored it in slot 0.
		PublicKey pk=public_keys[ndx-1];
		boolean flg=false;
		int tmpRevokedStatus=UNDETERMINED;
		// Every stored CRL whose issuer name matches is tried. One whose signature fails, unless
		// the cache already holds it, is skipped rather than ending the check.
		Iterator<CRLInfo> it=crls.iterator();
		while(it.hasNext())
		{
			CRLInfo i=it.next();
			X509CRL crl1=i.getBaseCRL();
			try{
				X500Name issuer1=crl1.getIssuer();
				X500Name cert_issuer=cert.getIssuer();
				if(!issuer1.equals(cert_issuer)) continue;
			}catch(PkiException ex){
				continue;
			}
			if(!cache.contains(preCert,crl1))
			{
			       try{
					if(!crl1.verifySignature(verifier,pk)) continue;
					if(cache.canCache(preCert,crl1))
						cache.addCRL(preCert,crl1);
				}catch(PkiException e3){
					continue;
				}
			}
			// A delta CRL whose signature fails or throws is detached from its CRLInfo for good,
			// and the base CRL is used alone.
			X509CRL delta_crl=i.getDeltaCRL();
			try{
				if(delta_crl!=null&&!cache.contains(preCert,delta_crl))
				{
					boolean bok1=delta_crl.verifySignature(verifier,pk);
					if(!bok1) {
						//not verify delta crl
						delta_crl=null;
						i.setDeltaCrl(null);
					}
					if(cache.canCache(preCert,delta_crl))
						cache.addCRL(preCert,delta_crl);
				}
			}catch(PkiException ex2){
				//just not use delta crl
				delta_crl=null;
				i.setDeltaCrl(null);
			}	
			int status;
			try{
				// A good or undetermined result is used only while the CRL is within its validity
				// window. A revoked result is still considered outside that window.
				status=crl1.getCertStatus(cert,delta_crl);
				//未吊销或未决定时,CRL不在有效期内则不使用
				if(status!=REVOKED&&!isCRLInValidity(crl1,delta_crl)) continue;
			}catch(PkiException e2){
				continue;
			}
			if(status==REVOKED)
			{
				try{
					// The revocation details come from the delta CRL when it supplies them,
					// otherwise from the base CRL.
					revoke_info=null;
					if(delta_crl!=null)
						revoke_info=delta_crl.getRevokeInfo();
					if(revoke_info==null)
						revoke_info=crl1.getRevokeInfo();
					if(isCRLInValidity(crl1,delta_crl)){
						revoked_status=REVOKED;
						crl_items[ndx]=i;
						return true;
					}
					//CRL不在有效期内时,吊销时间不晚于验证时间才认为已吊销
					if(!checkRevokeTime(revoke_info.getTime())) continue;
					revoked_status=REVOKED;
					crl_items[ndx]=i;
					return true;
				}catch(PkiException e1){
					revoke_info=null;
				}
				continue;
			}
			// revoked_status ends as the result of the last usable CRL. A good result replaces the
			// stored entry when it is the first one or the previous result was undetermined.
			// Undetermined results are merged with add, so the reasons mask tested below covers
			// all of them.
			if(status==UNREVOKED)
			{
				revoked_status=UNREVOKED;
				if(!flg||tmpRevokedStatus==UNDETERMINED)
					crl_items[ndx]=i;
			}else {
				revoked_status=UNDETERMINED;
				if(flg)
					crl_items[ndx].add(i);
				else
					crl_items[ndx]=i;
			}
			tmpRevokedStatus=revoked_status;
			flg=true;
		}
		if(flg)
		{
			//CRL覆盖全部吊销原因时视为未吊销
			if(revoked_status==UNDETERMINED&&X509CRL.isAllReasonsMask(crl_items[ndx].getReasonsMask()))
				revoked_status=UNREVOKED;
			return true;
		}
		return false;
	}
	/**
	 * Only an upper bound applies: a time at or before check time plus tolerance passes. With
	 * check time 12:00 and 600 s, 12:05 passes and 12:15 fails.
	 */
	private boolean checkRevokeTime(Date time){
		if((option&VERIFY_OPTION_NOT_VERIFY_TIME)!=0)	
			return true;
		Date date1=new Date(checkTime.getTime()+timeTolerance*1000);
		Date thisUpdate=time;
		if(thisUpdate.after(date1)){
			return false;
		}
		return true;
	}
	//返回true表示找到可用的OCSP响应,其结果保存在revoked_status和ocsp_items[ndx]中
	private boolean verifyRevokeByOCSP(int ndx,X509Certificate cert,X509Certificate preCert)
	{
		// The first response showing revocation wins at once. Otherwise true means at least one
		// response gave a good answer, and revoked_status holds that result.
		boolean flg=false;
		//对多个OCSP进行处理
		Iterator<BasicOCSPResponse> it=ocsps.iterator();
		while(it.hasNext())
		{
			BasicOCSPResponse ocsp=it.next();
			boolean bok=verifyRevokeByOCSP(ndx,ocsp,cert,preCert);
			if(bok)
			{
				if(revoked_status==REVOKED) 
					return true;
				flg=true;
			}else continue;
		}
		if(flg) return true;
		return false;
	}

	/**
	 * The response is used only when its signing certificate is authorised by the issuer and it
	 * holds a single response for this issuer and certificate pair. Statuses other than revoked or
	 * good return false, as if there were no OCSP answer.
	 */
	private boolean verifyRevokeByOCSP(int ndx,BasicOCSPResponse ocsp,X509Certificate cert,X509Certificate preCert)
	{
		//检验ocsp签名证书是否由当前证书的签发者授权
		boolean flg=checkOCSPCert(ocsp,preCert);
		if(!flg) return false;
		SingleResponse single_response;
		try{
			single_response=ocsp.getSingleResponse(hasher,preCert,cert); 
		}catch(PkiException e){
			return false;
		}
		if(single_response==null) return false;
		try{
			CertStatus cs=single_response.getCertStatus();
			int tag=cs.getType();
			//revoked
			if(tag==1)
			{
				RevokedInfo ri=cs.getRevoked();
				revoke_info=new RevokeInfo(ri.getRevocationTime(),ri.getRevocationReason());
				// A revoked answer outside its validity window still counts if the revocation time
				// passes checkRevokeTime, just as for CRLs.
				if(isOCSPInValidity(single_response)){
					revoked_status=REVOKED;
					ocsp_items[ndx]=ocsp;
					return true;
				}
				//响应不在有效期内时,吊销时间不晚于验证时间才认为已吊销
				if(!checkRevokeTime(revoke_info.getTime())){
					return false;
				}
				revoked_status=REVOKED;
				ocsp_items[ndx]=ocsp;
				return true;
			}
			//good
			if(tag==0&&isOCSPInValidity(single_response))
			{
				revoked_status=UNREVOKED;
				ocsp_items[ndx]=ocsp;
				return true;
			}
			return false;
		}catch(PkiException e1){
			revoke_info=null;
		}
		return false;
	}
	/**
	 * Same window rule as isCRLInValidity, applied to the single response's thisUpdate and
	 * nextUpdate.
	 */
	private boolean isOCSPInValidity(SingleResponse single_response) throws PkiException{
		if((option&VERIFY_OPTION_NOT_VERIFY_TIME)!=0){
			return true;
		}
		Date thisUpdate=single_response.getThisUpdate();
		Date nextUpdate=single_response.getNextUpdate();
		Date date0=new Date(checkTime.getTime()-timeTolerance*1000);
		Date date1=new Date(checkTime.getTime()+timeTolerance*1000);
		if(nextUpdate!=null&&nextUpdate.before(date0)){
			return false;
		}
		if(thisUpdate.after(date1)){
			return false;
		}
		return true;
	}
	private boolean checkOCSPCert(BasicOCSPResponse ocsp,X509Certificate cert){
		X509Certificate cert1;
		try{
			cert1=ocsp.getSignatureCert();
			if(cert1==null) return false;
			// Any failure while reading or checking the responder certificate returns false, so
			// the response is ignored for this certificate.
			BasicOCSPResponse.checkOCSPCert(cert1,cert,null,verifier);
		}catch(PkiException ex){
			return false;
		}	
		return true;
	}
	//返回最近取得的吊销信息(原因/时间),可能为null
	public RevokeInfo getRevokeInfo() throws PkiException{
		// Holds the last revocation entry parsed during any run, and may be null.
		return revoke_info;
	}
	//被吊销证书的下标,如果没有，返回-1
	public int getRevokedCertIndex() throws PkiException{
		// Set only when a revocation check throws CertStatusRevokedException.
		return revoke_index;
	}
	//没有吊销信息证书的下标,如果没有，返回-1
	public int getNoRevokeInfoCertIndex() throws PkiException{
		return norevokeinfo_index;
	}
	//吊销状态未决定证书的下标,如果没有，返回-1
	public int getUndeterminerCertIndex() throws PkiException{
		return undetermined_index;
	}
	/**
	 * In seconds. Zero makes every time window exact, and negative values are rejected.
	 */
	public void setTimeTolerance(long timeTolerance) throws PkiException{
		if(timeTolerance<0) throw new PkiException("timeTolerance<0");
		this.timeTolerance=timeTolerance;
	}
	/**
	 * The OCSP response is preferred over the CRL. Before any revocation check has run the arrays
	 * are null. The anchor's slot, and slots of certificates left unchecked at the end-entity
	 * level, throw.
	 */
	public RevokeInfoSource[] getRevokeInfoSource(int certIndex) throws PkiException{
		BasicOCSPResponse ocsp=ocsp_items[certIndex];
		if(ocsp!=null) 
			return new RevokeInfoSource[]{getRevokeInfoSourceFromOCSP(ocsp)};
		CRLInfo crlInfo=crl_items[certIndex];
		if(crlInfo!=null)
			return crlInfo.getRevokeInfoSource();
		throw new PkiException("no revoke info source?");
	}
	private RevokeInfoSource getRevokeInfoSourceFromOCSP(BasicOCSPResponse basicResponse) throws PkiException{
		OCSPResponse response=OCSPResponse.NewBasicOCSPResponse(basicResponse);
		// The source carries type code 2 and the DER encoding of a full OCSP response built around
		// the basic response.
		return new RevokeInfoSource(2,response.derEncode());
	}
	public PublicKey getPublicKey(){
		// After a full verify this is the target's key, or the DSA key built from inherited
		// parameters.
		return working_public_key;
	}
	//返回valid_policy_tree的根节点,没有有效策略树时返回null
	public java.security.cert.PolicyNode getPolicyTree(){
		// A null tree, or no verify yet, gives null. Otherwise the node wraps the first node of
		// the tree's first level.
		if(this.valid_policy_tree==null) return null;
		return new PolicyNode(this.valid_policy_tree,this.valid_policy_tree.tree.get(0).get(0));	
	}
}
