/*
 * Encrypts and decrypts in cipher block chaining mode over any ICipher, either in one call on a
 * whole buffer or as a stream through init, update and final calls. Padding comes from an IPadding
 * object: its padding(length) bytes are appended before encryption, and on decryption the last
 * needRemovePaddingLength() ciphertext bytes are held back so getPaddingLength can find the
 * padding inside them. The one-shot methods restart from the stored iv on every call. The
 * streaming pairs keep their own chaining vector and leftover bytes in fields, so encryptInit must
 * precede encryptUpdate/encryptFinal, and decryptInit must precede decryptUpdate/decryptFinal.
 */
package net.belrerix.pki.algorithm.blockcipher.mode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.blockcipher.ICipher;

/**
 * CBC（Cipher block chaining）<br>
 * CBC模式，为分组密码算法的常用模式之一。CBC模式中，每一个明文分组先与前一个密文分组进行异或运算，然后再进行加密。在这种模式中，一个密码块的变化会影响到后续所有的密码块。此外，需要有一个初始化向量(Initialization Vector)来对第一块明文进行异或运算，以随机化初始密码块。
 */
public class CBC {
	private ICipher cipherObject;
	private IPadding paddingObject;
	/**
	 * Starting chaining value; every operation copies it into a working buffer, so this array is
	 * only read here.
	 */
	private byte[] iv;

	/**
	 * CBC加密
	 * @param cipherObject 分组密码算法对象
	 * @param iv 初始化矢量
	 * @param paddingObject 填充对象
	 * @throws PkiException
	 */
	public CBC(ICipher cipherObject,byte[] iv,IPadding paddingObject) throws PkiException{
		this.cipherObject=cipherObject;
		this.paddingObject=paddingObject;
		this.iv=iv;
		// The IV must be exactly one block long, because each operation copies blockSize bytes of
		// it as the first chaining value.
		int blockSize=cipherObject.getBlockSize();
		if(iv.length!=blockSize){
			throw new PkiException("bad iv length");
		}
	}

	/**
	 * XORs all of data0 with data1 from data1Pos, so data1 must hold data0.length bytes from that
	 * position.
	 */
	private void xor(byte[] data0,byte[] data1,int data1Pos){//data0[i]^=data1[i+data1Pos]
		xor(data0,0,data1,data1Pos,data0.length);
	}
	private void xor(byte[] data0,int data0Pos,byte[] data1,int data1Pos,int length){//data0[i+data0Pos]^=data1[i+data1Pos]
		for(int i=0;i<length;i++){
			data0[i+data0Pos]^=data1[i+data1Pos];
		}
	}

	/**
	 * 加密
	 * @param clearData 明文数据
	 * @return 密文数据
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] clearData) throws PkiException {
		return encrypt(clearData,0,clearData.length);
	}

	/**
	 * 加密
	 * @param clearData 明文数据
	 * @param clearDataOffset 明文偏移
	 * @param clearDataLen 明文长度
	 * @return 密文数据
	 * @throws PkiException
	 */
	public byte[] encrypt(byte[] clearData,int clearDataOffset,int clearDataLen) throws PkiException {
		int blockSize=cipherObject.getBlockSize();
		// Padding depends only on the length. For example, with a block size of 16 and
		// clearDataLen 20, a 12-byte padding gives 32 bytes to encrypt, while a 10-byte padding is
		// rejected below.
		byte[] padding=paddingObject.padding(clearDataLen);
		int processClearDataLength=clearDataLen+padding.length;
		if(processClearDataLength%blockSize!=0){
			throw new PkiException("bad padding");
		}
		byte[] cipherData=new byte[processClearDataLength];
		// Full plaintext blocks are encrypted straight from the input; only the partial tail is
		// copied together with the padding.
		int len=clearDataLen/blockSize;
		int offset=0;
		byte[] plain=new byte[blockSize];
		System.arraycopy(iv,0,plain,0,blockSize);
		for(int i=0;i<len;i++){
			// plain holds the previous ciphertext block (the IV at first), so XORing in the next
			// plaintext block and encrypting it gives the chained ciphertext.
			xor(plain,clearData,clearDataOffset+offset);
			cipherObject.encrypt(plain,0,cipherData,offset);
			// The new ciphertext block becomes the chaining value for the next block.
			System.arraycopy(cipherData,offset,plain,0,blockSize);
			offset+=blockSize;
		}

		// The tail (clearDataLen mod blockSize bytes) plus the padding is always whole blocks,
		// because the total was checked above. For example, 20 bytes with 16-byte blocks leave
		// remLen 4, and 4 plus 12 padding bytes is one more block.
		int remLen=clearDataLen%blockSize;
		byte[] tmpPlain=new byte[remLen+padding.length];
		for(int i=0;i<remLen;i++){
			tmpPlain[i]=clearData[clearDataOffset+offset+i];
		}
		for(int i=0;i<padding.length;i++){
			tmpPlain[i+remLen]=padding[i];
		}

		// With no padding and block-aligned input, tmpPlain is empty and this loop does nothing.
		len=tmpPlain.length/blockSize;
		for(int i=0;i<len;i++){
			xor(plain,tmpPlain,i*blockSize);
			cipherObject.encrypt(plain,0,cipherData,offset+i*blockSize);
			System.arraycopy(cipherData,offset+i*blockSize,plain,0,blockSize);
		}
		return cipherData;
	}


	/**
	 * 解密
	 * @param cipherData 密文
	 * @return 明文
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] cipherData) throws PkiException{
		return decrypt(cipherData,0,cipherData.length);
	}

	/**
	 * 解密
	 * @param cipherData 密文
	 * @param cipherDataOffset 数据偏移
	 * @param cipherDataLen 数据长度
	 * @return 明文
	 * @throws PkiException
	 */
	public byte[] decrypt(byte[] cipherData,int cipherDataOffset,int cipherDataLen) throws PkiException{
		int blockSize=cipherObject.getBlockSize();

		// CBC ciphertext is whole blocks, so any other length cannot be decrypted.
		if(cipherDataLen%blockSize!=0){
			throw new PkiException("bad length");
		}

		// saveTmp is the number of trailing bytes that must be decrypted separately so the padding
		// can be inspected and cut off.
		int saveTmp=paddingObject.needRemovePaddingLength();
		if(saveTmp%blockSize!=0){
			throw new PkiException("bad needRemovePaddingLength length");
		}
		// tmpPlain is also the one-block scratch buffer for the main loop, so it is at least one
		// block even when nothing is held back.
		int tmpLen=saveTmp==0? blockSize : saveTmp;
		byte[] tmpPlain=new byte[tmpLen];
		// Ciphertext shorter than the held-back region cannot hold valid padding.
		int len=cipherDataLen-saveTmp;
		if(len<0){
			throw new PkiException("length too small");
		}

		int offset=0;
		len=len/blockSize;

		ByteArrayOutputStream plain=new ByteArrayOutputStream();

		byte[] cipher=new byte[blockSize];
		System.arraycopy(iv,0,cipher,0,blockSize);

		for(int i=0;i<len;i++){
			// Each block is decrypted and then XORed with the previous ciphertext block. The
			// ciphertext is copied as the next chaining value only after the XOR, because cipher
			// still holds the old one until then.
			cipherObject.decrypt(cipherData,cipherDataOffset+offset, tmpPlain,0);
			xor(tmpPlain,0,cipher,0,blockSize);
			plain.write(tmpPlain,0,blockSize);
			System.arraycopy(cipherData,cipherDataOffset+ offset, cipher,0,blockSize);
			offset+=blockSize;
		}
		
		if(saveTmp==0){//不需要去填充
			return plain.toByteArray();
		}
		// Decrypts the held-back blocks one after another into tmpPlain, continuing the same
		// chain.
		len=tmpLen/blockSize;
		for(int i=0;i<len;i++){
			cipherObject.decrypt(cipherData,cipherDataOffset+offset+ i*blockSize, tmpPlain,i*blockSize);
			xor(tmpPlain,i*blockSize,cipher,0,blockSize);
			System.arraycopy(cipherData,cipherDataOffset+ offset +i*blockSize, cipher,0,blockSize);
		}
		// getPaddingLength reports how many trailing bytes of tmpPlain are padding; a negative
		// value means the padding is invalid. For example, with tmpLen 16 and oidx 4, only 12
		// bytes are written.
		int oidx=paddingObject.getPaddingLength(tmpPlain,0);
		if(oidx<0){
			throw new PkiException("bad padding");
		}else{
			// Only the data bytes before the padding in the held-back plaintext are written, so
			// when oidx equals tmpLen nothing is written.
			plain.write(tmpPlain,0,tmpLen-oidx);
		}
		return plain.toByteArray();
	}


	//流处理
	private byte[] encRemData=null;
	/**
	 * Number of bytes waiting in encRemData until a full block is available.
	 */
	private int encRemLen;
	/**
	 * Total plaintext length seen by encryptUpdate; encryptFinal passes it to the padding object.
	 */
	private long encLength=0;
	/**
	 * Ciphertext held back from decryptUpdate, either because it does not yet fill a block or
	 * because it may contain padding.
	 */
	private byte[] decRemData=null;
	/**
	 * Number of valid bytes at the start of decRemData.
	 */
	private int decRemLen;

	/**
	 * 初始化加密
	 */
	public void encryptInit(){
		int blockSize=cipherObject.getBlockSize();
		encRemData=new byte[blockSize];
		encRemLen=0;
		encLength=0;
		// Separate running chaining value for streaming encryption, reset to the IV here.
		encIv=new byte[blockSize];
		System.arraycopy(iv,0,encIv,0,blockSize);
	}

	private byte[] encIv;

	/**
	 * 加密
	 * @param clearData 待加密数据
	 * @param output 输出流
	 * @throws IOException
	 */
	public void encryptUpdate(byte[] clearData,OutputStream output) throws IOException{
		encryptUpdate(clearData,0,clearData.length,output);
	}

	/**
	 * 加密
	 * @param clearData 待加密数据
	 * @param clearDataOffset 数据偏移
	 * @param clearDataLen 数据长度
	 * @param output 输出流
	 * @throws IOException
	 */
	public void encryptUpdate(byte[] clearData,int clearDataOffset,int clearDataLen,OutputStream output) throws IOException{
		int blockSize=cipherObject.getBlockSize();
		// While the buffered and new bytes together stay below one block, they are only stored.
		// For example, with 16-byte blocks, 5 buffered bytes plus 10 new bytes makes 15, so
		// nothing is output.
		if(clearDataLen+encRemLen<blockSize){//不够一个分组长度
			System.arraycopy(clearData,clearDataOffset,encRemData,encRemLen,clearDataLen);
			encRemLen+=clearDataLen;
			encLength+=clearDataLen;
			return;
		}
		byte[] block_in=new byte[blockSize];//输入数据块
		byte[] block_out=new byte[blockSize];//输出数据块

		//处理上次残留数据
		System.arraycopy(encRemData,0,block_in,0,encRemLen);
		//处理本次数据
		System.arraycopy(clearData,clearDataOffset,block_in,encRemLen,blockSize-encRemLen);
		// encIv is XORed with the block and encrypted in place into block_out. The result is then
		// copied back so it becomes the next chaining value.
		xor(encIv,block_in,0);
		cipherObject.encrypt(encIv,0,block_out,0);
		System.arraycopy(block_out,0,encIv,0,blockSize);
		output.write(block_out);

		//处理分组数据
		clearDataOffset=clearDataOffset+(blockSize-encRemLen);//数据偏移
		int remLen=clearDataLen-(blockSize-encRemLen);//数据剩余长度
		int len=remLen/blockSize;//完整分组数量
		for(int i=0;i<len;i++){
			xor(encIv,clearData,clearDataOffset+i*blockSize);
			cipherObject.encrypt(encIv,0,block_out,0);
			System.arraycopy(block_out,0,encIv,0,blockSize);
			output.write(block_out);
		}

		encRemLen=remLen%blockSize;//重新设置残余数据
		System.arraycopy(clearData,clearDataOffset+len*blockSize,encRemData,0,encRemLen);

		// Counts every byte passed in, including the ones that only went into the first combined
		// block.
		encLength=encLength+clearDataLen;
	}

	/**
	 * 结束加密
	 * @param output 输出流
	 * @throws IOException
	 * @throws PkiException
	 */
	public void encryptFinal(OutputStream output) throws IOException, PkiException {
		// The padding is computed from the total streamed length, so encryptUpdate's counting must
		// cover all input.
		byte[] padding=paddingObject.padding(encLength);
		int total=encRemLen+padding.length;
		int blockSize=cipherObject.getBlockSize();
		if(total%blockSize!=0){
			throw new PkiException("bad padding");
		} else if(total==0){
			return;
		}
		byte[] block_in=new byte[blockSize];//输入数据块
		byte[] block_out=new byte[blockSize];//输出数据块

		//处理上次残留数据
		System.arraycopy(encRemData,0,block_in,0,encRemLen);
		//处理本次数据
		System.arraycopy(padding,0,block_in,encRemLen,blockSize-encRemLen);
		xor(encIv,block_in,0);
		cipherObject.encrypt(encIv,0,block_out,0);
		System.arraycopy(block_out,0,encIv,0,blockSize);
		output.write(block_out);

		// Whatever padding remains after the first final block is whole blocks. For example,
		// encRemLen 13 with 19 padding bytes puts 3 into the first block and leaves 16, which is
		// one more block.
		int offset=blockSize-encRemLen;
		int len=padding.length-(blockSize-encRemLen);
		if(len==0){
			return;
		}
		len=len/blockSize;
		for(int i=0;i<len;i++){
			xor(encIv,padding,offset+i*blockSize);
			cipherObject.encrypt(encIv,0,block_out,0);
			System.arraycopy(block_out,0,encIv,0,blockSize);
			output.write(block_out);
		}
	}


	/**
	 * 初始化解密
	 * @throws PkiException
	 */
	public void decryptInit() throws PkiException{
		int saveTmp=paddingObject.needRemovePaddingLength();
		int blockSize=cipherObject.getBlockSize();
		if(saveTmp%blockSize!=0){
			throw new PkiException("bad needRemovePaddingLength length");
		}
		// Sizes the holdback buffer to the padding-removal length, and to at least one block so
		// that a partial block can wait for the next update.
		decRemData=new byte[saveTmp==0?blockSize:saveTmp];
		decRemLen=0;
		// Separate running chaining value for streaming decryption, reset to the IV here.
		decIv=new byte[blockSize];
		System.arraycopy(iv,0,decIv,0,blockSize);
	}

	private byte[] decIv;
	/**
	 * 解密
	 * @param cipherData 密文
	 * @param output 输出流
	 * @throws IOException
	 */
	public void decryptUpdate(byte[] cipherData,OutputStream output) throws IOException {
		decryptUpdate(cipherData,0,cipherData.length,output);
	}
	/**
	 * 解密
	 * @param cipherData 密文
	 * @param cipherDataOffset 数据偏移
	 * @param cipherDataLen 数据长度
	 * @param output 输出流
	 * @throws IOException
	 */
	public void decryptUpdate(byte[] cipherData,int cipherDataOffset,int cipherDataLen,OutputStream output) throws IOException {
		int blockSize=cipherObject.getBlockSize();
		// While the held-back buffer is not full, the input is only appended. For example, with a
		// 16-byte buffer, decRemLen 0 and 10 new bytes, nothing is decrypted yet.
		if(cipherDataLen+decRemLen<decRemData.length){//不够需保留的长度
			System.arraycopy(cipherData,cipherDataOffset,decRemData,decRemLen,cipherDataLen);
			decRemLen+=cipherDataLen;
			return;
		}


		int oldRem=decRemLen;
		int total=oldRem+cipherDataLen;
		int nextRem;
		int len;//完整分组数量
		// At a block boundary exactly the padding-removal length is held back. Otherwise the
		// trailing partial block is held back, with the buffer size added once it is larger than
		// one block.
		if(total%blockSize==0){
			nextRem=paddingObject.needRemovePaddingLength();
			len=(total-nextRem)/blockSize;
		}else{
			// Example: with 16-byte blocks, a 16-byte buffer and total 40, itmp is 3, otmp is 1
			// and l is 32. That gives nextRem 8 held back and len 2 blocks decrypted now.
			int itmp=total/blockSize+1;
			int otmp=decRemData.length/blockSize;
			int l=(itmp-otmp)*blockSize;//最后剩余部分
			nextRem=total-l;//保留个数
			len=(total-nextRem)/blockSize;//完整分组数量
		}
		byte[] block_out=new byte[blockSize];//输出数据块

		// The bytes held back are gathered into a fresh buffer of the same size, because
		// decRemData is still being read while blocks are decrypted.
		byte[] newRem=new byte[decRemData.length];
		// If the new input is no longer than the amount to hold back, every block to decrypt now
		// comes from the old buffer. The new remainder is then the end of the old buffer followed
		// by all of the input.
		if(nextRem>=cipherDataLen){//有部分需要保留的上次数据不是本次处理数据
			//处理上次残留数据
			System.arraycopy(decRemData,oldRem-(nextRem-cipherDataLen),newRem,0,nextRem-cipherDataLen);
			//处理本次数据
			System.arraycopy(cipherData,cipherDataOffset,newRem,nextRem-cipherDataLen,cipherDataLen);
			for(int i=0;i<len;i++){
				cipherObject.decrypt(decRemData,i*blockSize, block_out,0);
				xor(block_out,0,decIv,0,blockSize);
				System.arraycopy(decRemData,i*blockSize, decIv,0,blockSize);
				output.write(block_out);
			}
		}else{
			// Otherwise the remainder is the tail of the input. The old buffer is first filled up
			// from the input, its blocks are decrypted, and decryption then continues directly in
			// cipherData after the bytes used for the fill.
			System.arraycopy(cipherData,cipherDataOffset+cipherDataLen-nextRem,newRem,0,nextRem);
			//处理上次残留数据
			System.arraycopy(cipherData,cipherDataOffset,decRemData,oldRem,decRemData.length-oldRem);
			//处理本次数据
			//处理分组数据
			int bufBlocks=Math.min(len,decRemData.length/blockSize);
			for(int i=0;i<bufBlocks;i++){
				cipherObject.decrypt(decRemData,i*blockSize, block_out,0);
				xor(block_out,0,decIv,0,blockSize);
				System.arraycopy(decRemData,i*blockSize, decIv,0,blockSize);
				output.write(block_out);
			}
			cipherDataOffset=cipherDataOffset+(decRemData.length-oldRem);
			len=len-bufBlocks;
			for(int i=0;i<len;i++){
				cipherObject.decrypt(cipherData,cipherDataOffset+ i*blockSize, block_out,0);
				xor(block_out,0,decIv,0,blockSize);
				System.arraycopy(cipherData,cipherDataOffset+ i*blockSize, decIv,0,blockSize);
				output.write(block_out);
			}
		}
		// The new remainder replaces the buffer only after all output is written for this call.
		decRemData=newRem;
		decRemLen=nextRem;
	}


	/**
	 * 结束解密
	 * @param output 输出流
	 * @throws IOException
	 * @throws PkiException
	 */
	public void decryptFinal(OutputStream output)throws IOException, PkiException {
		// The stream must end with exactly the padding-removal length held back; any other count
		// means the ciphertext was not a whole, correctly sized stream.
		if(decRemLen!=paddingObject.needRemovePaddingLength()){
			throw new PkiException("bad padding length");
		}
		byte[] plain=new byte[decRemLen];
		int blockSize=cipherObject.getBlockSize();

		// Decrypts the held-back blocks in place into plain, continuing the chain from the last
		// decryptUpdate.
		int len=decRemLen/blockSize;
		int offset=0;
		for(int i=0;i<len;i++){
			cipherObject.decrypt(decRemData,offset, plain,offset);
			xor(plain,offset,decIv,0,blockSize);
			System.arraycopy(decRemData,offset, decIv,0,blockSize);
			offset+=blockSize;
		}
		// A negative padding length means the decrypted padding is invalid.
		int oidx=paddingObject.getPaddingLength(plain,0);
		if(oidx<0){
			throw new PkiException("bad padding");
		}else{
			// Writes only the data bytes before the padding, taken from the decrypted holdback.
			output.write(plain,0,decRemLen-oidx);
		}
	}
}
