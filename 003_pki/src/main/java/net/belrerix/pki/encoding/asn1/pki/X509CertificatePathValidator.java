/*
 * Validates an X.509 certificate path from a trust anchor at index 0 down to an end certificate,
 * then may check revocation with CRLs and OCSP responses. The setters fill initial_* fields.
 * verify calls init to copy them into working state, runs each intermediate through
 * basicProcessing and preparationNexCert, and finishes the end certificate with basicProcessing
 * and wrapUp. The working issuer name, public key, policy tree, counters and name-constraint lists
 * are instance fields shared by these steps, so one validator must not run two verify calls at
 * once. After the path checks, verifyRevoke pairs each certificate with its predecessor as issuer
 * and records outcome indices and sources for the public getters.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Date;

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

public class X509CertificatePathValidator {

	/**
	 * init turns each true flag into a counter of 0 and each false one into the path length, so
	 * true means the restriction applies from the first certificate.
	 */
	private boolean initial_policy_mapping_inhibit = false;
	private boolean initial_explicit_policy = false;
	private boolean initial_any_policy_inhibit = false;
	/**
	 * The caller's acceptable policy OIDs. The constructor puts in only anyPolicy, and isAnyPolicy
	 * uses its presence to skip the intersection in wrapUp.
	 */
	private String[] user_initial_policy_set;
	/**
	 * Working path-length budget, reset by init from initial_max_path_length and lowered by each
	 * non-self-issued intermediate.
	 */
	private int max_path_length = -1;
	private int initial_max_path_length = -1;

	/**
	 * checkTime is the instant used by every validity check in a verify call. init fixes it from
	 * initialCheckTime or the clock, so one call uses a single instant throughout.
	 */
	private Date checkTime;
	private Date initialCheckTime;

	/**
	 * Checks certificate, CRL and OCSP signatures; init throws when it is null.
	 */
	private Verifible verifier = new JCEVerifier();
	/**
	 * Extension handlers. Every handler whose canProcess accepts an OID is called, in insertion
	 * order, and a critical extension that none accepts must appear in isKnownCriticalExtension.
	 */
	private ArrayList<IProcessExtension> processorList = new ArrayList<IProcessExtension>();
	/**
	 * Base CRLs, each paired with its newest delta by addCRL. Online fetching appends to this same
	 * list, so fetched CRLs stay for later verify calls.
	 */
	private ArrayList<CRLInfo> crls = new ArrayList<CRLInfo>();
	/**
	 * Basic responses added by the caller or fetched online; every one is tried for every
	 * certificate that is checked.
	 */
	private ArrayList<BasicOCSPResponse> ocsps = new ArrayList<BasicOCSPResponse>();

	private Hashable hasher = new JCEHasher();

	private IHttp http = new SimpleHttp();

	/**
	 * Remembers issuer/subject pairs and CRLs whose signatures already verified. The default is
	 * the null implementation, and init puts it back if a null cache was set.
	 */
	private IVerifyCertCache cache = NullVerifyCertCache.getInstance();

	/**
	 * Level 1 checks only the last certificate of the path; level 2 checks every certificate after
	 * the anchor (see the loop in verifyRevoke).
	 */
	public static final int VERIFY_LEVEL_NO_REVOKE = 0;
	public static final int VERIFY_LEVEL_VERIFY_EECERT_REVOKE = 1;
	public static final int VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE = 2;
	
	private int verify_level = VERIFY_LEVEL_NO_REVOKE;
	
	/**
	 * Bit flags for setOption that combine with OR. For example, ONLINE_GETCRL | ONLINE_GETOCSP is
	 * 3, and NOT_VERIFY_TIME (128) turns off every date check in this class.
	 */
	public static final int VERIFY_OPTION_ONLINE_GETCRL = 1;
	public static final int VERIFY_OPTION_ONLINE_GETOCSP = 1 << 1;
	public static final int VERIFY_OPTION_NOT_VERIFY_TIME = 1 << 7;
	
	private int option = 0;
	
	/**
	 * Clock tolerance in seconds, applied on both sides of checkTime. With 600, a certificate
	 * whose notAfter is 11:55 still passes a check at 12:00, because 11:55 is not before 11:50.
	 */
	private long timeTolerance = 600; // s
	/**
	 * When null, getOCSPHashAlgorithm picks a digest from each certificate's signature algorithm.
	 */
	private AlgorithmIdentifier ocspHashAlgorithm;
	
	/**
	 * Starts with a policy set holding only anyPolicy, so wrapUp accepts any policy unless
	 * setUserInitialPolicySet replaces it.
	 */
	public X509CertificatePathValidator() {
		user_initial_policy_set = new String[1];
		user_initial_policy_set[0] = "2.5.29.32.0";
	}

	/**
	 * The array is stored as given, not copied, so changing it later changes what following verify
	 * calls accept. Null or empty throws.
	 */
	public void setUserInitialPolicySet(String[] user_initial_policy_set) throws PkiException {
		if (user_initial_policy_set == null || user_initial_policy_set.length == 0)
			throw new PkiException("bad user_initial_policy_set");
		this.user_initial_policy_set = user_initial_policy_set;
	}

	public void setInitialPolicyMappingInhibit(boolean value) {
		this.initial_policy_mapping_inhibit = value;
	}

	public void setInitialExplicitPolicy(boolean value) {
		this.initial_explicit_policy = value;
	}

	public void setInitialAnyPolicyInhibit(boolean value) {
		this.initial_any_policy_inhibit = value;
	}

	/**
	 * Null, the default, makes each verify call use the current time, fixed once in init.
	 */
	public void setCheckTime(Date checkTime) {
		this.initialCheckTime = checkTime;
	}

	public void setVerifier(Verifible verifier) {
		this.verifier = verifier;
	}

	public void setVerifyCacheImplement(IVerifyCertCache cache) {
		this.cache = cache;
	}
	
	public void addExtensionProcessor(IProcessExtension processor) {
		processorList.add(processor);
	}

	/**
	 * Any other value throws and keeps the previous level.
	 */
	public void setVerifyLevel(int level) throws PkiException {
		if (level == VERIFY_LEVEL_NO_REVOKE
		 || level == VERIFY_LEVEL_VERIFY_EECERT_REVOKE
		 || level == VERIFY_LEVEL_VERIFY_CERTPATH_REVOKE)
			this.verify_level = level;
		else
			throw new PkiException("bad level:" + level);
	}
	
	/**
	 * A negative length means no limit; init then uses the path length minus one.
	 */
	public void setMaxPathLength(int length) {
		this.initial_max_path_length = length;
	}
	
	/**
	 * Stores the flags without checking them. Only the three VERIFY_OPTION bits are tested
	 * anywhere here.
	 */
	public void setOption(int option) throws PkiException {
		this.option = option;
	}
	
	/**
	 * A delta CRL is attached to the first stored base for which matchBaseCRL holds, so its base
	 * must be added first or PkiException is thrown. A base CRL always becomes a new entry, even
	 * if an equal one is already stored.
	 */
	public void addCRL(X509CRL crl) throws PkiException {
		if (crl.isDeltaCRL()) {
			CRLInfo info = null;
			for(CRLInfo entry : crls) {
				if (crl.matchBaseCRL(entry.getBaseCRL())) {
					info = entry;
					break;
				}
			}
			if (info == null)
				throw new PkiException("no match base crl");
			
			// Only one delta is kept per base: the first one, replaced later only by a delta whose
			// thisUpdate is strictly newer. An equal or older delta is ignored.
			X509CRL delta = info.getDeltaCRL();
			if (delta == null)
				// 没有增量crl，设置新的增量crl
				info.setDeltaCrl(crl);
			else if (delta.getThisUpdate().before(crl.getThisUpdate()))
				// 新的增量crl更新
				info.setDeltaCrl(crl);
		} else
			crls.add(new CRLInfo(crl, null));
	}
	
	/**
	 * Only responses with status 0 are accepted. The basic response is checked, then kept for the
	 * revocation step.
	 */
	public void addOCSPResponse(OCSPResponse ocsp) throws PkiException {
		if (ocsp.getStatus() != 0)
			throw new PkiException("bad ocsp status");
		
		BasicOCSPResponse basicOcspResp = ocsp.getBasicOCSPResponse();
		checkOCSPResponse(basicOcspResp);
		ocsps.add(basicOcspResp);
	}
	
	public void addOCSPResponse(BasicOCSPResponse basicOcspResp) throws PkiException {
		checkOCSPResponse(basicOcspResp);
		ocsps.add(basicOcspResp);
	}

	/**
	 * Checks the response signature, passing null for the key argument. Then, unless time checks
	 * are off, it checks that the signer certificate and producedAt fit the window of now plus or
	 * minus timeTolerance.
	 */
	private void checkOCSPResponse(BasicOCSPResponse basicOcspResp) throws PkiException {
		if (basicOcspResp == null)
			throw new PkiException("not BasicOCSPResponse");
		
		if (!basicOcspResp.verifySignature(verifier, null, hasher))
			throw new PkiException("verify BasicOCSPResponse fail");
		
		if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0)
			// 不验证时间
			return;
		
		X509Certificate ocspCert = basicOcspResp.getSignatureCert();
		// 在verify之前调用时checkTime可能还未设置
		Date now = initialCheckTime != null ? initialCheckTime : new Date();
		Date t1 = new Date(now.getTime() - timeTolerance * 1000);
		Date t2 = new Date(now.getTime() + timeTolerance * 1000);

		// The signer is rejected if its notBefore is after now plus tolerance or its notAfter is
		// before now minus tolerance.
		if (ocspCert.getNotBefore().after(t2))
			throw new PkiException("ocsp cert not yet valid");
		if (ocspCert.getNotAfter().before(t1))
			throw new PkiException("ocsp cert expire");
		
		// OCSP响应产生的时间不应晚于检查时间加上timeTolerance
		if (basicOcspResp.getProducedAt().after(t2))
			throw new PkiException("producedAt too late");
	}
	
	public void setOCSPHashAlgorithm(AlgorithmIdentifier hashAlgorithm) throws PkiException {
		this.ocspHashAlgorithm = hashAlgorithm;
	}

	public void setHttpImplement(IHttp http) {
		this.http = http;
	}

	public void setHashImplement(Hashable hasher) {
		this.hasher = hasher;
	}

	/**
	 * Decides which subtrees are supported (match) and tests names against a group of subtrees
	 * (check). Set it before the initial subtrees, since those setters consult it.
	 */
	private NameConstraintsChecker nameConstraintsChecker = NameConstraintListChecker.BaseChecker();

	public void setNameConstraintsChecker(NameConstraintsChecker checker) {
		this.nameConstraintsChecker = checker;
	}

	/**
	 * Name constraints are kept as groups of subtrees that share one GeneralName type. A
	 * certificate must pass every group, so groups added by later CA certificates narrow what
	 * earlier ones allow.
	 */
	private ArrayList<ArrayList<GeneralSubtree>> permitted_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();
	private ArrayList<ArrayList<GeneralSubtree>> excluded_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();
	/**
	 * Values from the setters. init copies only the outer lists, and preparationNexCert only
	 * appends new groups, so these lists keep their groups across verify calls.
	 */
	private ArrayList<ArrayList<GeneralSubtree>> initial_permitted_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();
	private ArrayList<ArrayList<GeneralSubtree>> initial_excluded_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();

	/**
	 * Replaces any earlier setting. An unsupported subtree throws
	 * UnsupportedNameConstraintsException and leaves the list holding only the subtrees added
	 * before it.
	 */
	public void setInitialPermittedSubtrees(ArrayList<GeneralSubtree> permitted_subtrees) throws PkiException {
		this.initial_permitted_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();
		for (GeneralSubtree subtree : permitted_subtrees) {
			if (this.nameConstraintsChecker.match(subtree) == false)
				throw new UnsupportedNameConstraintsException("unsupported nameConstraints");
			
			addGeneralSubtree(this.initial_permitted_subtrees, subtree);
		}
	}

	/**
	 * Type 0 is handled through getOtherName, so two such names match only when their otherName
	 * type strings are also equal. Other types match on the number alone.
	 */
	private boolean matchGeneralNameType(GeneralName gn, int type, String otherNameType) throws PkiException {
		int type1 = gn.getType();
		if (type1 != type) return false;
		if (type1 == 0) {
			String otherNameType1 = gn.getOtherName().getType();
			return otherNameType1.equals(otherNameType);
		} else
			return true;
	}
	
	/**
	 * Appends subtree to the first group whose first entry has the same name type, or else opens a
	 * new group. Each group is created with one entry, so get(0) always has an element. Example:
	 * bases of types 2, 1 and 2 give two groups, [first, third] and [second].
	 */
	private void addGeneralSubtree(ArrayList<ArrayList<GeneralSubtree>> subtreeListList, GeneralSubtree subtree) throws PkiException {
		GeneralName gn = subtree.getBase();
		int type = gn.getType();
		String otherNameType = null;
		if (type == 0)
			otherNameType = gn.getOtherName().getType();
		
		boolean found = false;
		for (ArrayList<GeneralSubtree> subtreeList : subtreeListList) {
			GeneralName gn1 = subtreeList.get(0).getBase();
			if (matchGeneralNameType(gn1, type, otherNameType)) {
				subtreeList.add(subtree);
				found = true;
				break;
			}
		}
		if (found == false) {
			ArrayList<GeneralSubtree> list = new ArrayList<GeneralSubtree>();
			list.add(subtree);
			subtreeListList.add(list);
		}
	}
	
	public void setInitialExcludedSubtrees(ArrayList<GeneralSubtree> excluded_subtrees) throws PkiException {
		this.initial_excluded_subtrees = new ArrayList<ArrayList<GeneralSubtree>>();
		for (GeneralSubtree subtree : excluded_subtrees) {
			if (this.nameConstraintsChecker.match(subtree) == false)
				throw new UnsupportedNameConstraintsException("unsupported nameConstraints");
			
			addGeneralSubtree(this.initial_excluded_subtrees, subtree);
		}
	}

	/**
	 * certPath[0] is the trust anchor and the last element is the end certificate. A path of one
	 * certificate returns without any checks. An empty array throws ArrayIndexOutOfBoundsException
	 * at certPath[0]. init resets the working path length, check time and name constraints from
	 * the values given to the setters, so each call starts afresh.
	 */
	public void verify(X509Certificate[] certPath) throws PkiException {
		int certCount = certPath.length;
		if (certCount == 1) return;
		
		// public_keys[i] ends up holding the key of certPath[i]; the CRL check for certificate i
		// uses public_keys[i-1].
		this.public_keys = new PublicKey[certCount];
		init(certPath[0], certCount);
		
		// Each intermediate is checked against its predecessor and then becomes the working issuer
		// for the next certificate.
		boolean issuerCert = false;
		for (int i = 1; i < certCount-1; ++i) {
			X509Certificate cert = certPath[i];
			// Self-issued intermediates (issuer name equals subject name) skip name constraints
			// and do not use up the counters in preparationNexCert.
			issuerCert = isSelfIssuerCert(cert);
			boolean inhibit_any_policy = false;
			// anyPolicy is inhibited once its counter reaches 0, except for self-issued
			// certificates.
			if (inhibit_anyPolicy <= 0 && !issuerCert)
				inhibit_any_policy = true;
			
			// 如果是自颁发证书，则route_name_constraints为false
			boolean route_name_constraints = true;
			if (issuerCert)
				route_name_constraints = false;
			
			basicProcessing(false, certPath[i-1], cert, inhibit_any_policy, route_name_constraints);
			
			preparationNexCert(i, cert, issuerCert, certPath, i);
		}

		// The end certificate always has its name constraints checked and is not required to be a
		// CA.
		X509Certificate xcert = certPath[certCount-1];
		
		// The end certificate gets no self-issued exception: anyPolicy is inhibited as soon as the
		// counter is 0 or less.
		boolean inhibit_any_policy = false;
		if (inhibit_anyPolicy > 0)
			inhibit_any_policy = false;
		else
			inhibit_any_policy = true;
		
		basicProcessing(true, certPath[certCount-2], xcert, inhibit_any_policy, true);
		
		// wrapUp sets working_public_key to the end certificate's key, which is then recorded for
		// the revocation step.
		wrapUp(xcert, certPath, certCount-1);
		
		this.public_keys[certCount-1] = this.working_public_key;
		
		// Runs only after every path check has passed; any failure above throws before revocation
		// sources are fetched.
		verifyRevoke(certPath);
	}

	/**
	 * Compares names only; no key or signature is involved.
	 */
	private boolean isSelfIssuerCert(X509Certificate cert) throws ASN1Exception, PkiException {
		return cert.getIssuer().equals(cert.getSubject());
	}

	/**
	 * Resets all working state from the anchor. Its subject becomes the expected issuer of
	 * certPath[1], and its key becomes the first verifying key.
	 */
	private void init(X509Certificate firstCert, int certCount) throws PkiException {
		if (verifier == null)
			throw new PkiException("no verifier");
		
		if (cache == null)
			this.cache = NullVerifyCertCache.getInstance();
		
		working_issuer_name = firstCert.getSubject();
		this.checkTime = initialCheckTime != null ? initialCheckTime : new Date();
		this.permitted_subtrees = new ArrayList<ArrayList<GeneralSubtree>>(this.initial_permitted_subtrees);
		this.excluded_subtrees = new ArrayList<ArrayList<GeneralSubtree>>(this.initial_excluded_subtrees);

		spki = firstCert.getSubjectPublicKeyInfo();
		working_public_key = spki.getPublicKey();
		// The anchor key must be complete, because unlike intermediates it has no earlier key to
		// inherit DSA parameters from.
		if (working_public_key instanceof UnknownPublicKey)
			throw new PkiException("unknown root cert public key");
		
		this.public_keys[0] = working_public_key;
		
		// For 4 certificates without flags, explicit_policy starts at 4. Two intermediates and
		// wrapUp then leave it at 1, so no explicit policy is required.
		this.explicit_policy = this.initial_explicit_policy ? 0 : certCount;
		this.inhibit_anyPolicy = this.initial_any_policy_inhibit ? 0 : certCount;
		this.policy_mapping = this.initial_policy_mapping_inhibit ? 0 : certCount;
		// A negative value means no limit was given, so it becomes certCount-1. For 4 certificates
		// that is 3. The value given to setMaxPathLength is kept apart, so each verify call
		// starts from it.
		this.max_path_length = this.initial_max_path_length < 0 ? certCount - 1 : this.initial_max_path_length;
		
		// A fresh tree for each call; a null tree later means no valid policy remains.
		this.valid_policy_tree = new PolicyTree();
	}

	/**
	 * Checks one certificate against the current working issuer: name chaining, signature,
	 * validity window, name constraints and certificate policies. For intermediates, the name and
	 * signature checks are skipped when the cache already holds the issuer/subject pair; the end
	 * certificate is always verified.
	 */
	private void basicProcessing(boolean endCert, X509Certificate issuerCert, X509Certificate subject, boolean inhibit_any_policy, boolean route_name_constraints) throws PkiException {
		if (endCert || cache.contains(issuerCert, subject) == false) {
			if (!subject.getIssuer().equals(this.working_issuer_name))
				throw new PkiException("cert issuer name mismatch");
			
			// The signature covers the raw TBS bytes and uses the outer signature algorithm
			// identifier.
			byte[] tbs = subject.getTbs();
			if (!verifier.verify(this.working_public_key, subject.getOutterSignatureAlgorithmIdentifier(), tbs, 0, tbs.length, subject.getSignature()))
				throw new PkiException("verify signature fail");
			
			// 如果是中间证书，校验通过后缓存一下
			if (endCert == false && cache.canCache(issuerCert, subject))
				cache.addCert(issuerCert, subject);
		}
		
		if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) == 0) {
			// 证书中的notBefore,notAfter日期应该在timeTolerance范围内
			Date t1 = new Date(checkTime.getTime() - timeTolerance * 1000);
			Date t2 = new Date(checkTime.getTime() + timeTolerance * 1000);

			Date notBefore = subject.getNotBefore();
			if (notBefore.after(t2))
				throw new PkiException("cert not yet valid");
			Date notAfter = subject.getNotAfter();
			if (notAfter.before(t1))
				throw new PkiException("cert expire");
		}
		
		if (route_name_constraints) {
			// 名称受限检查，路径上最上面是信任锚，不需要检查
			nameConstraintsCheck(subject);
		}
		
		// A missing extensions block, a missing policies extension or a failed
		// procCertificatePolicies each drop the tree. Once dropped, it stays null for the rest of
		// the path, and this step throws only when explicit_policy has reached 0.
		if (this.valid_policy_tree != null) {
			Extensions exts = subject.getExtensions();
			if (exts == null) {
				valid_policy_tree = null;
				if (this.explicit_policy <= 0)
					throw new CertificatePolicyException("explicit policy require");
			}
			
			// When exts is null the tree is already null here, but ext is also null, so
			// procCertificatePolicies is not reached.
			Extension ext = exts == null ? null : exts.get("2.5.29.32");
			if (ext == null) {
				valid_policy_tree = null;
				if (this.explicit_policy <= 0)
					throw new CertificatePolicyException("explicit policy require");
			}
	
			if (ext != null) {
				// The critical flag of the extension is passed on to the policy tree along with
				// inhibit_any_policy.
				CertificatePoliciesExtension cpExts = (CertificatePoliciesExtension)ext.getExtensionObject();
				CertificatePolicies cp = cpExts.getCertificatePolicies();
				if (!this.valid_policy_tree.procCertificatePolicies(ext.isCritical(), cp, inhibit_any_policy)) {
					valid_policy_tree = null;
					if (this.explicit_policy <= 0)
						throw new CertificatePolicyException("explicit policy require");
				}
			}
			
		} else if (this.explicit_policy <= 0)
			throw new CertificatePolicyException("explicit policy require");
	}

	/**
	 * The names tested are the subject DN and, when present, the GeneralNames of the
	 * subjectAltName extension; otherwise null is passed.
	 */
	private void nameConstraintsCheck(X509Certificate subject) throws PkiException {
		X500Name subject_name = subject.getSubject();
		GeneralNames subjectAltName = null;
		Extensions exts = subject.getExtensions();
		Extension ext;
		if (exts != null) {
			ext = exts.get("2.5.29.17");
			if (ext != null) {
				GeneralNamesExtension gns = (GeneralNamesExtension)ext.getExtensionObject();
				subjectAltName = gns.getGeneralNames();
			}
		}
			
		// Excluded groups are checked first with flag false, then permitted groups with flag true.
		// Any group that rejects the name throws, so every group must accept it.
		for (ArrayList<GeneralSubtree> subtreeList : this.excluded_subtrees) {
			if (!this.nameConstraintsChecker.check(false, subtreeList.toArray(new GeneralSubtree[0]), 
					subjectAltName, subject_name))
				throw new NameConstraintsException("check excluded subtrees fail");
		}
		for (ArrayList<GeneralSubtree> subtreeList : this.permitted_subtrees) {
			if (!this.nameConstraintsChecker.check(true, subtreeList.toArray(new GeneralSubtree[0]), 
					subjectAltName, subject_name))
				throw new NameConstraintsException("check permitted subtrees fail");
		}
	}

	/**
	 * Carried from one certificate to the next: after certificate i is processed, these hold its
	 * subject and key, which are used to check certificate i+1.
	 */
	private X500Name working_issuer_name;
	private PublicKey working_public_key;
	// DSA公钥可能有参数缺失
	private SubjectPublicKeyInfo spki;

	/**
	 * Count down once per non-self-issued certificate. At 0 the restriction is in force: explicit
	 * policy is required, mappings go through procLastPolicyMappings, and anyPolicy is inhibited.
	 */
	private int explicit_policy;
	private int inhibit_anyPolicy;
	private int policy_mapping;

	private PolicyTree valid_policy_tree;

	/**
	 * Prepares for the next certificate after an intermediate has passed basicProcessing. It
	 * handles policy mappings, counter updates, CA checks, new name constraints and other
	 * extensions, and finally switches the working issuer and key. cert_index and index both
	 * receive the loop index.
	 */
	private void preparationNexCert(int cert_index, X509Certificate cert, boolean issuerCert, X509Certificate[] certPath, int index) throws PkiException {
		procPolicyMappings(cert);
		
		if (!issuerCert) {
			// Example: 4 certificates with no limit give max_path_length 3. If the first
			// intermediate has basic constraints with path length 0, the value drops to 0, and the
			// second intermediate throws the path-constraint error here.
			if (this.explicit_policy > 0) explicit_policy--;
			if (this.policy_mapping > 0) policy_mapping--;
			if (this.inhibit_anyPolicy > 0) inhibit_anyPolicy--;
			
			if (this.max_path_length <= 0) throw new PkiException("break path constraint");
			max_path_length--;
		}

		Extensions exts = cert.getExtensions();
		if (exts == null)
			throw new PkiException("not ca cert");
		
		Extension ext;
		ext = exts.get("2.5.29.36");
		if (ext != null) {
			PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension)ext.getExtensionObject();
			int require_explicit_policy = pcExt.getRequireExplicitPolicy();
			// A value of -1 means the field is absent. A present value can only lower a counter,
			// never raise it.
			if (require_explicit_policy != -1 && require_explicit_policy < this.explicit_policy)
				explicit_policy = require_explicit_policy;
			int inhibit_policy_mapping = pcExt.getInhibitPolicyMapping();
			if (inhibit_policy_mapping != -1 && inhibit_policy_mapping < this.policy_mapping)
				policy_mapping = inhibit_policy_mapping;
		}

		// The integer value of this extension can only lower inhibit_anyPolicy.
		ext = exts.get("2.5.29.54");
		if (ext != null) {
			IntegerExtension intExt = (IntegerExtension)ext.getExtensionObject();
			int skipCert = intExt.getIntegerValue();
			if (skipCert < this.inhibit_anyPolicy)
				this.inhibit_anyPolicy = skipCert;
		}

		// An intermediate must carry basic constraints marking it as a CA; missing extensions or
		// cA false both throw.
		ext = exts.get("2.5.29.19");
		if (ext == null)
			throw new PkiException("not ca cert");
		BasicConstraintsExtension bcExt = (BasicConstraintsExtension)ext.getExtensionObject();
		if (!bcExt.isCA())
			throw new PkiException("not ca cert");

		int path_len_constraint = bcExt.getPathLenConstraint();
		if (path_len_constraint != -1 && path_len_constraint < this.max_path_length)
			this.max_path_length = path_len_constraint;

		// Key usage is optional, but when present, bit 5 must be set.
		ext = exts.get("2.5.29.15");
		if (ext != null) {
			NamedBitStringExtension kuExt = (NamedBitStringExtension)ext.getExtensionObject();
			if (kuExt.isSet(5) == false)
				throw new PkiException("not ca cert,no keyCertSign bits");
		}

		// Groups from this certificate are appended to the working lists rather than merged into
		// existing groups, so a name must satisfy both the older groups and these.
		ext = exts.get("2.5.29.30");
		if (ext != null) {
			NameConstraintsExtension ncExt = (NameConstraintsExtension)ext.getExtensionObject();

			GeneralSubtrees subtrees_ = ncExt.getPermittedSubtrees();
			ArrayList<ArrayList<GeneralSubtree>> list = new ArrayList<ArrayList<GeneralSubtree>>();
			if (subtrees_ != null) {
				int count = subtrees_.size();
				for (int i = 0; i < count; ++i) {
					GeneralSubtree subtree = subtrees_.get(i);
					addGeneralSubtree(list, subtree);
				}
			}
			for (ArrayList<GeneralSubtree> subtreeList : list) {
				this.permitted_subtrees.add(subtreeList);
			}
			
			list = new ArrayList<ArrayList<GeneralSubtree>>();
			subtrees_ = ncExt.getExcludedSubtrees();
			if (subtrees_ != null) {
				int count = subtrees_.size();
				for (int i = 0; i < count; ++i) {
					GeneralSubtree subtree = subtrees_.get(i);
					addGeneralSubtree(list, subtree);
				}
			}
			for (ArrayList<GeneralSubtree> subtreeList : list) {
				this.excluded_subtrees.add(subtreeList);
			}
		}
		
		// Runs after the built-in checks, and throws if a critical extension is neither handled by
		// a processor nor in the known list.
		procOtherExtension(exts, certPath, index);

		this.working_issuer_name = cert.getSubject();
		SubjectPublicKeyInfo spki_ = cert.getSubjectPublicKeyInfo();
		PublicKey publickey = spki_.getPublicKey();
		// A key the parser cannot complete is rebuilt with parameters from the previous key, but
		// only when that key is DSA; otherwise the path fails.
		if (publickey instanceof UnknownPublicKey) {
			if (working_public_key instanceof DSAPublicKey == false)
				throw new PkiException("unknown cert public key");
			publickey = new DSAPublicKey(spki_, (DSAPublicKey)(this.working_public_key));
		}
		this.spki = spki_;
		this.working_public_key = publickey;
		this.public_keys[cert_index] = publickey;
	}

	/**
	 * Rejects any mapping to or from anyPolicy, even when the policy tree is already null. Above
	 * 0, the tree applies the mappings; at exactly 0, procLastPolicyMappings runs and a false
	 * result drops the tree. It runs before this certificate decrements the counter.
	 */
	private void procPolicyMappings(X509Certificate cert) throws PkiException {
		Extensions exts = cert.getExtensions();
		if (exts == null) return;
		
		Extension ext = exts.get("2.5.29.33");
		if (ext == null) return;
		PolicyMappingsExtension pmExts = (PolicyMappingsExtension)ext.getExtensionObject();
		
		// If any either OID equal to anyPolicy, the reject
		int count = pmExts.size();
		for (int i = 0; i < count; ++i) {
			PolicyMapping pm = pmExts.get(i);
			if (pm.getIssuerDomainPolicy().equals("2.5.29.32.0"))
				throw new CertificatePolicyException("issuer domain include any policy");
			if (pm.getSubjectDomainPolicy().equals("2.5.29.32.0"))
				throw new CertificatePolicyException("subjcet domain include any policy");
		}
		
		if (this.valid_policy_tree == null) return;
		
		if (this.policy_mapping > 0)
			this.valid_policy_tree.procPolicyMappings(pmExts);
		else if (this.policy_mapping == 0) {
			if (!this.valid_policy_tree.procLastPolicyMappings(pmExts))
			
			this.valid_policy_tree = null;
		}
	}

	/**
	 * Every extension of the certificate goes through the processors, not only the ones the class
	 * does not read itself.
	 */
	private void procOtherExtension(Extensions exts, X509Certificate[] certPath, int index) throws PkiException {
		int count = exts.size();
		for (int i = 0; i < count; ++i) {
			Extension ext = exts.get(i);
			if (procOtherExtension(ext, certPath, index) == false) {
				if (ext.isCritical() && !isKnownCriticalExtension(ext.getOid()))
					throw new PkiException("has critical extension:" + ext.getOid());
			}
		}
	}

	/**
	 * Ten OIDs that pass without a processor even when critical. The last eight of them are
	 * extensions this class reads itself.
	 */
	private boolean isKnownCriticalExtension(String oid) {
		if (oid.equals("2.5.29.35")) return true;
		if (oid.equals("2.5.29.14")) return true;
		if (oid.equals("2.5.29.19")) return true;
		if (oid.equals("2.5.29.15")) return true;
		if (oid.equals("2.5.29.32")) return true;
		if (oid.equals("2.5.29.36")) return true;
		if (oid.equals("2.5.29.33")) return true;
		if (oid.equals("2.5.29.54")) return true;
		if (oid.equals("2.5.29.30")) return true;
		if (oid.equals("2.5.29.17")) return true;
		return false;
	}

	/**
	 * Calls every non-null processor that accepts the OID, not just the first, and returns true
	 * when at least one did. A processor may throw to fail the path.
	 */
	private boolean procOtherExtension(Extension ext, X509Certificate[] certPath, int index) throws PkiException {
		String oid = ext.getOid();
		
		int count = processorList.size();
		boolean process = false;
		
		for (int i = 0; i < count; ++i) {
			IProcessExtension processor = processorList.get(i);
			if (processor != null && processor.canProcess(oid)) {
				processor.process(ext, certPath, index);
				process = true;
			}
		}

		return process;
	}

	/**
	 * Final step for the end certificate. It adopts the certificate's key, falling back to the raw
	 * key if DSA inheritance throws, runs policy constraints and other extensions, then computes
	 * the output policy sets.
	 */
	private void wrapUp(X509Certificate cert, X509Certificate[] certPath, int index) throws PkiException {
		if (this.explicit_policy > 0) explicit_policy--;
		
		this.working_issuer_name = cert.getSubject();
		SubjectPublicKeyInfo spki_ = cert.getSubjectPublicKeyInfo();
		PublicKey publickey = spki_.getPublicKey();
		if (publickey instanceof UnknownPublicKey && (working_public_key instanceof DSAPublicKey)) {
			try {
				publickey = new DSAPublicKey(spki_, (DSAPublicKey)(working_public_key));
			} catch (Exception ex) {
				publickey = spki_.getPublicKey();
			}
		}
		this.spki = spki_;
		this.working_public_key = publickey;
		
		Extensions exts = cert.getExtensions();
		if (exts != null) {
			Extension ext = exts.get("2.5.29.36");
			if (ext != null) {
				PolicyConstraintsExtension pcExt = (PolicyConstraintsExtension)ext.getExtensionObject();
				int require_explicit_policy = pcExt.getRequireExplicitPolicy();
				// At the end certificate, only a value of 0 has effect: it forces an explicit
				// policy.
				if (require_explicit_policy != -1 && require_explicit_policy == 0)
					this.explicit_policy = 0;
			}
			procOtherExtension(exts, certPath, index);
		}

		// With a null tree, both output sets are null. Otherwise
		// authorities_constrained_policy_set is the tree's policy set, and
		// user_constrained_policy_set is that set intersected with user_initial_policy_set, unless
		// the user set includes anyPolicy.
		if (this.valid_policy_tree == null) {
			this.authorities_constrained_policy_set = null;
			this.user_constrained_policy_set = null;
		} else {
			if (!isAnyPolicy()) {
				this.authorities_constrained_policy_set = this.valid_policy_tree.getPolicySet();
				this.valid_policy_tree.intersection(this.user_initial_policy_set);
				// An empty intersection counts as no valid policy and drops the tree.
				if (this.valid_policy_tree.valid_policy_node_set.size() == 0) {
					valid_policy_tree = null;
					this.user_constrained_policy_set = null;
				} else
					this.user_constrained_policy_set = this.valid_policy_tree.getPolicySet();
				
			} else {
				this.authorities_constrained_policy_set = this.valid_policy_tree.getPolicySet();
				this.user_constrained_policy_set = this.authorities_constrained_policy_set;
			}
		}

		// Fails only when an explicit policy is required and no policy survived.
		if (this.explicit_policy <= 0 && this.valid_policy_tree == null)
			throw new CertificatePolicyException("explicit policy require");
	}

	/**
	 * True when the user set lists anyPolicy anywhere, whatever else it contains.
	 */
	private boolean isAnyPolicy() {
		int count = this.user_initial_policy_set.length;
		for (int i = 0; i < count; ++i) {
			if (this.user_initial_policy_set[i].equals("2.5.29.32.0"))
				return true;
		}
		return false;
	}

	private ArrayList<PolicyInformation> authorities_constrained_policy_set;
	private ArrayList<PolicyInformation> user_constrained_policy_set;
	
	/**
	 * Both getters return null when no policy tree survived, and they reflect only the latest
	 * verify call that reached wrapUp.
	 */
	public PolicyInformation[] getAuthoritiesConstrainedPolicySet() {
		if (this.authorities_constrained_policy_set == null) return null;
		return this.authorities_constrained_policy_set.toArray(new PolicyInformation[0]);
	}

	public PolicyInformation[] getUserConstrainedPolicySet() {
		if (this.user_constrained_policy_set == null) return null;
		return this.user_constrained_policy_set.toArray(new PolicyInformation[0]);
	}

	/**
	 * One key per path position, filled by init, preparationNexCert and verify; index 0 is the
	 * anchor.
	 */
	private PublicKey[] public_keys; 
	/**
	 * Online fetching adds to crls and ocsps before the revocation loop, as selected by the option
	 * bits.
	 */
	private void getAllRevokeInfoSource(X509Certificate[] certPath) {
		if ((option & VERIFY_OPTION_ONLINE_GETCRL) != 0)
			getAllCRL(certPath);
		if ((option & VERIFY_OPTION_ONLINE_GETOCSP) != 0)
			getAllOCSP(certPath);
	}

	/**
	 * Starts at index 1, so the anchor's own CRL locations are not fetched.
	 */
	private void getAllCRL(X509Certificate[] certPath) {
		int count = certPath.length;
		
		for (int i = 1; i < count; ++i) {
			X509Certificate cert = certPath[i];
			getAllCRL(cert);
		}
	}

	/**
	 * A PkiException while reading the URLs makes this certificate contribute nothing.
	 */
	private void getAllCRL(X509Certificate cert) {
		String[] urls = null;
		
		try {
			urls = cert.getCRLUrl();
		} catch (PkiException ex) {
			return;
		}
		
		int count = urls.length;
		if (count == 0) return;
		
		for (int i = 0; i < count; ++i) {
			String url = urls[i];
			getCRLByURL(url);
		}
	}

	/**
	 * Only http and LDAP URLs are fetched; others are ignored. Failures are swallowed, including a
	 * delta CRL whose base is not yet in crls, which addCRL rejects.
	 */
	private void getCRLByURL(String url) {
		if (SimpleHttp.isHttp(url)) {
			try {
				byte[] data = http.getData(url);
				X509CRL crl = new X509CRL(data);
				addCRL(crl);
			} catch (Exception ex) {
				;
			}
		} else if (X509CertificatePathBuilder.isLdap(url)) {
			ArrayList<byte[]> list = X509CertificatePathBuilder.getDataFromLDAP(url);
			if (list == null) return;
			for (byte[] data : list) {
				try {
					X509CRL crl = new X509CRL(data);
					addCRL(crl);
				} catch (PkiException ex) {
				}
			}
		}
	}
	
	/**
	 * Checks a CRL against the time window, using the later nextUpdate of the base and its delta.
	 * Example: base nextUpdate 10:00, delta 14:00, checkTime 12:00 with 600 s tolerance; 14:00 is
	 * not before 11:50, so the CRL counts as valid. A null nextUpdate leaves only the thisUpdate
	 * check.
	 */
	private boolean isCRLInValidity(X509CRL crl, X509CRL deltaCrl) throws PkiException {
		if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0)
			return true;
		
		Date thisUpdate = crl.getThisUpdate();
		Date nextUpdate = crl.getNextUpdate();
		if (deltaCrl != null) {
			Date nextUpdate2 = deltaCrl.getNextUpdate();
			if (nextUpdate == null)
				nextUpdate = nextUpdate2;
			else if (nextUpdate2 != null) {
				if (nextUpdate2.after(nextUpdate))
					nextUpdate = nextUpdate2;
			}
		}
		
		Date t1 = new Date(checkTime.getTime() - timeTolerance * 1000);
		Date t2 = new Date(checkTime.getTime() + timeTolerance * 1000);

		if (nextUpdate != null && nextUpdate.before(t1))
			return false;
		if (thisUpdate.after(t2))
			return false;
		
		return true;
	}

	/**
	 * Requests a response for each certificate after the anchor, with its predecessor as issuer.
	 */
	private void getAllOCSP(X509Certificate[] certPath) {
		int count = certPath.length;
		
		for (int i = 1; i < count; ++i) {
			getOCSP(certPath[i-1], certPath[i]);
		}
	}

	/**
	 * Any PkiException skips this certificate without an error.
	 */
	private void getOCSP(X509Certificate issuerCert, X509Certificate cert) {
		try {
			String url = cert.getOcspUrl();
			
			HttpGetOCSP getOCSPObj = null;
			getOCSPObj = new HttpGetOCSP();
			getOCSPObj.setHashAlgorithm(getOCSPHashAlgorithm(cert));
			getOCSPObj.setIssuerCert(issuerCert);
			getOCSPObj.setCert(cert);
			getOCSPObj.setHttpImplement(this.http);
			getOCSPObj.setHashImplement(this.hasher);
			getOCSPObj.setVerifyImplement(this.verifier);
			if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0)
				getOCSPObj.setVerifyTime(false);
			else
				getOCSPObj.setTimeTolerance(timeTolerance);
			int status = getOCSPObj.getCertStatus(url);
			// 状态无法确定时不保存该响应
			if (status == 2)
				return;
			if (this.ocsps == null)
				this.ocsps = new ArrayList<BasicOCSPResponse>();
			this.ocsps.add(getOCSPObj.getOCSPResponse().getBasicOCSPResponse());
		} catch (PkiException ex) {
			return;
		}
	}

	/**
	 * A value set through setOCSPHashAlgorithm wins. Otherwise the certificate's signature
	 * algorithm OID is mapped to a digest OID for the request, and unlisted OIDs get the same
	 * digest as the first group.
	 */
	private AlgorithmIdentifier getOCSPHashAlgorithm(
			X509Certificate cert) throws PkiException {
		
		if (this.ocspHashAlgorithm != null) return this.ocspHashAlgorithm;
		String signAlgoOid = cert.getSignatureAlgorithmIdentifier().getOid(); 
		if (signAlgoOid.equals("1.2.840.113549.1.1.5")
		 || signAlgoOid.equals("1.2.840.10040.4.3")
		 || signAlgoOid.equals("1.2.840.10045.4.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.14")
			|| signAlgoOid.equals("2.16.840.1.101.3.4.3.1")
			|| signAlgoOid.equals("1.2.840.10045.4.3.1"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.4");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.11")
				|| signAlgoOid.equals("2.16.840.1.101.3.4.3.2")
				|| signAlgoOid.equals("1.2.840.10045.4.3.2"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.1");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.12")
				|| signAlgoOid.equals("1.2.840.10045.4.3.3"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.2");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.13")
				|| signAlgoOid.equals("1.2.840.10045.4.3.4"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.3");
		else if (signAlgoOid.equals("1.2.156.10197.1.501")
				|| signAlgoOid.equals("1.2.156.10197.1.504"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifierNullParam("1.2.156.10197.1.401");
		else if (signAlgoOid.equals("1.2.840.113549.1.1.15")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.5");
		} else if (signAlgoOid.equals("1.2.840.113549.1.1.16")) {
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.6");
		} else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.13")
				|| signAlgoOid.equals("2.16.840.1.101.3.4.3.9"))
				return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.7");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.14")
				|| signAlgoOid.equals("2.16.840.1.101.3.4.3.10"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.8");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.15")
				|| signAlgoOid.equals("2.16.840.1.101.3.4.3.11"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.9");
		else if (signAlgoOid.equals("2.16.840.1.101.3.4.3.16")
				|| signAlgoOid.equals("2.16.840.1.101.3.4.3.12"))
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("2.16.840.1.101.3.4.2.10");
		else
			return AlgorithmIdentifier.CreateAlgorithmIdentifier("1.3.14.3.2.26");
	}
	
	/**
	 * Status codes shared by the CRL and OCSP checks; X509CRL.getCertStatus results are compared
	 * against these.
	 */
	private static final int UNREVOKED = 0;
	private static final int REVOKED = 1;
	private static final int UNDETERMINED = 2;
	private static final int NO_REVOKE_INFO = 3;

	/**
	 * Per-index sources that decided each certificate's status. They are allocated by
	 * verifyRevoke, and index 0 is never used.
	 */
	BasicOCSPResponse[] ocsp_items = null;
	CRLInfo[] crl_items = null;

	/**
	 * Index of the certificate that failed in each way, or -1 when none; reset at the start of
	 * each revocation run.
	 */
	private int revoke_index = -1;
	private int undetermined_index = -1;
	private int norevokeinfo_index = -1;
	/**
	 * Result slot written by the OCSP and CRL helpers and read by verifyRevoke right after each
	 * call.
	 */
	private int revoked_status = NO_REVOKE_INFO;
	private RevokeInfo revoke_info = null;

	/**
	 * Level 1 checks only the last index; level 2 checks every index from 1. The first failure
	 * throws and stops the loop.
	 */
	private void verifyRevoke(X509Certificate[] certPath) throws PkiException {
		if (verify_level == VERIFY_LEVEL_NO_REVOKE)
			return;
		
		this.revoke_index = -1;
		this.undetermined_index = -1;
		this.norevokeinfo_index = -1;

		getAllRevokeInfoSource(certPath);

		int count = certPath.length;
		ocsp_items = new BasicOCSPResponse[count];
		crl_items = new CRLInfo[count];
		for (int i = 1; i < count; ++i) {
			if (i == count - 1 || verify_level != VERIFY_LEVEL_VERIFY_EECERT_REVOKE)
				verifyRevoke(i, certPath[i], certPath[i-1]);
		}
	}

	/**
	 * Combines the OCSP and CRL results for one certificate. REVOKED from either source throws at
	 * once. A CRL that says unrevoked settles the result; a CRL left undetermined is overridden by
	 * an OCSP unrevoked answer, or else throws. With no usable CRL the OCSP answer stands, and
	 * with neither source NoRevokeInfoException is thrown.
	 */
	private void verifyRevoke(int index, X509Certificate cert, X509Certificate issuerCert) throws PkiException {
		int result_revoked = NO_REVOKE_INFO;
		this.revoke_info = null;
		
		if (verifyRevokeByOCSP(index, cert, issuerCert)) {
			if (this.revoked_status == REVOKED) {
				this.revoke_index = index;
				throw new CertStatusRevokedException("cert " + index + " revoked");
			}
			
			result_revoked = this.revoked_status;
		}

		if (verifyRevokeByCRL(index, cert, issuerCert)) {
			if (this.revoked_status == REVOKED) {
				this.ocsp_items[index] = null;
				this.revoke_index = index;
				throw new CertStatusRevokedException("cert " + index + " revoked");
			}
			
			// The OCSP entry is kept only when OCSP also reported unrevoked; otherwise the CRL
			// alone is the recorded source.
			if (this.revoked_status == UNREVOKED) {
				if (result_revoked != UNREVOKED)
					this.ocsp_items[index] = null;
			} else {
				if (result_revoked == UNREVOKED) {
					this.revoked_status = UNREVOKED;
				} else {
					this.ocsp_items[index] = null;
					this.undetermined_index = index;
					throw new CertStatusUndeterminedException(
							"the status of cert " + index + " is undetermined");
				}
			}
		} else {
			this.crl_items[index] = null;
			if (result_revoked == NO_REVOKE_INFO) {
				this.norevokeinfo_index = index;
				throw new NoRevokeInfoException("no revoke info for cert " + index);
			}
		}
	}

	/**
	 * True when there is no key-usage extension or bit 6 is set. A parse failure counts as false,
	 * which makes the CRL path unavailable for certificates this issuer signed.
	 */
	private boolean canSignCRL(X509Certificate cert) {
		try {
			Extensions exts = cert.getExtensions();
			if (exts == null) return true;
			Extension ext = exts.get("2.5.29.15");
			if (ext == null) return true;
			NamedBitStringExtension kuExt = (NamedBitStringExtension)(ext.getExtensionObject());
			return kuExt.isSet(6);
		} catch (PkiException ex) {
			return false;
		}
	}

	/**
	 * Scans stored CRLs whose issuer name matches the certificate's issuer, verifying each base
	 * and delta with the issuer key public_keys[index-1] unless cached. A revoked entry stops the
	 * scan; unrevoked and undetermined entries inside their validity window are recorded in
	 * crl_items[index]. Returns false when no CRL gave a usable answer.
	 */
	private boolean verifyRevokeByCRL(int index, X509Certificate cert, X509Certificate issuerCert) {
		if (!canSignCRL(issuerCert))
			// 不能签crl的证书，不再执行后面的流程
			return false;
		
		PublicKey pubkey = this.public_keys[index-1];
		boolean found = false;
		int old_revoked_status = UNDETERMINED;
		for (CRLInfo crl : this.crls) {
			X509CRL baseCrl = crl.getBaseCRL();
			try {
				if (!baseCrl.getIssuer().equals(cert.getIssuer()))
					continue;
			} catch (PkiException ex1) {
				continue;
			}
			
			// 看看是否在缓存中
			if (cache.contains(issuerCert, baseCrl) == false) {
				try {
					if (baseCrl.verifySignature(verifier, pubkey) == false)
						continue;
					// 校验通过后缓存一下
					if (cache.canCache(issuerCert, baseCrl))
						cache.addCRL(issuerCert, baseCrl);
				} catch (PkiException ex1) {
					continue;
				}
			}
			
			X509CRL deltaCrl = crl.getDeltaCRL();
			try {
				if (deltaCrl != null && !cache.contains(issuerCert, deltaCrl)) {
					if (deltaCrl.verifySignature(verifier, pubkey) == false) {
						// A delta that fails verification is detached from its CRLInfo
						// permanently, and the base is used alone.
						crl.setDeltaCrl(null);
						deltaCrl = null;
					} else if (cache.canCache(issuerCert, deltaCrl))
						cache.addCRL(issuerCert, deltaCrl);
				}
			} catch (PkiException ex1) {
				crl.setDeltaCrl(null);
				deltaCrl = null;
			}
			
			int status = UNDETERMINED;
			try {
				status = baseCrl.getCertStatus(cert, deltaCrl);
			} catch (PkiException ex) {
				continue;
			}
			
			if (status == REVOKED) {
				try {
					// getCertStatus leaves the merged base and delta answer for cert in the base CRL.
					this.revoke_info = baseCrl.getRevokeInfo();

					// A revocation counts if the CRL is still valid or, when the CRL is stale, if
					// the revocation time is no later than checkTime plus tolerance.
					if (isCRLInValidity(baseCrl, deltaCrl)) {
						found = true;
						this.revoked_status = REVOKED;
						this.crl_items[index] = crl;
						break;
					}
					
					if (checkRevokeTime(this.revoke_info.getTime())) {
						found = true;
						this.revoked_status = REVOKED;
						this.crl_items[index] = crl;
						break;
					}
				} catch (PkiException ex) {
					this.revoke_info = null;
					continue;
				}
			} else if (status == UNREVOKED) {
				// 如果在CRL有效期以内
				try {
					if (!isCRLInValidity(baseCrl, deltaCrl))
						continue;
				} catch (PkiException ex) {
					continue;
				}
				
				// A later unrevoked CRL replaces the kept one only when the previous answer was
				// undetermined.
				this.revoked_status = UNREVOKED;
				if (found == false) {
					this.crl_items[index] = crl;
				} else if (old_revoked_status == UNDETERMINED)
					this.crl_items[index] = crl;
				found = true;
				old_revoked_status = this.revoked_status;
			} else {
				// 如果在CRL有效期以内
				try {
					if (!isCRLInValidity(baseCrl, deltaCrl))
						continue;
				} catch (PkiException ex) {
					continue;
				}
				
				this.revoked_status = UNDETERMINED;
				if (found == false) {
					this.crl_items[index] = crl;
				} else {
					// Undetermined answers accumulate in one CRLInfo, so their reason masks are
					// read together below.
					this.crl_items[index].add(crl);
				}
				found = true;
				old_revoked_status = this.revoked_status;
			}
		}
		if (!found) return false;

		// If the answer is undetermined but the reasons mask of the gathered CRLs covers every
		// reason, the certificate is treated as unrevoked.
		if (this.revoked_status == UNDETERMINED) {
			int reason = this.crl_items[index].getReasonsMask();
			if (X509CRL.isAllReasonsMask(reason)) {
				if (old_revoked_status == UNDETERMINED) {
					this.revoked_status = UNREVOKED;
				}
			}
		}
		return true;
	}

	/**
	 * Accepts a revocation time up to checkTime plus timeTolerance. With 600 s and checkTime
	 * 12:00, a time of 12:05 passes and 12:15 fails.
	 */
	private boolean checkRevokeTime(Date revokeTime) {
		if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0)
			return true;
		
		// 吊销时间应该在当前时间的timeTolerance范围内
		Date t2 = new Date(checkTime.getTime() + timeTolerance * 1000);

		if (revokeTime.after(t2))
			return false;

		return true;
	}

	/**
	 * Tries every stored response and stops at the first revoked answer. Otherwise the last
	 * response that answered decides revoked_status and ocsp_items[index].
	 */
	private boolean verifyRevokeByOCSP(int index, X509Certificate cert, X509Certificate issuerCert) {
		boolean found = false;
		for (BasicOCSPResponse ocsp : this.ocsps) {
			if (verifyRevokeByOCSP(index, ocsp, cert, issuerCert)) {
				found = true;
				if (this.revoked_status == REVOKED)
					break;
			}
		}
		if (!found) return false;
		return true;
	}

	/**
	 * Returns true only when the response covers this certificate and gives a usable answer. Type
	 * 1 (revoked) counts if the response is within validity or the revocation time passes
	 * checkRevokeTime; type 0 counts if within validity. Other types and stale type 0 answers
	 * return false.
	 */
	private boolean verifyRevokeByOCSP(int index, BasicOCSPResponse ocsp, X509Certificate cert, X509Certificate issuerCert) {
		// 检查OCSP响应的签名证书跟颁发者证书的关系
		if (!checkOCSPCert(ocsp, issuerCert))
			return false;
		
		SingleResponse singleResp = null;
		try {
			singleResp = ocsp.getSingleResponse(hasher, issuerCert, cert);
		} catch (PkiException ex) {
			return false;
		}
		
		if (singleResp == null)
			return false;
		
		try {
			CertStatus certStatus = singleResp.getCertStatus();
			
			int status = certStatus.getType();
			
			if (status == 1) {
				RevokedInfo revokeInfo = certStatus.getRevoked();
				// revoke_info is set even when the answer is then rejected as stale.
				this.revoke_info = new RevokeInfo(revokeInfo.getRevocationTime(), revokeInfo.getRevocationReason());
				
				if (isOCSPInValidity(singleResp)) {
					this.revoked_status = REVOKED;
					this.ocsp_items[index] = ocsp;
					return true;
				}
				
				if (checkRevokeTime(this.revoke_info.getTime())) {
					this.revoked_status = REVOKED;
					this.ocsp_items[index] = ocsp;
					return true;
				}
			} else if (status == 0) {
				if (isOCSPInValidity(singleResp)) {
					this.revoked_status = UNREVOKED;
					this.ocsp_items[index] = ocsp;
					return true;
				}
			} else
				return false;
		} catch (PkiException ex) {
			this.revoke_info = null;
			return false;
		}
		
		return false;
	}

	/**
	 * Applies the same window rule as for CRLs to this single response's thisUpdate and
	 * nextUpdate.
	 */
	private boolean isOCSPInValidity(SingleResponse singleResp) throws PkiException {
		if ((option & VERIFY_OPTION_NOT_VERIFY_TIME) != 0)
			return true;
		
		Date thisUpdate = singleResp.getThisUpdate();
		Date nextUpdate = singleResp.getNextUpdate();
		
		Date t1 = new Date(checkTime.getTime() - timeTolerance * 1000);
		Date t2 = new Date(checkTime.getTime() + timeTolerance * 1000);

		if (nextUpdate != null && nextUpdate.before(t1))
			return false;
		if (thisUpdate.after(t2))
			return false;
		
		return true;
	}

	/**
	 * The response's signer must pass BasicOCSPResponse.checkOCSPCert against this issuer. A
	 * missing signer or any exception makes the response unusable for this certificate.
	 */
	private boolean checkOCSPCert(BasicOCSPResponse ocsp, X509Certificate issuerCert) {
		try {
			X509Certificate cert = ocsp.getSignatureCert();
			if (cert == null) return false;
			BasicOCSPResponse.checkOCSPCert(cert, issuerCert, null, verifier);
			return true;
		} catch (PkiException ex) {
			return false;
		}
	}

	/**
	 * verifyRevoke clears this for each certificate, so after a revoked exception it describes
	 * that certificate.
	 */
	public RevokeInfo getRevokeInfo() throws PkiException {
		return this.revoke_info;
	}

	public int getRevokedCertIndex() throws PkiException {
		return this.revoke_index;
	}

	public int getNoRevokeInfoCertIndex() throws PkiException {
		return this.norevokeinfo_index;
	}

	public int getUndeterminerCertIndex() throws PkiException {
		return this.undetermined_index;
	}

	/**
	 * A negative tolerance throws; 0 shrinks every window to checkTime itself.
	 */
	public void setTimeTolerance(long timeTolerance) throws PkiException {
		if (timeTolerance < 0)
			throw new PkiException("timeTolerance<0");
		this.timeTolerance = timeTolerance;
	}

	/**
	 * Prefers the OCSP response kept for index, otherwise returns the CRL sources. Meaningful only
	 * after a verify call that reached revocation checking, since the arrays are created there.
	 */
	public RevokeInfoSource[] getRevokeInfoSource(int index) throws PkiException {
		BasicOCSPResponse ocsp = this.ocsp_items[index];
		
		if (ocsp != null) {
			RevokeInfoSource[] srcs = new RevokeInfoSource[1];
			srcs[0] = getRevokeInfoSourceFromOCSP(ocsp);
			
			return srcs;
		} else {
			CRLInfo crl = this.crl_items[index];
			
			if (crl == null)
				throw new PkiException("no revoke info source?");

			return crl.getRevokeInfoSource();
		}
	}

	/**
	 * Wraps the basic response in a full OCSPResponse and DER-encodes it as the source data.
	 */
	private RevokeInfoSource getRevokeInfoSourceFromOCSP(
			BasicOCSPResponse ocsp) throws PkiException {
		
		return new RevokeInfoSource(2,
				OCSPResponse.NewBasicOCSPResponse(ocsp).derEncode());
	}

	/**
	 * After verify, this is the end certificate's key, including any inherited DSA parameters.
	 */
	public PublicKey getPublicKey() {
		return this.working_public_key;
	}

	/**
	 * Exposes the root node of the surviving policy tree, or null when no valid policy remains.
	 */
	public java.security.cert.PolicyNode getPolicyTree() {
		if (this.valid_policy_tree == null) return null;
		return new PolicyNode(this.valid_policy_tree, this.valid_policy_tree.tree.get(0).get(0));
	}
}
