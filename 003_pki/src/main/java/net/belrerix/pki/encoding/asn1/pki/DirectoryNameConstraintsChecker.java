package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

public class DirectoryNameConstraintsChecker implements NameConstraintsChecker{

	private DirectoryNameConstraintsChecker(){}
	public static DirectoryNameConstraintsChecker getInstance(){
		return new DirectoryNameConstraintsChecker();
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
		
		//1.检查可选名称
		if(subAtlName!=null){
			
			int count=subAtlName.size();
			for(int i=0;i<count;i++){
				GeneralName gn=subAtlName.get(i);
				int type=gn.getType();
				if(type==4){
					
					boolean checkSuccess=false;
					X500Name name=gn.getDirectoryName();
					
					for(GeneralSubtree subtree : subtrees){
						

						GeneralName base=subtree.getBase();
						if(base.getType()!=4){
							throw new UnsupportedNameConstraintsException("subtree not directoryName");
						}
						
						if(check(isPermitted,subtree,name)){
							checkSuccess=true;
						}else if(!isPermitted){
							return false;
						}
						
					}
					
					if(!checkSuccess){
						return false;
					}
					
				}
			}
			
		}
		

		//2.检查主题
		{
			
			boolean checkSuccess=false;
			for(GeneralSubtree subtree : subtrees){
				
				GeneralName base=subtree.getBase();
				if(base.getType()!=4){
					throw new UnsupportedNameConstraintsException("subtree not directoryName");
				}
				
				// An empty subject DN is accepted against every subtree, so only a non-empty
				// subject can fail here.
				if(subject.size()==0){
					checkSuccess=true;
					continue;
				}
				if(check(isPermitted,subtree,subject)){
					checkSuccess=true;
				}else if(!isPermitted){
					return false;
				}
				
			}
			
			if(!checkSuccess){
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Name constraint matching by RDN prefix with depth limits; e.g. a constraint of 2 RDNs with
	 * min 1 needs a name of at least 3 RDNs, and max 1 allows no more than 3.
	 */
	private boolean match(GeneralSubtree subtree,X500Name name) throws PkiException{
		
		X500Name dirNameConstraints=subtree.getBase().getDirectoryName();
		
		/*
		 * If the name constraints field of a subtree specifies that minimum is zero
		 *  and maximum is absent, then any name that is within that subtree is 
		 *  acceptable"
		 * 
		 * If more than one directory name attribute with an arc is present within
		 * the relative distinguished name in either the constraint or the subject 
		 * name, then all such attributes are compared in the name subtree matching.
		 * 
		 * GeneralName ::= CHOICE {
		    	otherName                       [0]     OtherName,
		    	rfc822Name                      [1]     IA5String,
		    	dNSName                         [2]     IA5String,
		    	x400Address                     [3]     ORAddress,
		    	directoryName                   [4]     Name,
		    	ediPartyName                    [5]     EDIPartyName,
		    	uniformResourceIdentifier       [6]     IA5String,
		    	iPAddress                       [7]     OCTET STRING,
		    	registeredID                    [8]     OBJECT IDENTIFIER }
		 * 
		 * For purposes of comparison, each directory name attribute in the 
		 * constraint is compared only to the corresponding directory name 
		 * attribute in any name subtree. In other words, all attributes in the 
		 * directory name constraint are included in an AND comparison. When a 
		 * constraint includes two or more instances of a particular attribute, 
		 * then one of those instances must match the corresponding attribute 
		 * within any subtree. When a directory name constraint includes two 
		 * different attributes, then both of those attributes must match the 
		 * corresponding attributes within any subtree.
		 * 
		 * Implementations compare two directory names by comparing the individual
		 * attributes that make up the two names. Specifically, the Name type is 
		 * an ordered SEQUENCE OF RelativeDistinguishedName types. A single 
		 * RelativeDistinguishedName field within the SEQUENCE OF may contain 
		 * multiple attribute type/value pairs if and only if all attributes within
		 * the RelativeDistinguishedName are non-conflicting, as defined in [3].
		 */
		
		int dirNameConstraintsCount=dirNameConstraints.size();
		int nameCount=name.size();
		//procedure 1 and 2
		if(dirNameConstraintsCount>nameCount){
			return false;
		}
		
		//procedure 3
		int min=subtree.getMinimum();
		if(min<0){
			throw new UnsupportedNameConstraintsException("directoryName Constraints,min<0");
		}
		if(dirNameConstraintsCount+min>nameCount){
			return false;
		}
		
		//procedure 4
		BigInteger max=subtree.getMaximumValue();
		if(max!=null){
			
			if(max.signum()<0){
				throw new UnsupportedNameConstraintsException("directoryName Constraints,max<0");
			}
			
			BigInteger t1=BigInteger.valueOf(dirNameConstraintsCount);
			BigInteger t2=BigInteger.valueOf(nameCount);
			// Sums in BigInteger because max may go beyond int range.
			BigInteger t=t1.add(max);
			if(t.compareTo(t2)<0){
				return false;
			}
			
		}
		
		//procedure 5
		for(int i=0;i<dirNameConstraintsCount;i++){
			
			// RDNs are compared by their DER encoding, so differing string types or value order
			// never match, even when the text is the same.
			byte[] encode1=dirNameConstraints.get(i).getASN1Object().encode();
			byte[] encode2=name.get(i).getASN1Object().encode();
			
			if(!Arrays.equals(encode1,encode2)){
				return false;
			}
			
		}
		
		return true;
		
	}
	
	/**
	 * Turns a subtree match into pass/fail: a match passes under permitted and fails under
	 * excluded.
	 */
	private  boolean check(boolean isPermitted,GeneralSubtree subtree,X500Name name) throws PkiException{
		
		if(match(subtree,name)){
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
	
	
}
