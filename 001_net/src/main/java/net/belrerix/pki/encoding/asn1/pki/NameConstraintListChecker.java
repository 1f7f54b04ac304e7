/*
 * Combines several name-constraint checkers into one: a subtree matches if any member matches, and
 * a check passes unless a member matching the first subtree rejects the names.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

public class NameConstraintListChecker implements NameConstraintsChecker{

	private ArrayList<NameConstraintsChecker> list = new ArrayList<NameConstraintsChecker>();
	
	public void add(NameConstraintsChecker checker){
		list.add(checker);
	}
	
	
	/**
	 * Registers the directory name, IP address, URI, DNS name and RFC 822 checkers, in that order.
	 */
	public static NameConstraintListChecker BaseChecker(){
		NameConstraintListChecker c = new NameConstraintListChecker();
		c.add(DirectoryNameConstraintsChecker.getInstance());
		c.add(IPAddressConstraintsChecker.getInstance());
		c.add(UniformResourceIdentifierConstraintsChecker.getInstance());
		c.add(DnsNameConstraintsChecker.getInstance());
		c.add(Rfc822NameConstraintsChecker.getInstance());
		return c;
	}


	@Override
	public boolean match(GeneralSubtree base) {
		for(NameConstraintsChecker b: list){
			if(b.match(base)) return true;
		}
		
		return false;
	}


	@Override
	public boolean check(boolean permitted, GeneralSubtree[] base,
			GeneralNames names, X500Name directoryName) throws PkiException {
		for(NameConstraintsChecker b: list){
			// Only base[0] decides which checkers run, so base must be non-empty; if no checker
			// matches it, the result is true.
			if(b.match(base[0])&&!b.check(permitted, base, names, directoryName)) 
				return false;
		}
		return true;
	}
}
