/*
 * Two-party key agreement on the encryption master key's curve, with state kept between calls. The
 * initiator calls senderStep1, which stores its random ra and encoded point Ra. The responder
 * calls receiverKeyexchange with that Ra; this returns the shared key and stores Rb, and also
 * stores the confirmation values Sb and Sa when isresponder is set. The initiator then calls
 * senderKeyexchange with Rb and, optionally, Sb; this needs the stored ra and Ra.
 */
package net.belrerix.pki.algorithm.ecc.sm9;

import java.math.BigInteger;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.algorithm.Hash;
import net.belrerix.pki.algorithm.SM3;
import net.belrerix.pki.algorithm.ecc.ECCPublicKey;
import net.belrerix.pki.algorithm.ecc.Point;
import net.belrerix.pki.encoding.asn1.pki.JCESecureRandomGenerator;
import net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator;

public class Keyexchange{
	/**
	 * One hash instance serves SignMasterKey.H, the KDF and the confirmation hashes, and setHash
	 * replaces it for every later step.
	 */
	private Hash hashObject=new SM3();
	
	private byte[] Ra;
	
	private BigInteger ra;
	
	private byte[] Rb;
	
	private byte[] Sb;
	
	private byte[] Sa;
	
	public void setHash(Hash o){
		this.hashObject=o;
	}
	
	public byte[] senderStep1(EncryptMasterKey EMasterKey,byte[] ida,
			net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator rnd	
			) throws PkiException{
		// Builds P1 = H*G + master public key, with H derived from ida and the one-byte hid. It
		// then draws r from 32 random bytes reduced mod N, retrying when r is zero or r*P1 is
		// infinity, so r lies in 1..N-1.
		byte[] hid = new byte[]{(byte)EMasterKey.getHid()};
		BigInteger H = null;
		Point P1 = null;
	
		BigInteger d = EncryptMasterKey.N;
		H = SignMasterKey.H(hashObject, (byte)0x01, ida, hid, d);
		P1 = EncryptMasterKey.G.multiplek(H);
		P1 = P1.add(EMasterKey.getPublicKey());
			
		// A null generator falls back to JCESecureRandomGenerator.getInstance().
		if(rnd==null){
			rnd=JCESecureRandomGenerator.getInstance();
		}
		while(true){
			BigInteger random = null;
			Point point = null;
			byte[] rand=rnd.generate(32);
			random = new BigInteger(1,rand);
			random=random.mod(d);
			if(random.signum()==0) continue;
			point = P1.multiplek(random);
			if(!point.isInfinity()){
				// ra and Ra stay in this object; senderKeyexchange throws until they are set.
				this.ra=random;
				this.Ra=point.encode();
				break;
			}
		}
		return Ra;
	}
	
	public byte[] senderStep1(EncryptMasterKey EMasterKey,byte[] ida) throws PkiException{
		return senderStep1(EMasterKey,ida,null);
	}
	
	public byte[] receiverKeyexchange(boolean isresponder,EncryptUserKey userKey,byte[] ida,byte[] Ra_in,
			int Klen,net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator rnd) throws PkiException{
		EncryptMasterKey EMasterKey = userKey.getMasterKey();
		
		byte[] hid = new byte[]{(byte)EMasterKey.getHid()};
		BigInteger H = null;
		Point P1 = null;
		Point Ra=null;
		byte[] Ra_point=null;
		
		Point point = EncryptMasterKey.G;
		// Ra_in is parsed on G's curve and then re-encoded, so the KDF sees this object's encoding
		// of the point rather than the raw input bytes.
		ECCPublicKey pk= ECCPublicKey.Parse(point.getCurve(), Ra_in);
		if(pk==null) throw new PkiException("bad sender Ra");
		Ra=pk.getPoint();
		Ra_point=Ra.encode();
		
		BigInteger d=EncryptMasterKey.N;
		// Rb is built the same way as Ra in senderStep1, using the identity ida.
		H = SignMasterKey.H(hashObject, (byte)0x01, ida, hid, d);
		P1 = point.multiplek(H);
		P1 = P1.add(EMasterKey.getPublicKey());
		
		if(rnd==null){
			rnd=JCESecureRandomGenerator.getInstance();
		}
		BigInteger random=null;
		Point Rb=null;
		while(true){
			byte[] rand=rnd.generate(32);
			random = new BigInteger(1,rand);
			random=random.mod(d);
			if(random.signum()==0) continue;
			Rb=P1.multiplek(random);
			if(!Rb.isInfinity()){
				break;
			}
		}
		byte[] Rb_point=Rb.encode();
		//prepare
		Fq12 GRa = userKey.getPrivatekey().pair(Ra);
		Fq12 gr = EMasterKey.g.exp(random);
		Fq12 GRaR = GRa.exp(random);
		
		// GRa pairs the private key with Ra, gr is g raised to r, and GRaR is GRa raised to r.
		// Their encodings feed both the KDF and the confirmation hashes.
		byte[] GRa_point = GRa.encode();
		byte[] gr_point = gr.encode();
		byte[] GRaR_point = GRaR.encode();
		
		byte[] id=userKey.getId();
		
		// The layout is ida, id, then Ra and Rb without their first byte, then GRa, gr and GRaR;
		// the minus 2 accounts for the two dropped prefix bytes. senderKeyexchange fills the same
		// slots but puts its own id before ida.
		byte[] kdf_inputs = new byte[ida.length+id.length+Ra_point.length+Rb_point.length
		                     			+GRa_point.length+gr_point.length+GRaR_point.length-2];
		int offset=0;
		System.arraycopy(ida, 0, kdf_inputs, offset, ida.length);
		offset+=ida.length;
		System.arraycopy(id, 0, kdf_inputs, offset, id.length);
		offset+=id.length;
		System.arraycopy(Ra_point, 1, kdf_inputs, offset, Ra_point.length-1);
		offset+=(Ra_point.length-1);
		System.arraycopy(Rb_point, 1, kdf_inputs, offset, Rb_point.length-1);
		offset+=(Rb_point.length-1);
		System.arraycopy(GRa_point, 0, kdf_inputs, offset, GRa_point.length);
		offset+=GRa_point.length;
		System.arraycopy(gr_point, 0, kdf_inputs, offset, gr_point.length);
		offset+=gr_point.length;
		System.arraycopy(GRaR_point, 0, kdf_inputs, offset, GRaR_point.length);
		offset+=GRaR_point.length;
		
		// Klen is passed straight to ECCPublicKey.KDF as its length argument.
		byte[] kdf_out = ECCPublicKey.KDF(hashObject, kdf_inputs, Klen);
		// Rb is stored for getRb in both modes, while Sb and Sa are computed only for a responder.
		this.Rb=Rb_point;
		if(!isresponder) return kdf_out;
		
		// The inner hash covers gr, GRaR, ida, id, Ra and Rb, which is kdf_inputs without GRa,
		// hence the size. Sb hashes 0x82, GRa and that digest. Sa reuses the same buffer with its
		// first byte set to 0x83.
		byte[] s_input = new byte[kdf_inputs.length-GRa_point.length];
		offset=0;
		System.arraycopy(gr_point, 0, s_input, offset, gr_point.length);
		offset+=gr_point.length;
		System.arraycopy(GRaR_point, 0, s_input, offset, GRaR_point.length);
		offset+=GRaR_point.length;
		System.arraycopy(ida, 0, s_input, offset, ida.length);
		offset+=ida.length;
		System.arraycopy(id, 0, s_input, offset, id.length);
		offset+=id.length;
		System.arraycopy(Ra_point, 1, s_input, offset, Ra_point.length-1);
		offset+=(Ra_point.length-1);
		System.arraycopy(Rb_point, 1, s_input, offset, Rb_point.length-1);
		offset+=(Rb_point.length-1);
		
		hashObject.reset();
		hashObject.update(s_input, 0, offset);
		byte[] s_input_Hash = hashObject.doFinal();
		
		byte[] kdf_input2 = new byte[1+GRa_point.length+s_input_Hash.length];
		kdf_input2[0]=(byte)0x82;
		
		offset=1;
		System.arraycopy(GRa_point, 0, kdf_input2, offset, GRa_point.length);
		offset+=GRa_point.length;
		System.arraycopy(s_input_Hash, 0, kdf_input2, offset, s_input_Hash.length);
		offset+=s_input_Hash.length;
		
		hashObject.reset();
		hashObject.update(kdf_input2, 0, offset);
		byte[] out=hashObject.doFinal();
		this.Sb=out;
		kdf_input2[0]=(byte)0x83;
		hashObject.reset();
		hashObject.update(kdf_input2, 0, offset);
		out=hashObject.doFinal();
		this.Sa=out;
		return kdf_out;
	}
	
	public byte[] receiverKeyexchange(boolean isresponder,EncryptUserKey userKey,byte[] ida,byte[] Ra_in,
			int Klen) throws PkiException{
		return receiverKeyexchange(isresponder,userKey,ida,Ra_in,Klen,null);
	}
	
	public byte[] receiverKeyexchange(EncryptUserKey userKey,byte[] ida,byte[] Ra_in,
			int Klen,net.belrerix.pki.encoding.asn1.pki.SecureRandomGenerator rnd) throws PkiException{
		return receiverKeyexchange(false,userKey,ida,Ra_in,Klen,rnd);
	}
	
	public byte[] receiverKeyexchange(EncryptUserKey userKey,byte[] ida,byte[] Ra_in,
			int Klen) throws PkiException{
		return receiverKeyexchange(false,userKey,ida,Ra_in,Klen,null);
	}
	
	public byte[] getRb(){
		return this.Rb;
	}
	public byte[] getSa(){
		return this.Sa;
	}
	public byte[] getSb(){
		return this.Sb;
	}
	
	public byte[] senderKeyexchange(EncryptUserKey userKey,byte[] ida,byte[] Rb_in,byte[] Sb_in,int Klen) throws PkiException{
		// Requires an earlier senderStep1 on this same object, which set ra and Ra.
		if(ra==null) throw new PkiException("no ra");
		// Without Sb_in the key is returned unchecked and Sa stays unset. A supplied Sb_in must be
		// exactly one hash long, which also bounds the comparison loop below.
		boolean check =(Sb_in!=null);
		if(Sb_in!=null)
			if(Sb_in.length!=hashObject.getHashLength()) throw new PkiException("Sb length mismatch");
		
		BigInteger a=this.ra;
		Point Rb = null;
		
		Point point = EncryptMasterKey.G;
		ECCPublicKey pk= ECCPublicKey.Parse(point.getCurve(), Rb_in);
		if(pk==null) throw new PkiException("bad sender Ra");
		Rb=pk.getPoint();
		byte[] Rb_point=Rb.encode();
		
		// gra is g raised to the stored ra, grb pairs the private key with Rb, and grab is grb
		// raised to ra. In the KDF buffer they occupy the same slots as GRa, gr and GRaR on the
		// responder side.
		Fq12 gra = userKey.getMasterKey().g.exp(a);
		Fq12 grb = userKey.getPrivatekey().pair(Rb);
		Fq12 grab = grb.exp(a);
		
		byte[] gra_point = gra.encode();
		byte[] grb_point = grb.encode();
		byte[] grab_point = grab.encode();
		
		byte[] id=userKey.getId();
		
		byte[] kdf_inputs = new byte[id.length+ida.length+Ra.length+Rb_point.length+
		                     			gra_point.length+grb_point.length+grab_point.length-2];
		int offset=0;
		System.arraycopy(id, 0, kdf_inputs, offset, id.length);
		offset+=id.length;
		System.arraycopy(ida, 0, kdf_inputs, offset, ida.length);
		offset+=ida.length;
		System.arraycopy(Ra, 1, kdf_inputs, offset, Ra.length-1);
		offset+=(Ra.length-1);
		System.arraycopy(Rb_point, 1, kdf_inputs, offset, Rb_point.length-1);
		offset+=(Rb_point.length-1);
		System.arraycopy(gra_point, 0, kdf_inputs, offset, gra_point.length);
		offset+=gra_point.length;
		System.arraycopy(grb_point, 0, kdf_inputs, offset, grb_point.length);
		offset+=grb_point.length;
		System.arraycopy(grab_point, 0, kdf_inputs, offset, grab_point.length);
		offset+=grab_point.length;
		
		byte[] kdf_out = ECCPublicKey.KDF(hashObject, kdf_inputs, Klen);
		if(check==false) return kdf_out;
		
		// Sb is recomputed from prefix 0x82, gra and a digest of grb, grab, id, ida, Ra and Rb,
		// then compared byte by byte. Any difference throws before Sa is derived with prefix 0x83.
		byte[] s_input = new byte[kdf_inputs.length-gra_point.length];
		offset=0;
		System.arraycopy(grb_point, 0, s_input, offset, grb_point.length);
		offset+=grb_point.length;
		System.arraycopy(grab_point, 0, s_input, offset, grab_point.length);
		offset+=grab_point.length;
		System.arraycopy(id, 0, s_input, offset, id.length);
		offset+=id.length;
		System.arraycopy(ida, 0, s_input, offset, ida.length);
		offset+=ida.length;
		System.arraycopy(Ra, 1, s_input, offset, Ra.length-1);
		offset+=(Ra.length-1);
		System.arraycopy(Rb_point, 1, s_input, offset, Rb_point.length-1);
		offset+=(Rb_point.length-1);
		
		hashObject.reset();
		hashObject.update(s_input, 0, offset);
		byte[] s_input_Hash = hashObject.doFinal();
		
		byte[] kdf_input2 = new byte[1+gra_point.length+s_input_Hash.length];
		kdf_input2[0]=(byte)0x82;
		
		offset=1;
		System.arraycopy(gra_point, 0, kdf_input2, offset, gra_point.length);
		offset+=gra_point.length;
		System.arraycopy(s_input_Hash, 0, kdf_input2, offset, s_input_Hash.length);
		offset+=s_input_Hash.length;
		hashObject.reset();
		hashObject.update(kdf_input2, 0, offset);
		
		byte[] out=hashObject.doFinal();
		this.Sb=out;

		boolean isequal=true;
		for(int i=0;i<Sb.length;i++){
			if(Sb_in[i]!=Sb[i]) isequal=false;
		}
		if(!isequal) throw new PkiException("Sb mismatch");
		kdf_input2[0]=(byte)0x83;
		hashObject.reset();
		hashObject.update(kdf_input2, 0, offset);
		out=hashObject.doFinal();
		this.Sa=out;
		return kdf_out;
	}
	
	public byte[] senderKeyexchange(EncryptUserKey userKey,byte[] ida,byte[] Rb_in,
			int Klen) throws PkiException{
		return senderKeyexchange(userKey,ida,Rb_in,null,Klen);
	}

}
