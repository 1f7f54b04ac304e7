/*
 * Wraps the ASN.1 sequence of seal information in one of two schemas: `SES_SealInfo` (`stampType`
 * 1) or `GBSES_SealInfo` (`stampType` 2). An instance comes from matching an existing sequence,
 * decoding bytes, or assembling it from header, id, property, picture and optional extensions.
 * Getters read elements by position 0 to 4 and build a fresh wrapper on every call. The fifth
 * element exists only when extensions were supplied.
 */
package net.belrerix.pki.encoding.asn1.pki.seseal;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Object;
import net.belrerix.pki.encoding.asn1.ASN1TypeManager;
import net.belrerix.pki.encoding.asn1.IA5String;
import net.belrerix.pki.encoding.asn1.Sequence;
import net.belrerix.pki.encoding.asn1.SequenceOf;
import net.belrerix.pki.encoding.asn1.SequenceType;

/**
	印章信息<br/>
	<br/>
	按SES_SealInfo(stampType为1)或GBSES_SealInfo(GB/T 38540,stampType为2)编码,
	依次包含:印章头部信息、印章id、印章属性信息、印章图片信息,以及可选的扩展信息
*/
public final class StampInfo {
	private static final ASN1TypeManager manager = ASN1TypeManager.getInstance();
	private static final SequenceType type = (SequenceType) manager.get("SES_SealInfo");
	private static final SequenceType gbType = (SequenceType) manager.get("GBSES_SealInfo");
	private Sequence seq;
	private final int stampType;
	
	public StampInfo(Sequence seq) throws PkiException{
		// The GB schema is tried first, so a sequence matching both schemas is treated as type 2.
		if(gbType.match(seq)) {
			this.stampType = 2;
			this.seq = seq;
		}else if(type.match(seq)){
			this.stampType = 1;
			this.seq = seq;
		}else
			throw new PkiException("not SES_SealInfo");
	}
	
	private StampInfo(byte[] data) throws PkiException {
		boolean isGBT38540 = false;
		// Decoding tries the GB schema first and falls back to `SES_SealInfo` on `PkiException`;
		// if the fallback also fails, its exception propagates.
		try {
			this.seq = (Sequence) ASN1Object.decode(data, gbType);
			isGBT38540 = true;
		}catch(PkiException e) {
			this.seq = (Sequence) ASN1Object.decode(data, type);
			isGBT38540 = false;
		}
		
		if(isGBT38540)
			stampType = 2;
		else
			stampType = 1;
	}
	
	public static StampInfo decode(byte[] data) throws PkiException {
		return new StampInfo(data);
	}

	/**
	 * The stamp type comes from `property`, not from `header`; type 2 additionally requires header
	 * version 4.
	 */
	public StampInfo(Header header, String esID, ESPropertyInfo property, ESPictureInfo picture, ExtensionDatas extDatas) throws PkiException{
		if(!header.isSEStamp())
			throw new PkiException("not SEStamp");
		this.stampType = property.getStampType();
		if(this.stampType == 2) {
			if(header.getVersion() != 4)
				throw new PkiException("not SEStamp,version is not 4");
			this.seq = new Sequence(gbType);
		}else
			this.seq = new Sequence(type);
		// The order of these adds fixes the positions that the getters read.
		this.seq.add(header.getASN1Object());
		this.seq.add(new IA5String(esID));
		this.seq.add(property.getASN1Object());
		this.seq.add(picture.getASN1Object());
		// A null `extDatas` leaves four elements, so `getExtDatas()` later returns null.
		if(extDatas != null)
			this.seq.add(extDatas.getASN1Object());
	}
	
	public Header getHeader() throws PkiException {
		return new Header((Sequence) this.seq.get(0));
	}

	/**
	 * Any `PkiException` while reading the header yields false. Type 1 accepts any version, while
	 * type 2 needs version 4.
	 */
	public boolean isSEStamp() {
		try {
			if(!this.getHeader().isSEStamp())
				return false;
			if(this.stampType != 2)
				return true;
			if(this.getHeader().getVersion() == 4)
				return true;
			return false;
		}catch(PkiException e) {
			return false;
		}
	}
	
	public String getEsID() throws PkiException {
		return ((IA5String) this.seq.get(1)).getString();
	}
	
	public ESPropertyInfo getProperty() throws PkiException {
		return new ESPropertyInfo((Sequence)this.seq.get(2));
	}
	
	public ESPictureInfo getPicture() throws PkiException {
		return new ESPictureInfo((Sequence)this.seq.get(3));
	}
	
	public ExtensionDatas getExtDatas() throws PkiException {
		// A size of 4 means the optional extensions are absent.
		if(this.seq.size() != 5)
			return null;
		return new ExtensionDatas((SequenceOf) this.seq.get(4));
	}

	public Sequence getASN1Object() throws PkiException {
		return this.seq;
	}

	public SequenceType getASN1Type() {
		// Only 1 and 2 are ever assigned, so every other case here is type 2.
		if(this.stampType == 1)
			return type;
		else
			return gbType;
	}
	
	public int getStampType() {
		return this.stampType;
	}
}
