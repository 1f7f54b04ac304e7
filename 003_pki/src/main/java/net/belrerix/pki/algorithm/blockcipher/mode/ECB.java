/*
 * Encrypts and decrypts in ECB mode using an ICipher for single blocks and an IPadding for the
 * tail. It works either in one call (encrypt/decrypt) or as a stream (init, any number of updates,
 * then final). Streaming encryption carries a partial block between updates in encRemData and
 * counts every byte in encLength, so the padding can be built at the end. Streaming decryption
 * holds back the last needRemovePaddingLength bytes (or up to one block when that is zero), so the
 * padded tail is still unread when decryptFinal checks it. The one-call methods never touch the
 * streaming fields.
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
 *
 */
public class ECB
{
	private ICipher cipherObject;
	private IPadding paddingObject;

	// 加密辅助变量
	private byte[] encRemData = null; // 上次加密剩余数据
	/**
	 * Stays below the block size after every encryptUpdate, because each update encrypts every
	 * full block it can.
	 */
	private int encRemLen; // 上次加密剩余数据长度
	/**
	 * Counts all bytes passed to encryptUpdate since encryptInit; encryptFinal gives it to the
	 * padding object.
	 */
	private long encLength = 0; // 已经加密过的数据长度

	// 解密辅助变量
	private byte[] decRemData = null; // 上次解密剩余数据
	/**
	 * Number of valid bytes at the start of decRemData, which were received but not yet decrypted.
	 */
	private int decRemLen; // 上次解密剩余数据长度

	/**
	 * 构造函数
	 * @param cipherObject 密码算法对象
	 * @param paddingObject 补位对象
	 */
	public ECB(ICipher cipherObject,IPadding paddingObject)
	{
		this.cipherObject = cipherObject;
		this.paddingObject = paddingObject;
	}

	public byte[] encrypt(byte[] clear) throws PkiException
	{
		return encrypt(clear, 0, clear.length);
	}

	public byte[] encrypt(byte[] clear,int clearOffset,int clearLen) throws PkiException
	{
		int blockLen = cipherObject.getBlockSize();
		// Padding is sized from the input length and must bring the total to a whole number of
		// blocks. For example, with block 16, clearLen 20 and 12 padding bytes, the total is 32.
		byte[] padding = paddingObject.padding(clearLen);
		int totalLength = clearLen + padding.length;
		if(totalLength % blockLen != 0)
		{
			throw new PkiException("bad padding");
		}
		byte[] cipherText = new byte[totalLength];
		int count = clearLen / blockLen;
		int pos = 0;
		for(int i = 0; i < count; i++)
		{
			cipherObject.encrypt(clear, clearOffset + pos, cipherText, pos);
			pos += blockLen;
		}
		// The partial tail and the padding are joined into finalData and encrypted together. With
		// 20 bytes, one full block goes first, then 4 tail bytes plus 12 padding bytes make one
		// more block.
		int remLength = clearLen % blockLen;
		byte[] finalData = new byte[remLength + padding.length];
		for(int i = 0; i < remLength; i++)
		{
			finalData[i] = clear[clearOffset + pos + i];
		}
		for(int i = 0; i < padding.length; i++)
		{
			finalData[i + remLength] = padding[i];
		}
		count = finalData.length / blockLen;
		for(int i = 0; i < count; i++)
		{
			cipherObject.encrypt(finalData, i * blockLen, cipherText, pos + i * blockLen);
		}
		return cipherText;
	}

	public byte[] decrypt(byte[] cipherText) throws PkiException
	{
		return decrypt(cipherText, 0, cipherText.length);
	}

	public byte[] decrypt(byte[] cipherText,int cipherOffset,int cipherLen) throws PkiException
	{
		int blockLen = cipherObject.getBlockSize();
		if(cipherLen % blockLen != 0)
		{
			throw new PkiException("bad length");
		}
		// The last paddingLength bytes of ciphertext are decrypted separately, so their padding
		// can be checked and removed.
		int paddingLength = paddingObject.needRemovePaddingLength();
		if(paddingLength % blockLen != 0)
		{
			throw new PkiException("bad needRemovePaddingLength length");
		}
		// Must hold at least one block, because the first loop reuses its first block for every
		// full block.
		byte[] clearData = new byte[paddingLength == 0 ? blockLen : paddingLength];
		int processLength = cipherLen - paddingLength;
		if(processLength < 0)
		{
			throw new PkiException("length too small");
		}
		int count = processLength / blockLen;
		int pos = 0;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		for(int i = 0; i < count; i++)
		{
			cipherObject.decrypt(cipherText, cipherOffset + pos, clearData, 0);
			outStream.write(clearData, 0, blockLen);
			pos += blockLen;
		}
		if(paddingLength == 0)
		{
			return outStream.toByteArray();
		}
		count = paddingLength / blockLen;
		for(int i = 0; i < count; i++)
		{
			cipherObject.decrypt(cipherText, cipherOffset + pos + i * blockLen, clearData, i * blockLen);
		}
		// A negative result means the decrypted tail holds no valid padding. Otherwise only the
		// bytes before the padding are written, and nothing from the tail is written if the
		// padding fills it.
		int remLen = paddingObject.getPaddingLength(clearData, 0);
		if(remLen < 0)
		{
			throw new PkiException("bad padding");
		}
		if(remLen < paddingLength)
		{
			outStream.write(clearData, 0, paddingLength - remLen);
		}
		return outStream.toByteArray();
	}

	public void encryptInit()
	{
		// encryptUpdate writes into this buffer, so encryptInit must run before the first update.
		encRemData = new byte[cipherObject.getBlockSize()];
		encRemLen = 0;
		encLength = 0L;
	}

	public void encryptUpdate(byte[] clear,OutputStream stream) throws IOException
	{
		encryptUpdate(clear, 0, clear.length, stream);
	}

	public void encryptUpdate(byte[] clear,int clearOffset,int clearLen,OutputStream stream) throws IOException
	{
		int blockLen = cipherObject.getBlockSize();
		// Input too short to complete a block is only buffered, and nothing is written.
		if(clearLen + encRemLen < blockLen)
		{
			System.arraycopy(clear, clearOffset, encRemData, encRemLen, clearLen);
			encRemLen += clearLen;
			encLength += clearLen;
			return;
		}
		byte[] firstBlock = new byte[blockLen];
		byte[] cipherText = new byte[blockLen];
		// Worked example with block 16, encRemLen 5 and clearLen 40: 11 input bytes complete the
		// first block, 29 remain, one more full block is written, and 13 bytes are kept.
		System.arraycopy(encRemData, 0, firstBlock, 0, encRemLen);
		// 用本次数据补满上次剩余的不完整块
		System.arraycopy(clear, clearOffset, firstBlock, encRemLen, blockLen - encRemLen);
		cipherObject.encrypt(firstBlock, 0, cipherText, 0);
		stream.write(cipherText);
		int pos = clearOffset + (blockLen - encRemLen);
		int remEncryptLen = clearLen - (blockLen - encRemLen);
		int count = remEncryptLen / blockLen;
		for(int i = 0; i < count; i++)
		{
			cipherObject.encrypt(clear, pos + i * blockLen, cipherText, 0);
			stream.write(cipherText);
		}
		encRemLen = remEncryptLen % blockLen;
		System.arraycopy(clear, pos + count * blockLen, encRemData, 0, encRemLen);
		encLength += clearLen;
	}

	public void encryptFinal(OutputStream stream) throws IOException, PkiException
	{
		// Padding depends on the total plaintext length. The held-back bytes plus the padding must
		// fill whole blocks.
		byte[] padding = paddingObject.padding(encLength);
		int length = encRemLen + padding.length;
		int blockLen = cipherObject.getBlockSize();
		if(length % blockLen != 0)
		{
			throw new PkiException("bad padding");
		}
		// The length is zero only when nothing is buffered and the padding is empty, for example
		// aligned input with NoPadding.
		if(length == 0) // 长度为零，啥也不干
		{
			return;
		}

		byte[] firstBlock = new byte[blockLen];
		byte[] cipherText = new byte[blockLen];
		System.arraycopy(encRemData, 0, firstBlock, 0, encRemLen);
		// 用补位数据补满剩余的不完整块
		System.arraycopy(padding, 0, firstBlock, encRemLen, blockLen - encRemLen);
		cipherObject.encrypt(firstBlock, 0, cipherText, 0);
		stream.write(cipherText);
		// After the first block, the rest of the padding is read starting at the bytes the first
		// block did not use. For example, with encRemLen 0 and 32 padding bytes, the second block
		// starts at padding[16].
		int pos = blockLen - encRemLen;
		int remEncryptLen = padding.length - (blockLen - encRemLen);
		if(remEncryptLen == 0)
		{
			return;
		}
		int count = remEncryptLen / blockLen;
		for(int i = 0; i < count; i++)
		{
			cipherObject.encrypt(padding, pos + i * blockLen, cipherText, 0);
			stream.write(cipherText);
		}
	}

	/**
	 * Holds back needRemovePaddingLength bytes of ciphertext for decryptFinal. This must be a
	 * multiple of the block size. The buffer holds at least one block, for a partial block between
	 * updates.
	 */
	public void decryptInit() throws PkiException
	{
		int paddingLength = paddingObject.needRemovePaddingLength();
		int blockLen = cipherObject.getBlockSize();
		if(paddingLength % blockLen != 0)
		{
			throw new PkiException("bad needRemovePaddingLength length");
		}
		decRemData = new byte[paddingLength == 0 ? blockLen : paddingLength];
		decRemLen = 0;
	}

	public void decryptUpdate(byte[] cipher,OutputStream stream) throws IOException
	{
		decryptUpdate(cipher, 0, cipher.length, stream);
	}

	public void decryptUpdate(byte[] cipher,int cipherOffset,int cipherLen,OutputStream stream) throws IOException
	{
		int blockLen = cipherObject.getBlockSize();
		if(cipherLen + decRemLen < decRemData.length) // 小于缓冲区长度，肯定不干活
		{
			System.arraycopy(cipher, cipherOffset, decRemData, decRemLen, cipherLen);
			decRemLen += cipherLen;
			return;
		}
		int totalLen = decRemLen + cipherLen;
		int lastRemLen; // 本次解密剩余需要移除的长度
		if(totalLen % blockLen == 0) // 整数倍，保留需移除的长度用于最后的判断
		{
			// With NoPadding this is 0, so all of the data is decrypted now and nothing is held
			// back.
			lastRemLen = paddingObject.needRemovePaddingLength();
		}
		else
		{
			// Keeps the partial tail plus one block fewer than the buffer holds. For example,
			// with block 16, 16 bytes held back and totalLen 40: 40 - (2 + 1 - 1) * 16 = 8 bytes
			// are kept and 32 are decrypted.
			lastRemLen = totalLen - (totalLen / blockLen + 1 - decRemData.length / blockLen) * blockLen;
		}
		// processLen is always a whole number of blocks, since lastRemLen takes the partial tail.
		int processLen = totalLen - lastRemLen;
		int count = processLen / blockLen;
		byte[] clearText = new byte[blockLen];
		byte[] remData = new byte[decRemData.length];
		if(lastRemLen > cipherLen) // 上次剩余数据占去了本次剩余的一部分
		{
			// The kept bytes are the end of the old buffer plus all of the new input, and every
			// block to decrypt comes from the old buffer. For example, with block 16, a 32-byte
			// buffer, decRemLen 20 and cipherLen 20: lastRemLen is 24, so 4 old bytes and 20 new
			// bytes are kept, and one old block is decrypted.
			System.arraycopy(decRemData, decRemLen - (lastRemLen - cipherLen), remData, 0, lastRemLen - cipherLen);
			System.arraycopy(cipher, cipherOffset, remData, lastRemLen - cipherLen, cipherLen);
			for(int i = 0; i < count; i++)
			{
				cipherObject.decrypt(decRemData, i * blockLen, clearText, 0);
				stream.write(clearText);
			}
			decRemData = remData;
			decRemLen = lastRemLen;
			return;
		}
		// lastRemLen <= cipherLen
		System.arraycopy(cipher, cipherOffset + cipherLen - lastRemLen, remData, 0, lastRemLen);
		System.arraycopy(cipher, cipherOffset, decRemData, decRemLen, decRemData.length - decRemLen);
		for(int i = 0; i < Math.min(count, decRemData.length / blockLen); i++)
		{
			cipherObject.decrypt(decRemData, i * blockLen, clearText, 0);
			stream.write(clearText);
		}
		int pos = cipherOffset + (decRemData.length - decRemLen);
		// If count goes to zero or below here, every block was already written from the buffer.
		count -= decRemData.length / blockLen;
		for(int i = 0; i < count; i++)
		{
			cipherObject.decrypt(cipher, pos + i * blockLen, clearText, 0);
			stream.write(clearText);
		}
		// A new array replaces the buffer, so the bytes just copied in are dropped once they are
		// decrypted.
		decRemData = remData;
		decRemLen = lastRemLen;
	}

	public void decryptFinal(OutputStream stream) throws IOException, PkiException
	{
		// Exactly the held-back length must remain. With NoPadding that is zero, and nothing is
		// written.
		if(decRemLen != paddingObject.needRemovePaddingLength())
		{
			throw new PkiException("bad padding length");
		}
		byte[] clearText = new byte[decRemLen];
		int blockLen = cipherObject.getBlockSize();
		int count = decRemLen / blockLen;
		int pos = 0;
		for(int i = 0; i < count; i++)
		{
			cipherObject.decrypt(decRemData, pos, clearText, pos);
			pos += blockLen;
		}
		int len = paddingObject.getPaddingLength(clearText, 0);
		if(len < 0)
		{
			throw new PkiException("bad padding");
		}
		if(len < decRemLen)
		{
			stream.write(clearText, 0, decRemLen - len);
		}
	}
}
