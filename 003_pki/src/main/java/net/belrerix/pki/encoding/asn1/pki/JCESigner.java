/*
 * Produces digital signatures either through a JCA Signature over a PrivateKey or, for an SM2 key
 * pair, by hashing with SM3 and signing that digest with the key pair. Each constructor sets one
 * of the two key fields, and every later call branches on whether sm2 is set. Signing runs init,
 * then any number of update calls, then sign; update and sign throw "init first" if init has not
 * prepared the matching digest or Signature. The one-shot sign(algo, tbs, off, len) runs these
 * three steps in that order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.HashMap;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCKeyPair;
import net.belrerix.pki.encoding.asn1.ASN1Object;

/**
 * 用JCE实现的数字签名
 * 
 *
 */
public final class JCESigner implements Signable, MultiStepSignable
{
	/**
	 * OID-to-name aliases passed to JCEVerifier.getSignatureAlgorithmName on each init, so an
	 * alias added after init only affects the next init.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();

	private PrivateKey privkey;
	// 国密
	private ECCKeyPair sm2;
	/**
	 * Created by init on the JCA path; while null, update and sign treat the signer as not
	 * initialised.
	 */
	private Signature signObj = null;
	/**
	 * Running SM3 digest for the SM2 path, seeded by sm2Init with the Z value and fed by update.
	 */
	private SM3 sm3 = null;

	public JCESigner(PrivateKey privkey)
	{
		this.privkey = privkey;
	}

	public JCESigner(ECCKeyPair sm2)
	{
		this.sm2 = sm2;
	}

	public void addSignatureAlgorithmAlias(String algorithmOid,
			String algorithmName)
	{
		map.put(algorithmOid, algorithmName);
	}

	/**
	 * Builds a JCA key from the PKCS#8 DER encoding of privkeyInfo: both RSA OIDs map to the RSA
	 * key factory, the EC OID maps to EC, and any other OID is rejected before a KeyFactory is
	 * requested.
	 */
	public JCESigner(PrivateKeyInfo privkeyInfo) throws PkiException
	{
		if (privkeyInfo.isSM2())
		{
			this.sm2 = privkeyInfo.getSM2KeyPair();
			return;
		}

		String algoName;
		String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();
		/* rsa */
		if (oid.equals("1.2.840.113549.1.1.1")
				|| oid.equals("1.2.840.113549.1.1.10"))
		{
			algoName = "RSA";
			/* ecc */
		}
		else if (oid.equals("1.2.840.10045.2.1"))
		{
			algoName = "EC";
		}
		else
		{
			throw new PkiException("unknow PrivateKeyInfo");
		}
		try
		{
			KeyFactory kf = KeyFactory.getInstance(algoName);
			this.privkey = kf.generatePrivate(new PKCS8EncodedKeySpec(
					privkeyInfo.getASN1Object().encode()));
		} catch (NoSuchAlgorithmException exp)
		{
			throw new PkiException("generatePrivate fail", exp);
		} catch (InvalidKeySpecException exp2)
		{
			throw new PkiException("generatePrivate fail", exp2);
		}
	}

	/**
	 * Same as the one-argument constructor, but the KeyFactory comes from the named provider, so
	 * an unregistered provider name surfaces as a PkiException.
	 */
	public JCESigner(PrivateKeyInfo privkeyInfo, String provider)
			throws PkiException
	{
		if (privkeyInfo.isSM2())
		{
			this.sm2 = privkeyInfo.getSM2KeyPair();
			return;
		}

		String algoName;
		String oid = privkeyInfo.getPrivateKeyAlgorithm().getOid();
		if (oid.equals("1.2.840.113549.1.1.1")
				|| oid.equals("1.2.840.113549.1.1.10"))
		{
			algoName = "RSA";
		}
		else if (oid.equals("1.2.840.10045.2.1"))
		{
			algoName = "EC";
		}
		else
		{
			throw new PkiException("unknow PrivateKeyInfo");
		}
		try
		{
			KeyFactory kf = KeyFactory.getInstance(algoName, provider);
			this.privkey = kf.generatePrivate(new PKCS8EncodedKeySpec(
					privkeyInfo.getASN1Object().encode()));
		} catch (NoSuchAlgorithmException exp)
		{
			throw new PkiException("generatePrivate fail", exp);
		} catch (InvalidKeySpecException exp2)
		{
			throw new PkiException("generatePrivate fail", exp2);
		} catch (NoSuchProviderException e)
		{
			throw new PkiException("generatePrivate fail", e);
		}
	}

	@Override
	public byte[] sign(AlgorithmIdentifier signAlgo, byte[] tbs, int off,
			int len) throws PkiException
	{
		this.init(signAlgo);
		this.update(tbs, off, len);
		return this.sign();
	}

	@Override
	public void init(AlgorithmIdentifier signAlgo) throws PkiException
	{
		// An SM2 key takes the SM3 path and never touches signObj.
		if (sm2 != null)
		{
			sm2Init(signAlgo);
			return;
		}

		String javaSigAlgoName = JCEVerifier.getSignatureAlgorithmName(map,
				signAlgo);
		if (javaSigAlgoName == null)
		{
			throw new PkiException("unknown signature algorithm "
					+ signAlgo.getOid());
		}

		try
		{
			PSSParameterSpec spec2 = null;
			// When the name lookup returns the PSS OID itself, the AlgorithmIdentifier parameters
			// supply both the JCA algorithm name and the PSSParameterSpec.
			if (javaSigAlgoName.equals("1.2.840.113549.1.1.10"))
			{
				ASN1Object param = signAlgo.getParam();
				spec2 = JCEVerifier.toPSSParameterSpec(param);
				javaSigAlgoName = JCEVerifier.toPSSAlgoName(param);
			}
			this.signObj = Signature.getInstance(javaSigAlgoName);
			this.signObj.initSign(this.privkey);
			// Parameters are applied after initSign; spec2 stays null for every non-PSS algorithm.
			if (spec2 != null)
			{
				this.signObj.setParameter(spec2);
			}
		} catch (NoSuchAlgorithmException exp)
		{
			throw new PkiException("NoSuchAlgorithmException: "
					+ exp.getMessage(), exp);
		} catch (InvalidKeyException exp2)
		{
			throw new PkiException("InvalidKeyException: " + exp2.getMessage(),
					exp2);
		} catch (InvalidAlgorithmParameterException exp3)
		{
			throw new PkiException("InvalidAlgorithmParameterException: "
					+ exp3.getMessage(), exp3);
		}
	}

	private void sm2Init(AlgorithmIdentifier signAlgo) throws PkiException
	{
		// Only the OID accepted here is allowed with an SM2 key; any other algorithm is refused as
		// a key mismatch.
		if (!signAlgo.getOid().equals("1.2.156.10197.1.501"))
		{
			throw new PkiException("not sm2 sign,private key mismatch");
		}

		// Z, derived from the public key, is hashed first, so the final digest covers Z followed
		// by all data given to update; a fresh SM3 per init discards earlier input.
		byte[] Z = sm2.getPublicKey().computeZ();
		sm3 = new SM3();
		sm3.update(Z);
	}

	@Override
	public void update(byte[] data, int off, int len) throws PkiException
	{
		if (sm2 != null)
		{
			if (sm3 == null)
			{
				throw new PkiException("init first");
			}
			sm3.update(data, off, len);
			return;
		}

		if (this.signObj == null)
		{
			throw new PkiException("init first");
		}
		try
		{
			this.signObj.update(data, off, len);
		} catch (SignatureException exp)
		{
			throw new PkiException("SignatureException: " + exp.getMessage(),
					exp);
		}
	}

	@Override
	public byte[] sign() throws PkiException
	{
		if (sm2 != null)
		{
			if (sm3 == null)
				throw new PkiException("init first");
			// The digest is signed using randomness from JCESecureRandomGenerator, and the
			// signature is returned in its encoded form.
			byte[] hash = sm3.doFinal();
			return sm2.SM2SignHash(hash, JCESecureRandomGenerator.getInstance())
					.encode();
		}

		if (this.signObj == null)
		{
			throw new PkiException("init first");
		}
		try
		{
			return this.signObj.sign();
		} catch (SignatureException exp)
		{
			throw new PkiException("SignatureException: " + exp.getMessage(),
					exp);
		}
	}
}
