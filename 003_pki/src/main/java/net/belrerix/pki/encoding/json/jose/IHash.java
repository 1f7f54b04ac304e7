/*
 * Declares a pluggable digest over bs from pos for len bytes; the string constants name algorithms
 * a caller can pass as algo.
 */
package net.belrerix.pki.encoding.json.jose;

import net.belrerix.pki.PkiException;

public interface IHash {
	public final static String SHA1="SHA1";
	public final static String SHA256="SHA256";
	public final static String SHA384="SHA384";
	public final static String SHA512="SHA512";
	public final static String SM3="SM3";
	
	public byte[] hash(String algo,byte[] bs,int pos,int len) throws PkiException;
}
