/*
 * Holds an IssuerSerial pair: the issuer's GeneralNames at index 0 and the serial-number INTEGER
 * at index 1. It is built from an X.509 or attribute certificate, or taken from a decoded or given
 * sequence. The match methods compare both fields with a certificate, checking the serial first
 * and returning false on any mismatch or PkiException.
 */
package net.belrerix.pki.encoding.asn1.pki.scvp;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.pki.GeneralName;
import net.belrerix.pki.encoding.asn1.pki.GeneralNames;
import net.belrerix.pki.encoding.asn1.pki.X509Certificate;
import net.belrerix.pki.encoding.asn1.pmi.AttributeCertificate;

/**
 * IssuerSerial
 * <pre>
 *    IssuerSerial ::= SEQUENCE {
         issuer GeneralNames,
         serialNumber CertificateSerialNumber
       }
 * </pre>
 */
public final class SCVPIssuerSerial {
	
	private static final SequenceType type = (SequenceType) ASN1TypeManager.getInstance().get("SCVPIssuerSerial");
	private Sequence seq;

	public SCVPIssuerSerial(Sequence seq) throws PkiException {
		if(type.match(seq)==false) throw new PkiException("not SCVPIssuerSerial");
		this.seq = seq;
	}
	private SCVPIssuerSerial(byte[] encodedData) throws PkiException{
		seq = (Sequence)ASN1Object.decode(encodedData, type);
	}
	public static SCVPIssuerSerial decode(byte[] encodedData) throws PkiException{
		return new SCVPIssuerSerial(encodedData);
	}
	
	public SCVPIssuerSerial(X509Certificate cert) throws PkiException
	{
		// The X.509 issuer DN becomes a GeneralNames that holds a single directory-name entry.
		seq = new Sequence(type);
		//颁发者
		GeneralName gn = GeneralName.NewDirectoryName(cert.getIssuer());
		GeneralNames gns = new GeneralNames();
		gns.add(gn);
		seq.add(gns.getASN1Object());
		//证书序列号
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
	}
	public SCVPIssuerSerial(AttributeCertificate cert) throws PkiException
	{
		seq = new Sequence(type);
		//颁发者
		GeneralNames gns = cert.getV2IssuerName();
		// An attribute certificate with no V2 issuer name cannot be represented here, so
		// construction fails instead of writing an empty issuer.
		if(gns==null) throw new PkiException("cert no V2IssuerName");
		seq.add(gns.getASN1Object());
		//证书序列号
		seq.add(new net.belrerix.pki.encoding.asn1.Integer(new BigInteger(cert.getSerialNumber())));
	}
	
	/**
	 * 获取颁发者
	 */
	public GeneralNames getIssuer() throws PkiException
	{
		return new GeneralNames((SequenceOf)seq.get(0));
	}
	/**
	 * 获取证书序列号
	 */
	public byte[] getSerialNumber()
	{
		// Returns the INTEGER's content octets, which match compares byte for byte with the
		// certificate's serial bytes.
		return ((net.belrerix.pki.encoding.asn1.Integer)seq.get(1)).getContentEncode();
	}
	
	public Sequence getASN1Object()
	{
		return seq;
	}
	
	/**
	 * 与证书匹配
	 */
	public boolean match(X509Certificate cert)
	{
		try
		{
			//匹配序列号
			if(Arrays.equals(getSerialNumber(), cert.getSerialNumber())==false) return false;
			
			//匹配颁发者DN
			GeneralNames gns = getIssuer();
			int size = gns.size();
			// Only GeneralName entries of the directory-name type are compared, by their encoded
			// bytes against the certificate's encoded issuer. The first equal entry returns true,
			// and other name types are skipped.
			byte[] issuer2 = cert.getIssuer().getASN1Object().encode();
			for(int i=0; i<size; ++i)
			{
				GeneralName gn = gns.get(i);
				//directoryName
				if(gn.getType() == 4)
				{
					byte[] issuer1 = gn.getDirectoryName().getASN1Object().encode();
					if(Arrays.equals(issuer1, issuer2)==false) continue;
					
					return true;
				}
			}
			return false;
		}catch(PkiException e){}
		return false;
	}
	/**
	 * 与证书匹配
	 */
	public boolean match(AttributeCertificate cert)
	{
		try
		{
			//匹配序列号
			if(Arrays.equals(getSerialNumber(), cert.getSerialNumber())==false) return false;
			//匹配颁发者
			GeneralNames gns1 = getIssuer();
			GeneralNames gns2 = cert.getV2IssuerName();
			if(gns2==null) return false;
			
			// For attribute certificates the two whole GeneralNames encodings must be equal, so
			// both need the same entries in the same order.
			byte[] issuer1 = gns1.getASN1Object().encode();
			byte[] issuer2 = gns2.getASN1Object().encode();
			return Arrays.equals(issuer1, issuer2);
		}catch(PkiException e){}
		return false;
	}

	public static SequenceType getASN1Type(){return type;}
}
