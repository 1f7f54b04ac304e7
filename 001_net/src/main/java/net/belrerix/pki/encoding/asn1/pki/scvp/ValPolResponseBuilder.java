/*
 * Collects the fields of an SCVP validation-policy response through chained setters and adders,
 * then builds a ValPolResponse from them. Each setter rejects null or negative input. Each adder
 * that takes an identifier string builds an ObjectIdentifier from it first, so a string the
 * constructor rejects never reaches the lists. Unset fields hold sentinels (-1 for ints, null or
 * empty lists). build() runs checkCompleteness() so that any required field still at its sentinel
 * raises a PkiException before the ValPolResponse constructor is reached. Check and want-back
 * identifiers are kept as strings and turned into CertChecks and WantBack sequences only at build
 * time.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.pki.AlgorithmIdentifier;

public final class ValPolResponseBuilder
{
	/**
	 * -1 means "not set"; every version setter rejects negatives, so checkCompleteness can treat a
	 * value below zero as missing.
	 */
	private int vpResponseVersion = -1;
	private int maxCVRequestVersion = -1;
	private int maxVPRequestVersion = -1;
	private BigInteger serverConfigurationID;
	private Date thisUpdate;
	private Date nextUpdate;
	/**
	 * supportedChecks, supportedWantBacks and hashAlgorithms start empty and are tested with
	 * isEmpty. The lists that start null are tested for null instead. Either way, each required
	 * list needs at least one add before build succeeds.
	 */
	private ArrayList<String> supportedChecks = new ArrayList<String>();
	private ArrayList<String> supportedWantBacks = new ArrayList<String>();
	private ArrayList<String> validationPolicies;
	private ArrayList<String> validationAlgs;
	private ArrayList<String> authPolicies;
	/**
	 * -1 means unset; setResponseTypes only stores 0, 1 or 2, so any stored value is non-negative.
	 */
	private int responseTypes = -1;
	private ValidationPolicy defaultPolicyValues;
	private BitString revocationInfoTypes;
	private ArrayList<AlgorithmIdentifier> signatureGeneration;
	private ArrayList<AlgorithmIdentifier> signatureVerification;
	private ArrayList<String> hashAlgorithms = new ArrayList<String>();
	private ArrayList<KeyAgreePublicKey> serverPublicKeys;
	/**
	 * Used as is when setClockSkew is never called; checkCompleteness does not test it.
	 */
	private int clockSkew = 10;
	/**
	 * Optional: stays null unless set and is passed to the response unchanged.
	 */
	private byte[] requestNonce;

	/**
	 * Private, so instances are created only through getInstance().
	 */
	private ValPolResponseBuilder()
	{
	}

	public static ValPolResponseBuilder getInstance()
	{
		return new ValPolResponseBuilder();
	}


	public ValPolResponseBuilder setVpResponseVersion(int ver) throws PkiException
	{
		if (ver<0)
		{
			throw new PkiException("vpResponseVersion is negative");
		}
		this.vpResponseVersion = ver;
		return this;
	}

	public ValPolResponseBuilder setMaxCVRequestVersion(int ver) throws PkiException
	{
		if (ver<0)
		{
			throw new PkiException("maxCVRequestVersion is negative");
		}

		this.maxCVRequestVersion = ver;
		return this;
	}

	public ValPolResponseBuilder setMaxVPRequestVersion(int ver) throws PkiException
	{
		if (ver<0)
		{
			throw new PkiException("maxVPRequestVersion is negative");
		}

		this.maxVPRequestVersion = ver;
		return this;
	}

	public ValPolResponseBuilder setServerConfigurationID(byte[] id) throws PkiException
	{
		if (id == null)
		{
			throw new PkiException("serverConfigurationID is null");
		}

		// Signum 1 reads the bytes as an unsigned big-endian magnitude, so {0xFF} becomes 255
		// rather than -1, and an empty array gives zero.
		this.serverConfigurationID = new BigInteger(1, id);
		return this;
	}

	public ValPolResponseBuilder setServerConfigurationID(long id) throws PkiException
	{
		if (id<0)
		{
			throw new PkiException("serverConfigurationID is negative");
		}

		this.serverConfigurationID = BigInteger.valueOf(id);
		return this;
	}

	public ValPolResponseBuilder setServerConfigurationID(BigInteger id) throws PkiException
	{
		if (id.signum()<0)
		{
			throw new PkiException("serverConfigurationID is negative");
		}

		this.serverConfigurationID = id;
		return this;
	}

	public byte[] getServerConfigurationID()
	{
		if (serverConfigurationID==null)
			return null;
		// toByteArray returns the minimal two's-complement form, so an id set from {0xFF} reads
		// back as {0x00, 0xFF}. An id set from {0x00, 0x01} reads back as {0x01}; only the numeric
		// value is kept.
		return this.serverConfigurationID.toByteArray();
	}

	public ValPolResponseBuilder setThisUpdate(Date td) throws PkiException
	{
		if (td == null)
		{
			throw new PkiException("thisUpdate is null");
		}

		this.thisUpdate = td;
		return this;
	}

	/**
	 * Null is accepted and clears the field. Ordering against thisUpdate is checked only in
	 * checkCompleteness, so the two dates can be set in either order.
	 */
	public ValPolResponseBuilder setNextUpdate(Date td) throws PkiException
	{
		this.nextUpdate = td;
		return this;
	}

	public ValPolResponseBuilder addSupportedCheck(String check) throws PkiException
	{
		if (check == null)
		{
			throw new PkiException("certCheck is null");
		}

		// The object is built and discarded only to validate the string; if its constructor
		// throws, nothing is added.
		new ObjectIdentifier(check);
		// Duplicates are not filtered; adding the same identifier twice lists it twice in the
		// response.
		supportedChecks.add(check);
		return this;
	}

	public ValPolResponseBuilder addSupportedWantBack(String type) throws PkiException
	{
		if (type == null)
		{
			throw new PkiException("wantBack is null");
		}

		new ObjectIdentifier(type);
		supportedWantBacks.add(type);
		return this;
	}

	public ValPolResponseBuilder addValidationPolicy(String id) throws PkiException
	{
		if (id == null)
		{
			throw new PkiException("policy is null");
		}

		new ObjectIdentifier(id);
		// Created on first add, so validationPolicies stays null, and counts as missing in
		// checkCompleteness, until at least one policy is added.
		if (this.validationPolicies == null)
			this.validationPolicies = new ArrayList<String>();
		this.validationPolicies.add(id);
		return this;
	}

	public ValPolResponseBuilder addValidationAlg(String id) throws PkiException
	{
		if (id == null)
		{
			throw new PkiException("validationAlg is null");
		}

		new ObjectIdentifier(id);
		if (this.validationAlgs == null)
			this.validationAlgs = new ArrayList<String>();
		this.validationAlgs.add(id);
		return this;
	}

	public ValPolResponseBuilder addAuthPolicy(String id) throws PkiException
	{
		if (id == null)
		{
			throw new PkiException("policy is null");
		}

		new ObjectIdentifier(id);
		if (this.authPolicies == null)
			this.authPolicies = new ArrayList<String>();
		this.authPolicies.add(id);
		return this;
	}

	public ValPolResponseBuilder setResponseTypes(int responseTypes) throws PkiException
	{
		// Only 0, 1 and 2 pass; a value such as 3 or -1 throws and leaves any earlier setting in
		// place.
		if (responseTypes == 0
			|| responseTypes == 1
			||responseTypes == 2)
		{
			this.responseTypes = responseTypes;
			return this;
		}
		else
		{
			throw new PkiException("bad responseTypes");
		}
	}

	public ValPolResponseBuilder setDefaultPolicyValues(ValidationPolicy policy) throws PkiException
	{
		if (policy == null)
		{
			throw new PkiException("defaultPolicyValues is null");
		}

		this.defaultPolicyValues = policy;
		return this;
	}

	public ValPolResponseBuilder setRevocationInfoTypes(BitString types) throws PkiException
	{
		if (types == null)
		{
			throw new PkiException("revocationInfoTypes is null");
		}

		this.revocationInfoTypes = types;
		return this;
	}

	public ValPolResponseBuilder addSignatureGenerationAlgo(AlgorithmIdentifier algo) throws PkiException
	{
		if (algo ==  null)
		{
			throw new PkiException("algo is null");
		}

		if (this.signatureGeneration == null)
		{
			this.signatureGeneration = new ArrayList<AlgorithmIdentifier>();
		}
		this.signatureGeneration.add(algo);
		return this;
	}

	public ValPolResponseBuilder addSignatureVerificationAlgo(AlgorithmIdentifier algo) throws PkiException
	{
		if (algo ==  null)
		{
			throw new PkiException("algo is null");
		}

		if (this.signatureVerification == null)
		{
			this.signatureVerification = new ArrayList<AlgorithmIdentifier>();
		}
		this.signatureVerification.add(algo);
		return this;
	}

	public ValPolResponseBuilder addHashAlgorithm(String algo) throws PkiException
	{
		if (algo == null)
		{
			throw new PkiException("algo is null");
		}

		new ObjectIdentifier(algo);
		this.hashAlgorithms.add(algo);
		return this;
	}

	public ValPolResponseBuilder addServerPublicKey(KeyAgreePublicKey key) throws PkiException
	{
		if (key == null)
		{
			throw new PkiException("serverPublicKey is null");
		}

		// serverPublicKeys is optional: it stays null if never added, is not checked by
		// checkCompleteness, and reaches ValPolResponse as null.
		if (this.serverPublicKeys == null)
			this.serverPublicKeys = new ArrayList<KeyAgreePublicKey>();
		this.serverPublicKeys.add(key);
		return this;
	}

	public ValPolResponseBuilder setClockSkew(int skew) throws PkiException
	{
		// Zero is allowed; only negative skews are refused.
		if (skew<0)
		{
			throw new PkiException("clockSkew is negative");
		}

		this.clockSkew = skew;
		return this;
	}

	public ValPolResponseBuilder setRequestNonce(byte[] nonce) throws PkiException
	{
		this.requestNonce = nonce;
		return this;
	}

	/**
	 * Checks run in a fixed order, so the exception names only the first missing field.
	 * serverPublicKeys, clockSkew and requestNonce are never checked.
	 */
	private void checkCompleteness() throws PkiException
	{
		if (this.vpResponseVersion < 0)
			throw new PkiException("no vpResponseVersion");
		if (this.maxCVRequestVersion < 0)
			throw new PkiException("no maxCVRequestVersion");
		if (this.maxVPRequestVersion < 0)
			throw new PkiException("no maxVPRequestVersion");
		if (this.serverConfigurationID == null)
			throw new PkiException("no serverConfigurationID");
		if (this.thisUpdate == null)
			throw new PkiException("no thisUpdate");
		if (this.nextUpdate != null)
		{
			// Rejects a nextUpdate earlier than thisUpdate; equal dates pass.
			if(this.nextUpdate.before(this.thisUpdate))
				throw new PkiException("nextUpdate before thisUpdate");
		}
		if (this.supportedChecks.isEmpty())
			throw new PkiException("no supportedChecks");
		if (this.supportedWantBacks.isEmpty())
			throw new PkiException("no supportedWantBacks");
		if (this.validationPolicies == null)
			throw new PkiException("no validationPolicies");
		if (this.validationAlgs == null)
			throw new PkiException("no validationAlgs");
		if (this.authPolicies == null)
			throw new PkiException("no authPolicies");
		if (this.responseTypes < 0)
			throw new PkiException("no responseTypes");
		if (this.defaultPolicyValues == null)
			throw new PkiException("no defaultPolicyValues");
		if (this.revocationInfoTypes == null)
			throw new PkiException("no revocationInfoTypes");
		if (this.signatureGeneration == null)
			throw new PkiException("no signatureGeneration");
		if (this.signatureVerification == null)
			throw new PkiException("no signatureVerification");
		if (this.hashAlgorithms.isEmpty())
			throw new PkiException("no hashAlgorithms");
	}

	/**
	 * Builds a SequenceOf typed by CertChecks.getASN1Type() and re-parses each stored string, in
	 * insertion order; the same strings already passed the check in addSupportedCheck.
	 */
	private CertChecks toCertChecks(ArrayList<String> checks) throws PkiException
	{
		SequenceOf certChecks = new SequenceOf(CertChecks.getASN1Type());
		for (String cc : checks)
		{
			certChecks.add(new ObjectIdentifier(cc));
		}

		return new CertChecks(certChecks);
	}

	/**
	 * Same conversion as toCertChecks, using WantBack's sequence type.
	 */
	private WantBack toWantBack(ArrayList<String> wantbacks) throws PkiException
	{
		SequenceOf backs = new SequenceOf(WantBack.getASN1Type());
		for (String str : wantbacks)
		{
			backs.add(new ObjectIdentifier(str));
		}

		return new WantBack(backs);
	}

	/**
	 * Completeness is checked before anything is constructed, so no ValPolResponse is built from
	 * partial state. The configuration id is passed in the two's-complement byte form returned by
	 * toByteArray. The remaining lists are handed over as the builder's own ArrayList objects.
	 */
	public ValPolResponse build() throws PkiException
	{
		this.checkCompleteness();
		return new ValPolResponse(this.vpResponseVersion, this.maxCVRequestVersion, this.maxVPRequestVersion,
			this.serverConfigurationID.toByteArray(),
			this.thisUpdate, this.nextUpdate, this.toCertChecks(this.supportedChecks),
			this.toWantBack(this.supportedWantBacks),
			this.validationPolicies, this.validationAlgs, this.authPolicies, this.responseTypes,
			this.defaultPolicyValues,
			this.revocationInfoTypes, this.signatureGeneration, this.signatureVerification, this.hashAlgorithms,
			this.serverPublicKeys, this.clockSkew, this.requestNonce);
	}

}
