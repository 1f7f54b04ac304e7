/*
 * Applies dNSName name constraints to the dNSName entries of a subject alternative name; match
 * selects subtrees whose base is a dNSName. check walks each such entry against all given subtrees
 * and ignores other entry types and the subject. For permitted subtrees an entry passes if any
 * subtree covers it; for excluded subtrees the first covering subtree makes the whole result
 * false.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class DnsNameConstraintsChecker implements NameConstraintsChecker{

	private DnsNameConstraintsChecker(){}
	public static DnsNameConstraintsChecker getInstance(){
		return new DnsNameConstraintsChecker();
	}

	@Override
	public boolean match(GeneralSubtree subtree) {
		
		try{
			GeneralName base=subtree.getBase();
			//2: dNSName
			if(base.getType()!=2){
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
				if(type==2){
					
					String dnsName=gn.getDNSName();
					
					boolean checkSuccess=false;
					
					for(GeneralSubtree subtree : subtrees){
						
						GeneralName base=subtree.getBase();
						if(base.getType()!=2){
							throw new UnsupportedNameConstraintsException("subtree not dnsname");
						}
						String dnsNameConstraint=base.getDNSName();
						
						if(check(isPermitted,dnsNameConstraint,dnsName)){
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

		return true;
	}
	
	
	private boolean check(boolean isPermitted,String dnsNameConstraint,String dnsName) throws PkiException{
		
		/*dnsNameConstraint and dnsName both be treat as case-insensitive */
		
		//1.不语法上的检验
		//2.匹配最后的域字符串一定是不分大小写匹配的
		if(dnsNameConstraint.equalsIgnoreCase(dnsName)){
			if(isPermitted){
				return true;
			}else{
				return false;
			}
		}
		
		String str="."+dnsNameConstraint;
		
		int index=dnsName.toLowerCase().lastIndexOf(str.toLowerCase());
		// Index 0 means the name itself starts with that dot, as in .example.com, and such a name
		// is rejected.
		if(index==0){
			throw new PkiException("bad dns name,begin with .");
		}
		if(index!=-1 && index+str.length()==dnsName.length()){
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
