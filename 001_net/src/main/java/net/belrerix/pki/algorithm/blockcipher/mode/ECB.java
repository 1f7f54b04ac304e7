/*
 * Encrypts and decrypts with a block cipher one block at a time with no chaining, and uses an
 * IPadding object to extend plaintext to whole blocks and to measure the padding to strip after
 * decryption. The one-shot methods work on a single array; the streaming methods carry bytes
 * between updates. On encryption, padding is added only in encryptFinal, from the total kept in
 * encLength. On decryption, the last needRemovePaddingLength bytes are held back in decRemData
 * until decryptFinal strips the padding, so Init, Update and Final must be called in that order
 * for each direction.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * ECB模式
 *
 */
public class ECB{
	private ICipher cipherObject;
	/**
	 * Supplies padding bytes for a plaintext length, how many trailing bytes may hold padding, and
	 * the padding length found in decrypted data.
	 */
	private IPadding paddingObject;
	
	/**
	 * Partial block of plaintext carried between encryptUpdate calls.
	 */
	private byte[] encRemData = null;
	private int encRemLen ;
	/**
	 * Total plaintext given to encryptUpdate, passed to the padding object in encryptFinal.
	 */
	private long encLength = 0;
	
	
	/**
	 * Ciphertext held back: a trailing partial block, or the bytes that may hold padding.
	 */
	private byte[] decRemData = null;
	private int decRemLen ;
	
	/**
	 * 构造函数
	 * @param cipherObject 分组加密算法
	 * @param paddingObject 填充算法
	 */
	public ECB(ICipher cipherObject,IPadding paddingObject){
		this.cipherObject=cipherObject;
		this.paddingObject=paddingObject;
	}
	
	/**
	 * 加密
	 * @param inputData 待加密的数据
	 * @return 加密后的数据
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] inputData) throws PkiException{
		return encrypt(inputData,0,inputData.length);
	}
	
	/**
	 * 加密
	 * @param inputData 待加密的数据
	 * @param offset 待加密数据在inputData中的起始位置
	 * @param length  inputData中待加密数据的长度
	 * @return 加密后的数据
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] inputData,int offset,int length) throws PkiException{
		int blockSize=cipherObject.getBlockSize();
		
		// Padding is chosen from the data length; if the padded total is not whole blocks the call
		// fails before any encryption.
		byte[] needPadding=paddingObject.padding(length);
		int len1=length;
		len1+=needPadding.length;
		if(len1%blockSize!=0){
			throw new PkiException("bad padding");
		}
		byte[] output=new byte[len1];
		// Full blocks are encrypted straight from the input and the tail plus padding is built
		// apart; blockSize 16, length 20 and 12 padding bytes give one direct block and a 16-byte
		// rest.
		int orignBlockCount=length/blockSize;
		int orignRest=length%blockSize;
		
		int pos=0;
		for(int i=0;i<orignBlockCount;i++){
			cipherObject.encrypt(inputData,offset+pos,output, pos);
			pos+=blockSize;
		}
		
		byte[] restData=new byte[orignRest+needPadding.length];
		for(int i=0;i<orignRest;i++){
			restData[i]=inputData[offset+pos+i];
		}
		for(int i=0;i<needPadding.length;i++){
			restData[i+orignRest]=needPadding[i];
		}
	
		// restData is whole blocks, since len1 is and the direct part is.
		int blockCount=restData.length/blockSize;
		for(int i=0;i<blockCount;i++){
			cipherObject.encrypt(restData, i*blockSize, output, pos+i*blockSize);
		}
		return output;
	}
	
	/**
	 * 解密
	 * @param inputData 待解密的数据
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] inputData) throws PkiException{
		return decrypt(inputData,0,inputData.length);
	}
	
	/**
	 * 解密
	 * @param inputData 待解密的数据
	 * @param offset 待解密数据在inputData中的起始位置
	 * @param length  inputData中待解密数据的长度
	 * @return 解密后的数据
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] inputData,int offset,int length) throws PkiException{
		int blockSize=cipherObject.getBlockSize();
		if(length%blockSize!=0){
			throw new PkiException("bad length");
		}
		// len is how many trailing bytes may contain padding; they are decrypted apart so the
		// padding can be measured, and 0 means nothing is stripped.
		int len=paddingObject.needRemovePaddingLength();
		if(len%blockSize!=0){
			throw new PkiException("bad needRemovePaddingLength length");
		}
		byte[] paddingData=new byte[len==0?blockSize:len];
		
		
		// Blocks before the padding region; negative when length is shorter than len.
		int originBlockCount=(length-len)/blockSize;
		if(originBlockCount<0){
			throw new PkiException("length too small");
		}
		
		int pos=0;
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		byte[] b=new byte[blockSize];
		
		for(int i=0;i<originBlockCount;i++){
			cipherObject.decrypt(inputData, offset+pos, b, 0);
			out.write(b, 0, blockSize);
			pos+=blockSize;
		}
		
		if(len==0){
			return out.toByteArray();
		}
		
		int paddingBlockCount=len/blockSize;
		
		for(int i=0;i<paddingBlockCount;i++){
			cipherObject.decrypt(inputData, offset+pos+i*blockSize, paddingData, i*blockSize);
		}
		// Padding length at the end of the decrypted tail; a negative value means the padding did
		// not parse.
		int currentPaddingLen=paddingObject.getPaddingLength(paddingData, 0);
		if(currentPaddingLen<0){
			throw new PkiException("bad padding");
		}
		// Keeps the tail bytes before the padding, so len 16 with padding 5 writes 11 bytes; if
		// padding covers the whole tail nothing is written.
		if(currentPaddingLen<len){
			out.write(paddingData, 0, len-currentPaddingLen);
		}

		return out.toByteArray();
	}
	
	/**
	 * 初始化分块加密
	 */
	public void encryptInit() {
		encRemData=new byte[cipherObject.getBlockSize()];
		encRemLen=0;
		encLength = 0;
	}
	
	/**
	 * 分块加密
	 * @param inData 待加密的数据
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 */
	public void encryptUpdate(byte[] inData,OutputStream out) throws IOException{
		encryptUpdate(inData,0,inData.length,out);
	}
	
	/**
	 * 分块加密
	 * @param inData 待加密的数据
	 * @param offset 待加密数据在inData中的起始位置
	 * @param inDataLength inData中待加密数据的长度
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 */
	public void encryptUpdate(byte[] inData,int offset,int inDataLength,OutputStream out) throws IOException{
		int blockSize=cipherObject.getBlockSize();
		// Counted before buffering so encryptFinal sees the full plaintext length.
		encLength+=inDataLength;
		if(inDataLength+encRemLen<blockSize){
			System.arraycopy(inData, offset, encRemData, encRemLen, inDataLength);
			encRemLen+=inDataLength;
			return;
		}
		
		byte[] input=new byte[blockSize];
		byte[] output=new byte[blockSize];
		// The first output block joins the buffered bytes with the front of the new input; the
		// rest are encrypted straight from inData.
		System.arraycopy(encRemData, 0, input, 0,encRemLen);
		System.arraycopy(inData, offset, input, encRemLen, blockSize-encRemLen);
		cipherObject.encrypt(input, 0, output, 0);
		out.write(output);
		offset+=(blockSize-encRemLen);
		inDataLength-=(blockSize-encRemLen);
		
		int blockCount=inDataLength/blockSize;
		for(int i=0;i<blockCount;i++){
			cipherObject.encrypt(inData, offset+i*blockSize, output, 0);
			out.write(output);
		}
		// Leftover bytes become the new buffer for the next update or encryptFinal.
		encRemLen=inDataLength%blockSize;
		System.arraycopy(inData, offset+blockCount*blockSize, encRemData, 0, encRemLen);
		
	}
	
	/**
	 * 结束分块加密，并把剩余的数据写入到out中
	 * @param out 用于保存加密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void encryptFinal(OutputStream out) throws IOException,PkiException {
		// Padding for the total length fills out the buffered partial block; buffered bytes plus
		// padding must be whole blocks.
		byte[] needPadding=paddingObject.padding(encLength);
		int len1=encRemLen+needPadding.length;
		int blockSize=cipherObject.getBlockSize();
		if(len1%blockSize!=0){
			throw new PkiException("bad padding");
		}
		// No buffered data and no padding leaves nothing to write.
		if(len1==0){
			return;
		}
		byte[] b=new byte[blockSize];
		byte[] output=new byte[blockSize];
		System.arraycopy(encRemData, 0, b, 0, encRemLen);
		// len1 is a non-zero multiple of blockSize here, so needPadding holds at least the
		// blockSize-encRemLen bytes taken; later padding blocks start right after them.
		System.arraycopy(needPadding, 0, b, encRemLen, blockSize-encRemLen);
		cipherObject.encrypt(b, 0, output, 0);
		out.write(output);
		
		int offset=blockSize-encRemLen;
		int inDataLength=needPadding.length-(blockSize-encRemLen);
		if(inDataLength==0){
			return;
		}
		int blockCount=inDataLength/blockSize;
		for(int i=0;i<blockCount;i++){
			cipherObject.encrypt(needPadding, offset+i*blockSize, output, 0);
			out.write(output);
		}
	}


	/**
	 * 初始化分块解密
	 * @throws PkiException
	 */	
	public void decryptInit() throws PkiException{
		// Checked here so a mismatched padding object fails before any data arrives.
		int needRemoveLen=paddingObject.needRemovePaddingLength();
		if(needRemoveLen%cipherObject.getBlockSize()!=0){
			throw new PkiException("bad needRemovePaddingLength length");
		}
		// The last needRemoveLen bytes are always held back so that decryptFinal can strip padding
		// from them; the buffer holds at least one block, for a partial block between updates.
		this.decRemData=new byte[needRemoveLen==0?cipherObject.getBlockSize():needRemoveLen];
		this.decRemLen=0;

	}
	
	/**
	 * 分块解密
	 * @param inData 待解密的数据
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 */
	public void decryptUpdate(byte[] inData,OutputStream out) throws IOException{
		decryptUpdate(inData,0,inData.length,out);
	}
	
	/**
	 * 分块解密
	 * @param inData 待解密的数据
	 * @param offset 待解密数据在inData中的起始位置
	 * @param inDataLength inData中待解密数据的长度
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 */	
	public void decryptUpdate(byte[] inData,int offset,int inDataLength,OutputStream out) throws IOException{
		int blockSize=cipherObject.getBlockSize();
		// Input that still fits in the holding buffer is only appended to it.
		if(inDataLength+decRemLen<this.decRemData.length){
			System.arraycopy(inData, offset, this.decRemData, decRemLen, inDataLength);
			decRemLen+=inDataLength;
			return;
		}
		
		// 保留最后的数据用于去除填充，其余的整块直接解密输出
		int totalLen=decRemLen+inDataLength;
		int newRemDataLen=paddingObject.needRemovePaddingLength();
		int blockCount=0;
		// On a block boundary, exactly the padding-removal length is kept. Otherwise the trailing
		// partial block is kept instead. For example, blockSize 16, buffer 16, decRemLen 10 and
		// inDataLength 30 give total 40, blockCount 2+1-1 = 2, and 8 bytes kept.
		if(totalLen%blockSize==0){
			blockCount=totalLen/blockSize-newRemDataLen/blockSize;
		}else{
			blockCount=totalLen/blockSize+1-decRemData.length/blockSize;
			newRemDataLen=totalLen-blockCount*blockSize;
		}
		
		byte[] output=new byte[blockSize];
		byte[] newRemData=new byte[this.decRemData.length];
		// When the bytes to keep reach into the old buffer, they are the buffer's tail followed by
		// all new input, and the blocks written come only from the start of the old buffer.
		if(newRemDataLen>=inDataLength){
			System.arraycopy(this.decRemData, decRemLen-(newRemDataLen-inDataLength), 
					newRemData, 0, newRemDataLen-inDataLength);
			System.arraycopy(inData, offset, newRemData, newRemDataLen-inDataLength, inDataLength);
			for(int i=0;i<blockCount;i++){
				cipherObject.decrypt(this.decRemData, i*blockSize, output, 0);
				out.write(output);
			}			
			this.decRemData=newRemData;
			this.decRemLen=newRemDataLen;
			
		}else{
			// Otherwise the kept bytes are the tail of the new input; the old buffer is topped up
			// from the input and decrypted first, then the remaining whole blocks are decrypted
			// straight from inData.
			System.arraycopy(inData, offset+inDataLength-newRemDataLen, 
					newRemData, 0, newRemDataLen);
			System.arraycopy(inData, offset, this.decRemData, 
					decRemLen, decRemData.length-decRemLen);
			for(int i=0;i<Math.min(blockCount, this.decRemData.length/blockSize);i++){
				cipherObject.decrypt(this.decRemData, i*blockSize, output, 0);
				out.write(output);
			}
			
			
			offset+=(decRemData.length-decRemLen);
			inDataLength-=(decRemData.length-decRemLen);
			// Blocks already written from the topped-up buffer are taken off the count.
			blockCount=blockCount-decRemData.length/blockSize;
			for(int i=0;i<blockCount;i++){
				cipherObject.decrypt(inData, offset+i*blockSize, output, 0);
				out.write(output);
			}
			
			this.decRemData=newRemData;
			this.decRemLen=newRemDataLen;
		}

	}
	
	/**
	 * 结束分块解密，并把剩余的数据写入到out中
	 * @param out 用于保存解密后数据的OutputStream对象
	 * @throws IOException
	 * @throws PkiException
	 */
	public void decryptFinal(OutputStream out) throws IOException,PkiException {
		// At the end exactly the padding-removal length must be held, so a trailing partial block
		// or a short message fails here.
		if(this.decRemLen!=paddingObject.needRemovePaddingLength()){
			throw new PkiException("bad padding length");
		}
		
		byte[] output=new byte[decRemLen];
		int blockSize=cipherObject.getBlockSize();
		int loop=decRemLen/blockSize;
		int offset=0;
		for(int i=0;i<loop;i++){
			cipherObject.decrypt(decRemData, offset, output, offset);
			offset+=blockSize;
		}
		int paddingLen=paddingObject.getPaddingLength(output, 0);
		if(paddingLen<0){
			throw new PkiException("bad padding");
		}
		// Writes only the bytes before the padding; nothing when padding fills all held bytes.
		if(paddingLen<decRemLen){
			out.write(output,0,decRemLen-paddingLen);
		}
	}
}
