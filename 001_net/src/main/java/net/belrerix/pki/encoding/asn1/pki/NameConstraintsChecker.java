package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

/**
 * Call check only after match returned true for the constraint, as NameConstraintListChecker does
 * with base[0].
 */
public interface NameConstraintsChecker {
	/**
	 * 给定一个名字约束，判断本对象是否适用进行该项约束的校验
	 * @param base
	 * @return
	 */
	boolean match(GeneralSubtree base);
	
	/**
	 * 当名字约束通过该校验器的match方法判定后，可以使用本方法进行名字检查
	 * @param permitted
	 * @param base
	 * @param names
	 * @param directoryName
	 * @return true为校验通过，false为校验不通过
	 * @throws PkiException
	 */
	boolean check(boolean permitted,GeneralSubtree[] base,GeneralNames names,X500Name directoryName) throws PkiException;
}
