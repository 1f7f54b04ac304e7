/*
 * Applies directoryName constraints to the certificate subject alone, ignoring subject alternative
 * names, and compares by the organizationName and serialNumber attributes instead of the RDN
 * sequence. Each subtree base must be a directoryName. For permitted subtrees any match makes the
 * subject acceptable, while for excluded subtrees the first match returns false. The constraint
 * and the subject must each carry both attributes exactly once, or a PkiException is thrown.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class GMSAEUMDirectoryNameConstraintsChecker implements NameConstraintsChecker{

	private GMSAEUMDirectoryNameConstraintsChecker(){}
	public static GMSAEUMDirectoryNameConstraintsChecker getInstance(){
		return new GMSAEUMDirectoryNameConstraintsChecker();
	}

	@Override
	public boolean match(GeneralSubtree subtree) {
		
		try{
			GeneralName base=subtree.getBase();
			//4: directoryName
			if(base.getType()!=4){
				return false;
			}
			return true;
		}catch(PkiException e){
			return false;
		}
	}

	@Override
	public boolean check(boolean isPermitted,GeneralSubtree[] subtrees,GeneralNames subAtlName, X500Name subject) throws PkiException {

		boolean checkSuccess=false;
		
		for(GeneralSubtree subtree : subtrees){
			
			GeneralName base=subtree.getBase();
			if(base.getType()!=4){
				throw new UnsupportedNameConstraintsException("subtree not directoryName");
			}
			
			if(check(isPermitted,base.getDirectoryName(),subject)){
				checkSuccess=true;
			}else if(!isPermitted){
				return false;
			}
			
		}
		
		if(!checkSuccess){
			return false;
		}
		
		
		return true;
	}
	
	private  boolean check(boolean isPermitted,X500Name dirNameConstraint,X500Name subject) throws PkiException{
		
		if(match(dirNameConstraint,subject)){
			if(isPermitted){
				return true;
			}else{
				return false;
			}
		}
		
		if(isPermitted){
			return false;
		}else{
			return true;
		}
		
	}
	
	/**
	 * The organization values must be equal and the subject serialNumber must start with the
	 * constraint's. For example, a constraint with O=A and serialNumber 1234 covers a subject with
	 * O=A and serialNumber 123456, but not one with 12 or 9123.
	 */
	private  boolean match(X500Name dirNameConstraint,X500Name subject) throws PkiException{
		
		//1.检查企业机构（Organizationname 属性）是否相同 
		//2.检查序列号（SerialNumber属性）是否包含在限制值中
		
		String o1=getO(dirNameConstraint,"name constaint no o","name constaint too much o");
		String sn1=getSerialNumber(dirNameConstraint,"name constaint no serail number","name constaint too much serail number");
		
		String o2=getO(subject,"subject no o","subject too much o");
		String sn2=getSerialNumber(subject,"subject no serail number","subject too much serail number");
		
		if(!o1.equals(o2)){
			return false;
		}
		
		if(!sn2.startsWith(sn1)){
			return false;
		}
		
		return true;
		
	}
	
	private String getO(X500Name name,String noAttrErrMsg,String toomuchAttrErrMsg) throws PkiException{
		//organizationName
		return getAttributeValue(name,"2.5.4.10",noAttrErrMsg,toomuchAttrErrMsg);
	}
	
	private String getSerialNumber(X500Name name,String noAttrErrMsg,String toomuchAttrErrMsg) throws PkiException{
		//serialNumber
		return getAttributeValue(name,"2.5.4.5",noAttrErrMsg,toomuchAttrErrMsg);
	}
	
	/**
	 * Scans every attribute of every RDN for the OID and counts hits across the whole name, so a
	 * repeat in a different RDN also counts. Exactly one hit returns its string value; zero or
	 * several throw with the caller's message.
	 */
	private String getAttributeValue(X500Name name,String attrOid,String noAttrErrMsg,String toomuchAttrErrMsg) throws PkiException{
		
		int sumCount=0;
		int count=name.size();
		String value=null;
		
		for(int i=0;i<count;i++){
			RelativeDistinguishedName rdn=name.get(i);
			int attrCount=rdn.size();
			for(int j=0;j<attrCount;j++){
				AttributeTypeAndValue attr=rdn.get(j);
				if(attr.getType().equals(attrOid)){
					
					sumCount++;
					value=attr.getStringValue();
					
				}
			}
		}

		if(sumCount==0){
			throw new PkiException(noAttrErrMsg);
		}
		if(sumCount>1){
			throw new PkiException(toomuchAttrErrMsg);
		}
		
		return value;
		
	}
	
	
}
