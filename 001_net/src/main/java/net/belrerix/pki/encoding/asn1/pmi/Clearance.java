/*
 * Represents a clearance made of a policy OID, a class-list bit string and an optional set of
 * security categories. It keeps them both as Java fields and as the Sequence returned by
 * getASN1Object. The field constructor builds the Sequence from its arguments, the Sequence
 * constructor checks the type and extracts the fields, and decode parses bytes before using the
 * Sequence constructor. The getters return the stored objects themselves, not copies.
 */
package net.belrerix.pki.encoding.asn1.pmi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.BitString;
import net.belrerix.pki.encoding.asn1.ObjectIdentifier;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceType;
import net.belrerix.pki.encoding.asn1.SetOf;
import net.belrerix.pki.encoding.asn1.SetOfType;

public final class Clearance
{
    /**
     * Both types are resolved once when the class loads; securityCategoriesType types the SET OF
     * built in the first constructor.
     */
    private final static SequenceType type;
    private final static SetOfType securityCategoriesType;
    
    static
    {
        type = (SequenceType)ASN1TypeManager.getInstance().get("Clearance");
        securityCategoriesType = (SetOfType)ASN1TypeManager.getInstance().get("Clearance.securityCategories");
    }
    
    private ObjectIdentifier policyId;							//必填项
    private BitString classList;               					//缺省为UNCLASSIFIED
    private ArrayList<SecurityCategory> securityCategories;		//可选项
    /**
     * Encoded form kept in step with the fields; getASN1Object returns it directly.
     */
    private Sequence value;

	public Clearance(String policyId, BitString classList, List<SecurityCategory> securityCategories)
	throws PkiException
	{
		if(policyId == null) {
			throw new PkiException("policyId is NULL");
		}
		
		if(classList == null) {
			// A missing class list becomes a six-bit string whose only set bit is index 1.
			classList = new BitString(new boolean[]{false, true, false, false, false, false});
		}
		
		this.policyId = new ObjectIdentifier(policyId);
		this.classList = classList;

		value = new Sequence(type);
	        
		value.add(this.policyId);
		value.add(this.classList);

		// A null list leaves the field null and omits the SET. An empty list still adds an empty
		// SET to the Sequence.
		if(securityCategories != null)
		{
			this.securityCategories = new ArrayList<SecurityCategory>();
	        	        
			SetOf setOf = new SetOf(securityCategoriesType);
			
			Iterator<SecurityCategory> it = securityCategories.iterator();
			while(it.hasNext())
			{
				SecurityCategory securityCategory = it.next();
				// Elements are copied into a new list, so later changes to the caller's list do
				// not reach this object.
				this.securityCategories.add(securityCategory);
				setOf.add(securityCategory.getASN1Object());
			}
			
			value.add(setOf);
		}
	}

	public Clearance(Sequence obj)
	throws PkiException
	{
		if(!type.match(obj)) {
			throw new PkiException("not Clearance");
		}
		
		//抽取主要字段的值
		this.value = obj;
		this.policyId = (ObjectIdentifier)(obj.get("policyId"));
		this.classList = (BitString)(obj.get("classList"));
		
		// An absent optional field gives null here, and securityCategories then stays null.
		SetOf setOf = (SetOf)(obj.get("securityCategories"));
		if(setOf != null)
		{
			this.securityCategories = new ArrayList<SecurityCategory>();
	        	    
			for(int i = 0; i < setOf.size(); i++) {
				ASN1Object securityCategoriesObj = setOf.get(i);
				SecurityCategory securityCategory = new SecurityCategory((Sequence)securityCategoriesObj);
	        		this.securityCategories.add(securityCategory);
			}
		}
	}

	public static Clearance decode(byte[] data)
	throws PkiException
	{
		ASN1Object obj = ASN1Object.decode(data, type);
		if(!type.match(obj)) {
			throw new PkiException("not Clearance");
		}
		
		return new Clearance((Sequence)obj);
	}

    /**
     * 返回该 Clearance 的ASN格式对象
     *
     * @return ASN1Object Clearance 的ASN格式对象
     */
	public ASN1Object getASN1Object() {
		return this.value;
	}
	
    /**
     * 返回 Clearance 的ASN格式类型
     *
     * @return SequenceType Clearance 的ASN格式类型
     */
	public static SequenceType getASN1Type() {
		return type;
	}

	public String getPolicyId() {
		return this.policyId.getString();
	}

	public BitString getClassList() {
		return this.classList;
	}

	public ArrayList<SecurityCategory> getSecurityCategories()
	throws PkiException {
		// Returns the internal list, or null when the clearance has no security categories.
		return this.securityCategories;
	}
}
