/*
 * Runs a block cipher in counter mode: each keystream block is the cipher's encryption of a
 * counter block, XORed into the data, and stdinc steps the counter after every full block.
 * Decryption is the same XOR, so decrypt calls encrypt and the streaming decrypt path repeats the
 * encrypt path on its own state. One-shot calls start from the stored iv each time and keep no
 * state between calls. The streaming paths keep separate counters, partial-block buffers and byte
 * totals per direction, so encryptInit or decryptInit must run before the matching update and
 * final calls.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * CTR模式
 * 
 *
 */
public class CTR{
	/**
	 * Only the forward encrypt of this cipher is called, in both directions, to make keystream.
	 */
	private ICipher cipherObject;
	/**
	 * Starting counter block; it is copied into iv0, encIv or decIv before counting, so it stays
	 * the start for every message.
	 */
	private byte[] iv;
	/**
	 * Count of low-order bits that form the counter; the constructor keeps it between 1 and
	 * blockSize*8.
	 */
	private int usedBitCount ;
	/**
	 * Byte limit per message, blockSize times 2^usedBitCount, the keystream available before the
	 * counter wraps; for a 16-byte block and usedBitCount 32 it is 16*2^32.
	 */
	private double maxLength;
	/**
	 * Fewer than one block of plaintext carried between encryptUpdate calls; encRemLen bytes of it
	 * are valid.
	 */
	private byte[] encRemData = null;
	private int encRemLen ;
	/**
	 * Running byte total of the streaming encryption, checked against maxLength.
	 */
	private long encLength = 0;
	
	private byte[] decRemData = null;
	private int decRemLen ;
	private long decLength = 0;
	
	/**
	 * Counter of the streaming encryption; stepped after each full block, not after the final
	 * partial one.
	 */
	private byte[] encIv;
	private byte[] decIv;
	
	/**
	 * 构造函数
	 * @param cipherObject 分组加密算法
	 * @param iv  初始值
	 * @param usedBitCount 每次加密后使用的计数值的位数
	 * @throws PkiException
	 */
	public CTR(ICipher cipherObject,byte[] iv,int usedBitCount) throws PkiException{
		this.cipherObject=cipherObject;
		this.iv=iv;
		int blockSize=cipherObject.getBlockSize();
		if(iv.length!=blockSize){
			throw new PkiException("bad iv length");
		}
		if(usedBitCount<=0){
			throw new PkiException("usedBitCount<=0");
		}
		if(usedBitCount>blockSize*8){
			throw new PkiException("usedBitCount too big");
		}
		// Math.pow keeps the limit in a double, so a usedBitCount as large as blockSize*8 cannot
		// overflow an int or long shift.
		this.maxLength=blockSize*Math.pow(2, usedBitCount);
		this.usedBitCount=usedBitCount;
	}
	
	/**
	 * XORs length bytes of mask into data in place; callers pass the keystream block as data, so
	 * the result lands in that buffer.
	 */
	private void xor(byte[] data,int offset,byte[] mask,int maskOffset,int length){
		for(int i=0;i<length;i++){
			data[i+offset]^=mask[i+maskOffset];
		}
	}
	
	
	/**
	 * 分组计数器后，得到下一个计数值
	 * @param data 加密前的计数值，新的计数值存到这里
	 */
	private void stdinc(byte[] data){
		// Only the low usedBitCount bits act as a big-endian counter, with the last byte least
		// significant. Bits above them are left alone.
		int len=data.length;
		// Splits the counter width into whole bytes and leftover bits; usedBitCount 12 gives one
		// whole byte plus 4 bits of the next byte up.
		int byte_len=usedBitCount/8;
		int rest_len=usedBitCount%8;
		int i;
		for(i=0;i<byte_len;i++){
			int t=data[len-i-1]&0xff;
			// A 0xff byte wraps to 0 and carries into the next byte up; any other byte is
			// incremented and the carry stops there.
			if(t==0xff){
				data[len-i-1]=0;
			}else{
				t++;
				data[len-i-1]=(byte)t;
				return;
			}
		}
		// Reached only when every whole counter byte wrapped; with no leftover bits the counter
		// has rolled over to all zeros.
		if(rest_len==0){
			return;
		}
		// For rest_len 4 the mask is 0x0f: if the low four bits are all ones they are cleared,
		// otherwise adding one stays inside them and the upper bits keep their value.
		int mask = (1 << rest_len) - 1;
		if((data[len - i - 1]&mask)==mask) {
			/**低位计数值回绕为0 */
			data[len - i - 1] = (byte) (data[len - i - 1] & ~mask);
		}else{
			int t = data[len - i - 1]&0xff;
			t ++;
			data[len - i - 1] = (byte)t;
		}
	}
	
	/**
	 * 加密
	 * @param inputData 待加密的数据
	 * @param offset 待加密数据在inputData中的起始位置
	 * @param inputLength inputData中待加密数据的长度
	 * @return 返回加密后的数据
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] inputData,int offset,int inputLength) throws PkiException{
		int blockSize=cipherObject.getBlockSize();
		if(inputLength>maxLength){
			throw new PkiException("data too big");
		}
		byte outputData[]=new byte[inputLength];
		int orignBlockCount=inputLength/blockSize;
		int orignTailLen=inputLength%blockSize;
		// Counting runs on a copy so the stored iv is not advanced by this call.
		byte[] iv0=new byte[blockSize];
		System.arraycopy(iv, 0, iv0, 0, blockSize);
		byte out[]=new byte[blockSize];
		for(int i=0;i<orignBlockCount;i++){
			cipherObject.encrypt(iv0, 0, out, 0);
			xor(out, 0, inputData, offset+i*blockSize, blockSize);
			System.arraycopy(out, 0, outputData, i*blockSize, blockSize);
			stdinc(iv0);
		}
		offset+=orignBlockCount*blockSize;
		if(orignTailLen==0){
			return outputData;
		}
		
		// The trailing partial block takes one more keystream block and keeps only its first
		// orignTailLen bytes.
		cipherObject.encrypt(iv0, 0, out, 0);
		xor(out, 0, inputData, offset, orignTailLen);
		System.arraycopy(out, 0, outputData, orignBlockCount*blockSize, orignTailLen);
		return outputData;
	}
	
	/**
	 * 加密
	 * @param inputData 待加密数据
	 * @return 返回加密后的数据
	 * @throws PkiException
	 */	
	public byte[] encrypt(byte[] inputData) throws PkiException{
		return encrypt(inputData,0,inputData.length);
	}
	
	/**
	 * 解密
	 * @param inputData 待解密的数据
	 * @param offset 待解密数据在inputData中的起始位置
	 * @param length inputData中待解密数据的长度
	 * @return 返回解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] inputData,int offset,int length) throws PkiException{
		// XORing the same keystream again undoes encryption, so decryption with the same iv is the
		// encrypt call.
		return encrypt(inputData,offset,length);
	}
	
	/**
	 * 解密
	 * @param inputData 待解密数据
	 * @return 返回解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] inputData) throws PkiException{
		return decrypt(inputData,0,inputData.length);
	}
	
	
	/**
	 * 初始化分块加密
	 */
	public void encryptInit(){
		int blockSize=cipherObject.getBlockSize();
		encRemData=new byte[blockSize];
		encRemLen=0;
		encLength = 0;
		encIv = new byte[blockSize];
		System.arraycopy(iv, 0, encIv, 0, blockSize);
	}
	
	/**
	 * 分块加密
	 * @param inData 待加密的数据
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void encryptUpdate(byte[] inData,OutputStream out) throws IOException,PkiException{
		encryptUpdate(inData,0,inData.length,out);
	}
	
	/**
	 * 分块加密
	 * @param inData 待加密的数据
	 * @param offset 待加密数据在inData中的起始位置
	 * @param inDataLength inData中待加密数据的长度
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void encryptUpdate(byte[] inData,int offset,int inDataLength,OutputStream out) throws IOException,PkiException{
		// The total is checked before anything is buffered or written, so an over-long call leaves
		// the state unchanged.
		long len=encLength+inDataLength;
		if(len>maxLength){
			throw new PkiException("data too big");
		}
		encLength=len;
		int blockSize=cipherObject.getBlockSize();
		// While buffered plus new bytes stay under one block they are only buffered and nothing is
		// written.
		if(inDataLength+encRemLen<blockSize){
			System.arraycopy(inData, offset, encRemData, encRemLen, inDataLength);
			encRemLen+=inDataLength;
			return;
		}
		
		byte[] input=new byte[blockSize];
		byte[] output=new byte[blockSize];		
		// The first block joins the buffered bytes with the head of the new input; with blockSize
		// 16, 10 buffered and 30 new, one block is 10+6, one full block comes from the next 16,
		// and 8 bytes are buffered.
		System.arraycopy(encRemData, 0, input, 0,encRemLen);
		System.arraycopy(inData, offset, input, encRemLen, blockSize-encRemLen);
		cipherObject.encrypt(encIv, 0, output, 0);
		xor(output, 0, input, 0, blockSize);
		stdinc(encIv);
		out.write(output);
				
		offset+=(blockSize-encRemLen);
		inDataLength-=(blockSize-encRemLen);
		
		int blockCount=inDataLength/blockSize;
		for(int i=0;i<blockCount;i++){
			cipherObject.encrypt(encIv, 0, output, 0);
			xor(output, 0, inData, offset+i*blockSize, blockSize);
			stdinc(encIv);
			out.write(output);
		}
		encRemLen=inDataLength%blockSize;
		System.arraycopy(inData, offset+blockCount*blockSize, encRemData, 0, encRemLen);
	}
	
	/**
	 * 结束分块加密，并把剩余的数据写入到out中
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void encryptFinal(OutputStream out) throws IOException,PkiException{
		// Nothing buffered means nothing to flush and the counter is left as is.
		if(encRemLen==0){
			return;
		}
		long len=encLength+encRemLen;
		if(len>maxLength){
			throw new PkiException("data too big");
		}
		encLength=len;
		
		byte[] output=new byte[cipherObject.getBlockSize()];
		// Leftover bytes use the current counter's keystream, truncated to encRemLen.
		cipherObject.encrypt(encIv, 0, output, 0);
		xor(output, 0, encRemData, 0, encRemLen);
		out.write(output, 0, encRemLen);
	}
	
	/**
	 * 初始化分块解密
	 */	
	public void decryptInit(){
		int blockSize=cipherObject.getBlockSize();
		decRemData=new byte[blockSize];
		decRemLen=0;
		decLength = 0;
		decIv = new byte[blockSize];
		System.arraycopy(iv, 0, decIv, 0, blockSize);
	}
	
	/**
	 * 分块解密
	 * @param inData 待解密的数据
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void decryptUpdate(byte[] inData, OutputStream out) throws IOException, PkiException{
		decryptUpdate(inData,0,inData.length,out);
	}
	
	/**
	 * 分块解密
	 * @param inData 待解密的数据
	 * @param offset 待解密数据在inData中的起始位置
	 * @param inDataLength inData中待解密数据的长度
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */	
	public void decryptUpdate(byte[] inData, int offset, int inDataLength, OutputStream out) throws IOException, PkiException{
		// Same steps as encryptUpdate on the decryption state; the keystream still comes from the
		// cipher's encrypt.
		long len=decLength+inDataLength;
		if(len>maxLength){
			throw new PkiException("data too big");
		}
		decLength=len;
		
		int blockSize=cipherObject.getBlockSize();
		if(inDataLength+decRemLen<blockSize){
			System.arraycopy(inData, offset, decRemData, decRemLen, inDataLength);
			decRemLen+=inDataLength;
			return;
		}
		
		byte[] input=new byte[blockSize];
		byte[] output=new byte[blockSize];		
		System.arraycopy(decRemData, 0, input, 0,decRemLen);
		System.arraycopy(inData, offset, input, decRemLen, blockSize-decRemLen);
		cipherObject.encrypt(decIv, 0, output, 0);
		xor(output, 0, input, 0, blockSize);
		stdinc(decIv);
		out.write(output);
				
		offset+=(blockSize-decRemLen);
		inDataLength-=(blockSize-decRemLen);
		
		int blockCount=inDataLength/blockSize;
		for(int i=0;i<blockCount;i++){
			cipherObject.encrypt(decIv, 0, output, 0);
			xor(output, 0, inData, offset+i*blockSize, blockSize);
			stdinc(decIv);
			out.write(output);
		}
		decRemLen=inDataLength%blockSize;
		System.arraycopy(inData, offset+blockCount*blockSize, decRemData, 0, decRemLen);
	}
	
	/**
	 * 结束分块解密，并把剩余的数据写入到out中
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void decryptFinal(OutputStream out) throws IOException,PkiException{
		if(decRemLen==0){
			return;
		}
		long len=decLength+decRemLen;
		if(len>maxLength){
			throw new PkiException("data too big");
		}
		decLength=len;
		
		byte[] output=new byte[cipherObject.getBlockSize()];
		// Leftover ciphertext is undone with the current counter's keystream, cut to decRemLen
		// bytes.
		cipherObject.encrypt(decIv, 0, output, 0);
		xor(output, 0, decRemData, 0, decRemLen);
		out.write(output,0,decRemLen);
	}
}
