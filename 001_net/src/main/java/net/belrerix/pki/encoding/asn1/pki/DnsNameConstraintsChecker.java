/*
 * Applies DNS-name constraints from a set of permitted or excluded subtrees to the DNS names in a
 * subject's GeneralNames. Type number 2 is treated as the DNS form throughout: match picks
 * subtrees whose base has it, and check filters subject names by it before comparing. The public
 * check runs each DNS subject name against every subtree through the private string comparison,
 * whose result already accounts for permitted versus excluded.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class DnsNameConstraintsChecker implements NameConstraintsChecker {
	
	private DnsNameConstraintsChecker(){}
	
	static public DnsNameConstraintsChecker getInstance(){
		
		return new DnsNameConstraintsChecker();
	}
	
	public boolean match(GeneralSubtree gs){
		
		try {
			if (gs.getBase().getType()!=2)
				return false;
		} catch (PkiException e) {
			return false;
		}
		
		return true;
	}
		
	
	public boolean check(boolean permitted,GeneralSubtree[] subtrees,GeneralNames subject,X500Name subjectname) throws PkiException {
	
		
		// A null subject has nothing to check and passes.
		if (subject==null)
			return true;
		
		int count = subject.size();
		
		for (int i=0;i<count;i++){
			
			GeneralName gn = (GeneralName)subject.get(i);
			
			// Only DNS-type subject names are constrained here; other types are skipped.
			if (gn.getType()!=2)
				continue;
			
			String subjectDNSName = gn.getDNSName();
			
			boolean subjectmatched = false;
			
			for (GeneralSubtree gs: subtrees){
				
				GeneralName base = gs.getBase();
				
				// Every subtree must have a DNS base, otherwise the whole check fails with an
				// exception.
				if (base.getType()!=2)
					throw new UnsupportedNameConstraintsException("subtree not dnsname");
				
				String dnsname = base.getDNSName();
				
				if (check(permitted,dnsname,subjectDNSName)){
						subjectmatched = true;
				}else{
					
					// For excluded subtrees, a name that equals or falls under any one subtree is
					// rejected at once.
					if (!permitted)
						return false;
								
				}
					
			}
			
			
			// A subject name passes only if at least one subtree yielded true, so an empty
			// subtrees array fails every DNS name.
			if (!subjectmatched)
				return false;
			
		}
		
		
		return true;
	}	


	private boolean check(boolean permitted,String constraintDNSName,String dnsname) throws PkiException{
	
		
		if (constraintDNSName.equalsIgnoreCase(dnsname)){
			
			if (permitted){
				return true;
			}else{
				return false;
			}
		}else{
			
			// a subdomain of the constraint ends with "." + constraint
			String constraint = "." + constraintDNSName;
			
			String lowerDNSName = dnsname.toLowerCase();

			int index = lowerDNSName.lastIndexOf(constraint.toLowerCase());
						
			// A name like .example.com yields index 0, which is reported as malformed rather than
			// as a match.
			if (index == 0){
				throw new PkiException("bad dns name,begin with .");
			}else if (index != -1 && lowerDNSName.endsWith(constraint.toLowerCase())){
				
				if (permitted){
					return true;
				}else{
					return false;
				}
			}else{
				if (permitted){
					return false;
				}else{
					return true;
				}
			}
			
		}

	}	
}
