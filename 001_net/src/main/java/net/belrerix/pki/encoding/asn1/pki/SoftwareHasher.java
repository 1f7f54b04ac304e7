package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.SM3;

/**
 * 实现Hashable接口，封装了JCEHasher和SM3
 * 
 */
public class SoftwareHasher implements Hashable {

	 private JCEHasher hashObj = null;
	 
	 /**
	  * 直接用一整段数据做杂凑,其中SM3由sm3包提供实现,其他的由JCE提供实现
	  * @param hashAlgo 杂凑算法
	  * @param data 数据
	  * @param offset 数据起始位置
	  * @param length 数据长度
	  * @return 做完杂凑运算的数据
	  * @throws PkiException 错误,支持的算法为SM3和JAVA虚拟环境所支持的算法
	  */
	 @Override
	 public byte[] hash(AlgorithmIdentifier hashAlgo, byte[] data, int offset, int length) throws PkiException
	 {
		// The SM3 OID is handled by the local SM3 class and everything else goes to the JCE. Only
		// this one-shot method has that split; init/update/digest always use the JCE.
		if (hashAlgo.getOid().equals("1.2.156.10197.1.401"))
			return SM3.hash(data,offset,length);
		return new JCEHasher().hash(hashAlgo, data, offset, length);

	 }
	 
	 /**
	  * 使用指定的杂凑算法开始杂凑运算,由JCE提供实现
	  * @param hashAlgo 杂凑算法
	  * @throws PkiException 错误
	  */
	 @Override
	 public void init(AlgorithmIdentifier hashAlgo) throws PkiException{
		 JCEHasher newHasher = new JCEHasher();
		 newHasher.init(hashAlgo);
		 // Assigned only after init succeeds, so a failed init leaves the previous hasher state
		 // unchanged.
		 hashObj = newHasher;
	 }
	 
		/**
		 * 继续使用指定的的杂凑算法对已经开始杂凑的数据继续运算
	  * @param data 数据
	  * @param offset 数据起始位置
	  * @param length 数据长度
	  * @throws PkiException 错误
	  */
	 @Override
	 public void update(byte[] data, int offset, int length) throws PkiException{
		 if (hashObj == null)throw new PkiException("call init first");
		 hashObj.update(data, offset, length);
	 }
		/**
		 * 
		 * 结束杂凑运算
		 * @return 杂凑结果
		 * @throws PkiException 错误
		 */
	 @Override
	 public byte[] digest() throws PkiException{
		 if (hashObj == null)throw new PkiException("call init first");
		 byte[] data = hashObj.digest();
		 // Reset after digest, so every new computation must call init again.
		 hashObj = null;
		 return data;
	 }
}
