/*
 * Applies iPAddress name constraints to the iPAddress entries of a subject alternative name,
 * ignoring the subject and other entry types. Each subtree base must be an iPAddress of 8 or 32
 * bytes, an address plus a mask for IPv4 or IPv6. A permitted list needs one covering subtree per
 * entry; an excluded list fails on the first covering one.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;

public class IPAddressConstraintsChecker implements NameConstraintsChecker{

	private IPAddressConstraintsChecker(){}
	public static IPAddressConstraintsChecker getInstance(){
		return new IPAddressConstraintsChecker();
	}

	@Override
	public boolean match(GeneralSubtree subtree) {
		
		try{
			GeneralName base=subtree.getBase();
			//7: iPAddress
			if(base.getType()!=7){
				return false;
			}
			return true;
		}catch(PkiException e){
			return false;
		}
	}

	@Override
	public boolean check(boolean isPermitted,GeneralSubtree[] subtrees,GeneralNames subAtlName, X500Name subject) throws PkiException {
		
		//1.检查可选名称
		if(subAtlName!=null){
			
			int count=subAtlName.size();
			for(int i=0;i<count;i++){
				GeneralName gn=subAtlName.get(i);
				int type=gn.getType();
				if(type==7){
					
					byte[] ip=gn.getIPAddress();
					
					boolean checkSuccess=false;
					
					for(GeneralSubtree subtree : subtrees){
						
						GeneralName base=subtree.getBase();
						if(base.getType()!=7){
							throw new UnsupportedNameConstraintsException("subtree not ipaddress");
						}
						
						byte[] ipConstraint=base.getIPAddress();
						if(ipConstraint.length!=8 && ipConstraint.length!=32){
							throw new UnsupportedNameConstraintsException("not ipv4 or ipv6 constraint");
						}
						
						if(check(isPermitted,ipConstraint,ip)){
							checkSuccess=true;
						}else if(!isPermitted){
							return false;
						}
						
					}
					
					if(!checkSuccess){
						return false;
					}
					
				}
			}
			
		}

		return true;
	}
	
	// ipConstraint is the address followed by the mask, each as long as ip
	private boolean match(byte[] ipConstraint,byte[] ip){
		
		// An entry of the other address family never matches, for example a 4-byte address against
		// a 32-byte constraint.
		if(ip.length*2!=ipConstraint.length){
			return false;
		}
		
		for(int i=0;i<ip.length;i++){
			int ipByte=ip[i];
			int mask=ipConstraint[i+ip.length];
			int t=ipByte&mask;
			byte bt=(t>127) ? (byte)(t-256) : (byte)t;
			
			if(bt!=ipConstraint[i])return false;
		}
		
		return true;
		
	}
 	
	private boolean check(boolean isPermitted,byte[] ipConstraint,byte[] ip) throws PkiException{
		
		if(match(ipConstraint,ip)){
			if(isPermitted){
				return true;
			}else{
				return false;
			}
		}
		
		if(isPermitted){
			return false;
		}else{
			return true;
		}
		
	}
	
	
	
}
