/*
 * Applies name constraints to directory names. match tells whether a subtree's base is a directory
 * name. check tests a certificate's directory names, and its subject, against an array of such
 * subtrees. When shouldMatch is true, each name must fall inside at least one subtree; when it is
 * false, a name falling inside any subtree fails the check. An empty subtree array makes check
 * return false.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.math.BigInteger;
import java.util.Arrays;

import net.belrerix.pki.PkiException;

// GeneralName type 4 is directoryName
public class DirectoryNameConstraintsChecker implements NameConstraintsChecker
{
    private DirectoryNameConstraintsChecker() {
    }

    /**
     * Returns a new instance on every call; the class keeps no state.
     */
    public static DirectoryNameConstraintsChecker getInstance() {
	return new DirectoryNameConstraintsChecker();
    }

    @Override
    public boolean match(GeneralSubtree subtree) {
	try {
	    // Type 4 is the directoryName choice of GeneralName. A PkiException while reading the base
	    // is reported as no match.
	    if (subtree.getBase().getType() != 4) {
		return false;
	    }
	    return true;
	} catch (PkiException ex) {
	    return false;
	}
    }

    /**
     * Names in gns that are not directory names are skipped. A subtree whose base is not a
     * directory name makes the whole check throw UnsupportedNameConstraintsException.
     */
    @Override
    public boolean check(
	boolean shouldMatch,
	GeneralSubtree subtrees[],
	GeneralNames gns,
	X500Name subject) throws PkiException {
	if (gns != null) {
	    int count = gns.size();
	    for (int i = 0; i < count; i++) {
		GeneralName gn = gns.get(i);
		if (gn.getType() == 4) {
		    X500Name name = gn.getDirectoryName();
		    boolean found = false;
		    for (GeneralSubtree subtree : subtrees) {
			if (subtree.getBase().getType() != 4) {
			    throw new UnsupportedNameConstraintsException("subtree not directoryName");
			}
			if (check(shouldMatch, subtree, name)) {
			    found = true;
			} else if (!shouldMatch) {
			    return false;
			}
		    }
		    if (!found) {
			return false;
		    }
		}
	    }
	}
	boolean found = false;
	for (GeneralSubtree subtree : subtrees) {
	    if (subtree.getBase().getType() != 4) {
		throw new UnsupportedNameConstraintsException("subtree not directoryName");
	    }
	    // An empty subject, with no RDNs, counts as found for every subtree in either sense.
	    if (subject.size() == 0) {
		found = true;
		continue;
	    }
	    if (check(shouldMatch, subtree, subject)) {
		found = true;
	    } else if (!shouldMatch) {
		return false;
	    }
	}
	if (!found) {
	    return false;
	}
	return true;
    }
    
    /**
     * True when name lies under the subtree base. The base's RDNs must equal the name's leading
     * RDNs, compared by their encoded bytes, and the extra depth must lie within the minimum and
     * maximum. Example: a base of 2 RDNs with minimum 1 and maximum 1 accepts only names of 3
     * RDNs. A 2-RDN name fails the minimum (2+1>2), and a 4-RDN name fails the maximum (2+1<4).
     */
    private boolean match(GeneralSubtree subtree, X500Name name) throws PkiException {
	X500Name baseName = subtree.getBase().getDirectoryName();
	int baseNameCount = baseName.size();
	int nameCount = name.size();
	if (baseNameCount > nameCount) {
	    return false;
	}
	int min = subtree.getMinimum();
	if(min < 0){
	    throw new UnsupportedNameConstraintsException("directoryName Constraints,min<0");
	}
	if (baseNameCount + min > nameCount) {
	    return false;
	}
	BigInteger max = subtree.getMaximumValue();
	if(max!=null){
	    if(max.signum()<0){
		throw new UnsupportedNameConstraintsException("directoryName Constraints,max<0");
	    }
	    // BigInteger keeps the sum from overflowing when the maximum is large.
	    if(BigInteger.valueOf(baseNameCount).add(max)
		    	.compareTo(BigInteger.valueOf(nameCount))<0){
		return false;
	    }
	}
	for (int i = 0; i < baseNameCount; i++) {
	    if (!Arrays.equals(baseName.get(i).getASN1Object().encode(), 
		    name.get(i).getASN1Object().encode())) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Folds the sense into the result: returns match when shouldMatch is true, and its negation
     * otherwise.
     */
    private boolean check(
	boolean shouldMatch,
	GeneralSubtree subtree,
	X500Name name) throws PkiException {
	if (match(subtree,name)) {
	    if (shouldMatch) {
		return true;
	    }
	    return false;
	} else {
	    if (shouldMatch) {
		return false;
	    }
	    return true;
	}
    }

}
