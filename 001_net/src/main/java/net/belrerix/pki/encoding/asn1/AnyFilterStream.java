package net.belrerix.pki.encoding.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Wraps a stream and keeps a copy of each chunk it hands out, one array per read call, so the
 * consumed bytes can be rebuilt later.
 */
class AnyFilterStream extends InputStream {

    private InputStream stream;
    private ArrayList<byte[]> list = new ArrayList<byte[]>();

    public AnyFilterStream(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public int read() throws IOException{
		int ret = stream.read();
		// End of stream records nothing.
		if (ret == -1)
			return ret;
		byte[] tmpData = new byte[1];
		tmpData[0] = (byte)ret;
		list.add(tmpData);
        return ret;
    }

    @Override
    public int read(byte[] data, int offset, int len) throws IOException {
        int nRet = stream.read(data, offset, len);
		if (nRet <= 0)
			return nRet;
		// Copies only the nRet bytes actually read, because the caller may reuse its buffer.
		byte[] tmpData = new byte[nRet];
		System.arraycopy(data, offset, tmpData, 0, nRet);
		list.add(tmpData);
        return nRet;
    }

    @Override
    public int read(byte[] data) throws IOException{
        // Goes through the three-argument read so the chunk is recorded once.
        return this.read(data, 0, data.length);
    }

	public byte[] toByteArray() {
		byte[] pData = new byte[GetDataLen()];
		int nIndex = 0;
		byte[] tmpData;
		
		for (int i = 0, len = list.size(); i < len - 2; ++i) {
			tmpData = list.get(i);
			System.arraycopy(tmpData, 0, pData, nIndex, tmpData.length);
			nIndex += tmpData.length;
		}
		return pData;
	}

    private int GetDataLen(){
        int len = 0;
		for (int i = 0, nsize = list.size(); i < nsize - 2; ++i){
			len += list.get(i).length;
		}
        return len;
    }

}
