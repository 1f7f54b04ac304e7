/*
 * Holds a NameConstraints extension value as a Sequence of two optional tagged GeneralSubtrees
 * fields. It is either decoded from bytes against the registered NameConstraints type or built
 * from two optional subtree lists. The getters find fields by name and unwrap the tag, returning
 * null for an absent field, and getASN1Object returns that same Sequence.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.TaggedType;
import net.belrerix.pki.encoding.asn1.TaggedValue;

/**
 * NameConstraints扩展，继承了ExtensionObject类，可以通过解码获得
 */
public final class NameConstraintsExtension extends ExtensionObject{

	private static final SequenceType type;
	private static final TaggedType permittedSubtreesType;
	private static final TaggedType excludedSubtreesType;
	
	static {
		// The types are looked up once when the class loads, so these names must be registered
		// with ASN1TypeManager before the class is first used.
		ASN1TypeManager manager = ASN1TypeManager.getInstance();
		type = (SequenceType)manager.get("NameConstraints");
		permittedSubtreesType = (TaggedType)manager.get("NameConstraints.permittedSubtrees");
		excludedSubtreesType = (TaggedType)manager.get("NameConstraints.excludedSubtrees");
	}
	
	private NameConstraintsExtension(byte[] extValue) throws PkiException{
		// Decoding against the type checks the bytes' structure; the constructor is private, so
		// outside code goes through decode.
		seq = (Sequence)ASN1Object.decode(extValue,type);
	}
	
	/**
	 * 解码
	 * @param extValue 扩展项值中的二进制数据
	 * @return NameConstraintsExtension对象
	 * @throws PkiException 异常
	 */
	public static NameConstraintsExtension decode(byte[] extValue) throws PkiException{
		return new NameConstraintsExtension(extValue);
	}
	
	private Sequence seq;
	/**
	 * 构造函数，创建自定义NameConstraintsExtension对象
	 * 
	 * @param permittedSubtrees 允许的子树，为null时不包含此项
	 * @param excludedSubtrees  排除的子树，为null时不包含此项
	 * @throws PkiException PkiException
	 */
	public NameConstraintsExtension(GeneralSubtrees permittedSubtrees,GeneralSubtrees excludedSubtrees) throws PkiException{
		// Permitted is added before excluded to keep the schema's field order; if both are null
		// the sequence is empty.
		seq = new Sequence(type);
		if(permittedSubtrees != null){
			seq.add(new TaggedValue(permittedSubtreesType,permittedSubtrees.getASN1Object()));
		}
		if(excludedSubtrees != null){
			seq.add(new TaggedValue(excludedSubtreesType,excludedSubtrees.getASN1Object()));
		}
	}
	
	/**
	 * 获取permittedSubtrees项
	 * @return permittedSubtrees项，如果不存在返回null
	 * @throws PkiException 异常
	 */
	public net.belrerix.pki.encoding.asn1.pki.GeneralSubtrees getPermittedSubtrees() throws PkiException{
		// The field is found by name, so an absent optional field gives null and not a misplaced
		// element.
		ASN1Object obj = seq.get("permittedSubtrees");
		if(obj == null)return null;
		TaggedValue taggedValue = (TaggedValue)obj;
		// Each call wraps the tagged value's inner SequenceOf in a new GeneralSubtrees.
		return new net.belrerix.pki.encoding.asn1.pki.GeneralSubtrees((SequenceOf)taggedValue.getInnerValue());
	}
	
	/**
	 * 获取excludedSubtrees项
	 * @return excludedSubtrees项，如果不存在返回null
	 * @throws PkiException 异常
	 */
	public net.belrerix.pki.encoding.asn1.pki.GeneralSubtrees getExcludedSubtrees() throws PkiException{
		ASN1Object obj = seq.get("excludedSubtrees");
		if(obj == null)return null;
		TaggedValue taggedValue = (TaggedValue)obj;
		return new net.belrerix.pki.encoding.asn1.pki.GeneralSubtrees((SequenceOf)taggedValue.getInnerValue());
	}

    @Override
	public ASN1Object getASN1Object() throws PkiException {
		return seq;
	}
	
    /**
     * 返回扩展项值ASN.1类型
     * @return ASN.1类型
     */
    public static SequenceType getASN1Type(){
    	return type;
    }

}
