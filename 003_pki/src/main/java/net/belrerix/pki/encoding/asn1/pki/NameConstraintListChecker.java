/*
 * Combines several name-constraint checkers into one and keeps them in the order they were added.
 * match accepts a subtree if any member accepts it. check runs every member that matches the first
 * subtree and fails as soon as one of them reports failure.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

/**
 * GeneralName 列表的检测,这是一个组合的检测
 *
 */
public class NameConstraintListChecker implements NameConstraintsChecker {
	private ArrayList<NameConstraintsChecker> list = new ArrayList<NameConstraintsChecker>();
	
	/**
	 * 增加一个具体的检测，如:对rfc822Name的检测 Rfc822NameConstraintsChecker
	 */
	public void add(NameConstraintsChecker checker) {
		list.add(checker);
	}
	
	/**
	 * 生成一个基础的 GeneralName 列表 检测器
	 */
	public static NameConstraintListChecker BaseChecker() {
		NameConstraintListChecker checker = new NameConstraintListChecker();
		checker.add(DirectoryNameConstraintsChecker.getInstance());
		checker.add(IPAddressConstraintsChecker.getInstance());
		checker.add(UniformResourceIdentifierConstraintsChecker.getInstance());
		checker.add(DnsNameConstraintsChecker.getInstance());
		checker.add(Rfc822NameConstraintsChecker.getInstance());
		
		return checker;
	}

	@Override
	public boolean match(final GeneralSubtree subtree) {
		for(NameConstraintsChecker checker : list){
			if(checker.match(subtree))
				return true;
		}
		
		return false;
	}

	@Override
	public boolean check(boolean isPermitted, GeneralSubtree[] subtrees,
			final GeneralNames subAltName,X500Name subject) throws PkiException {
		for(NameConstraintsChecker checker : list){
			// Only subtrees[0] chooses the checkers, so the array must be non-empty and is treated
			// as one name form; if no member matches it, the check passes.
			if(checker.match(subtrees[0]))
				if(! checker.check(isPermitted, subtrees, subAltName,subject))
					return false;
		}
		
		return true;
	}
}
