/*
 * Builds and reads the BasicConstraints extension value, held in one Sequence of an optional cA
 * flag and an optional path length. The building constructor always writes cA and adds the length
 * only for a CA with a non-negative limit. The getters report an absent length as -1 or null.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
 * 基本约束项
 * 
 * <pre>
 * BasicConstraints ::= SEQUENCE {
 * 					cA 									BOOLEAN OPTIONAL,
 *     			pathLenConstraint 	INTEGER OPTIONAL
 * }
 * </pre>
 *
 */
public final class BasicConstraintsExtension extends ExtensionObject
{
	private Sequence seq;
	
	private static final SequenceType type;

	static {
		type = (SequenceType)ASN1TypeManager.getInstance().get("BasicConstraints");
	}
	
	private BasicConstraintsExtension(byte[] encode) throws PkiException
	{
		seq = (Sequence)ASN1Object.decode(encode, type);
	}
	
	/**
	 * 
	 * @param encode extnValue的值
	 * @return 对象
	 * @throws PkiException
	 */
	public static BasicConstraintsExtension decode(byte[] encode) throws PkiException {
		return new BasicConstraintsExtension(encode);
	}
	
	public BasicConstraintsExtension(boolean isCa,int pathLenConstraint) throws PkiException {
		seq = new Sequence(type);
		
		// Example: (true, 2) gives cA TRUE with length 2; (true, -1) gives cA TRUE with no length;
		// (false, 5) gives only cA FALSE, and the length is dropped.
		if(isCa) {
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.True);
			
			if(pathLenConstraint >= 0) {
				seq.add(new net.belrerix.pki.encoding.asn1.Integer(pathLenConstraint));
			}
			
		}else {
			seq.add(net.belrerix.pki.encoding.asn1.Boolean.False);
		}
	}
	
	/**
	 * 是否为ca
	 * @return ca为true，否则false
	 */
	public boolean isCA() {
		// A decoded sequence with cA absent makes get return its DEFAULT FALSE.
		return ((net.belrerix.pki.encoding.asn1.Boolean)seq.get("cA")).isTrue();
	}
	
	/**
	 * 获得证书路径长度
	 * @return 路径长度
	 * @throws PkiException
	 */
	public int getPathLenConstraint() throws PkiException{
		ASN1Object len = seq.get("pathLenConstraint");
		// -1 means no length is present, which is why a negative stored value is rejected below
		// instead of being returned.
		if(len == null)
			return -1;
		
		int ret = ((net.belrerix.pki.encoding.asn1.Integer)len).getIntegerValue();
		if(ret < 0) {
			throw new PkiException("PathLenConstraint < 0");
		}
		
		return ret;
	}
	
	public BigInteger getPathLenConstraintValue() throws PkiException{
		ASN1Object len = seq.get("pathLenConstraint");
		if(len == null) {
			return null;
		}
		
		// Returns the full INTEGER without the non-negative check that getPathLenConstraint
		// applies.
		return  ((net.belrerix.pki.encoding.asn1.Integer)len).getValue();
	}

	@Override
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}	
	
	public static SequenceType getASN1Type() {
		return type;
	}
}
