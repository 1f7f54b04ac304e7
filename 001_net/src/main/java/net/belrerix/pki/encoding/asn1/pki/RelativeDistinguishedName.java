package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.Map;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

/**
 * 用于辨别名中的一层，对应ASN.1类型RelativeDistinguishedName
 * <pre>
 * RelativeDistinguishedName ::= SET SIZE (1..MAX) OF AttributeTypeAndValue
 * </pre>
 * 
 */
public final class RelativeDistinguishedName
{
	private ArrayList<AttributeTypeAndValue> list = new ArrayList<AttributeTypeAndValue>();
	private static final SetOfType type = (SetOfType)ASN1TypeManager.getInstance().get("RelativeDistinguishedName");
	private SetOf rdn;
	
	/**
	 * 构造
	 * @param rdn ASN.1通用表达形式
	 * @throws PkiException 错误
	 */
	@SuppressWarnings("unchecked")
	public RelativeDistinguishedName(SetOf rdn) throws PkiException
	{
		if (!type.match(rdn))
			throw new PkiException("not RelativeDistinguishedName");
		
		// Each element is wrapped so that size() and get() see the decoded attributes, and the
		// original SET OF is kept for re-encoding.
		int m = rdn.size();
		for (int i=0;i<m;i++)
		{
			ASN1Object obj = rdn.get(i);
			add(new AttributeTypeAndValue((Sequence)obj));
		}
		this.rdn = rdn;
	}
	
	/**
	 * 用一个AttributeTypeAndValue来构造
	 * @param obj AttributeTypeAndValue
	 */
	public RelativeDistinguishedName(AttributeTypeAndValue obj)
	{
		// rdn stays null here, so getASN1Object builds a fresh SET OF from the list on each call.
		list.add(obj);
	}
	
	/**
     * 从字节数组(二进制编码)创建对象
     * @param data 数据
     * @return 创建的对象
     * @throws PkiException 解码错误
     */
	@SuppressWarnings("unchecked")
	public static RelativeDistinguishedName decode(byte[] data)throws PkiException
	{
		SetOf rdn =  (SetOf)ASN1Object.decode(data,type);
		return new RelativeDistinguishedName(rdn);
	}
	
	/**
	 * 添加一个AttributeTypeAndValue
	 * @param attr AttributeTypeAndValue
	 */
	public void add(AttributeTypeAndValue attr)
	{
		// Dropping the kept encoding makes getASN1Object rebuild it with the added attribute; the
		// SetOf constructor sets rdn only after its own adds.
		list.add(attr);
		rdn = null;
	}
	
	/**
	 * 返回包含AttributeTypeAndValue的个数
	 * @return 包含AttributeTypeAndValue的个数
	 */
	public int size()
	{
		return list.size();
	}
	
	/**
	 * 返回index处的AttributeTypeAndValue
	 * @param index 范围0..size()-1
	 * @return index处的AttributeTypeAndValue
	 */
	public AttributeTypeAndValue get(int index)
	{
		return list.get(index);
	}
	
	/**
	 * 用于实现ASN1Make接口
	 * @return RelativeDistinguishedName的SET OF表达形式
	 * @throws PkiException 创建错误
	 */
	@SuppressWarnings("unchecked")
	public SetOf getASN1Object()  throws PkiException
	{
		// A decoded RDN returns its original encoding unchanged until an attribute is added.
		if (rdn!=null)
			return rdn;
		SetOf rdn = new SetOf(type);
		int m= size();
		for (int i=0;i<m;i++)
			rdn.add(get(i).getASN1Object());
		return rdn;
	}
	
	/**
	 * 返回RelativeDistinguishedName类型
	 * @return RelativeDistinguishedName类型
	 */
	public static SetOfType getASN1Type()
	{
		return type;
	}
	
	/**
	 * 返回对RelativeDistinguishedName字符串编码(已经实现了对常用OID的转换,其他的OID将直接换成字符串表示的OID)
	 * @param oidMap OID与名称的映射,可以为null
	 * @return RelativeDistinguishedName字符串编码
	 * @throws PkiException 错误
	 */
	public String getLdapName(java.util.Map<String, String> oidMap)throws PkiException
	{
		StringBuilder builder = new StringBuilder();
		getLdapName(builder,oidMap);
		return builder.toString();
	}
	/**
	 * 返回对RelativeDistinguishedName字符串编码(已经实现了对常用OID的转换,其他的OID将直接换成字符串表示的OID)
	 * @return RelativeDistinguishedName字符串编码
	 * @throws PkiException 错误
	 */
	public String getLdapName()throws PkiException
	{
		return getLdapName(null);			
	}
	
	/**
	 * 对RelativeDistinguishedName字符串编码(已经实现了对常用OID的转换,其他的OID将直接换成字符串表示的OID)
	 * @param builder 字符串编码
	 * @param oidMap OID与名称的映射,可以为null
	 * @throws PkiException 错误
	 */
	void getLdapName(StringBuilder builder,Map<String, String> oidMap)throws PkiException
	{
		// Attributes are joined with "+", so 3 attributes give "a+b+c". An empty list still calls
		// get(0), which throws an IndexOutOfBoundsException.
		int m= size();
		int i=0;
		for (i=0;i<m-1;i++){
			get(i).getLdapName(builder,oidMap);
			builder.append("+");
		}
		get(i).getLdapName(builder,oidMap);
	}

}
