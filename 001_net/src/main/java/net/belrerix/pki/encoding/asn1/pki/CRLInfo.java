/*
 * Keeps a base CRL and an optional delta CRL for one certificate, chained through next when more
 * than one CRL applies. Its methods walk the chain from the current node. getReasonsMask ORs
 * together every base CRL's reasons mask. getRevokeInfoSource turns each base CRL, and its delta
 * CRL where present, into RevokeInfoSource entries in chain order.
 */
package net.belrerix.pki.encoding.asn1.pki;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.RevokeInfoSource;

/**某个证书使用的CRL信息*/
class CRLInfo{
	//证书废除列表
	private X509CRL baseCrl;
	//增量基准信息列表
	private X509CRL deltaCrl;
	//多CRL使用
	private CRLInfo next;
	CRLInfo(X509CRL baseCrl, X509CRL deltaCrl){
		this.baseCrl = baseCrl;
		this.deltaCrl = deltaCrl;
		next = null;
	}
	//获取baseCrl,有可能是null
	X509CRL getBaseCRL(){
		return baseCrl;
	}
	//获取deltaCrl,有可能是null
	X509CRL getDeltaCRL(){
		return deltaCrl;
	}
	
	/**设置某个证书的增量证书废除列表*/
	void setDeltaCrl(X509CRL deltaCrl){
		this.deltaCrl = deltaCrl;
	}
	
	//多CRL使用，用于证书有多个证书废除列表分发点或者有多个分发点的情况
	void add(CRLInfo info){
		// Links a single successor; a second call replaces the earlier one rather than appending
		// to the end of the chain.
		next = info;
	}
	
	//多CRL使用
	CRLInfo getNext(){
		return next;
	}
	
	/**获取reasons mask*/
	int getReasonsMask(){
		int result = 0;
		CRLInfo current = this;
		while(current != null){
			try {
				result |= current.baseCrl.getReasonsMask();
			} catch (PkiException e) {//覆盖用扩展解释属性不过
			}
			current = current.next;
		}
		return result;
	}
	
	/**获取指定crl相关的RevokeInfoSource*/
	RevokeInfoSource getOneRevokeInfoSource(X509CRL baseCrl) throws PkiException{
		return new RevokeInfoSource(1, baseCrl.derEncode());
	}
	
	/**获取如果生成RevokeInfoSource数组的话那么数组的个数*/
	int getRevokeSourceCount(){
		int result = 0;
		CRLInfo current = this;
		while(current != null){
			if (current.deltaCrl != null){
				// Example: two nodes, the first with a delta CRL and the second without, give 2 +
				// 1 = 3. This matches the array filled below as base1, delta1, base2.
				result += 2;
			} else {
				result += 1;
			}
			current = current.next;
		}
		return result;
	}
	
	/**获取对应crl的RevokeInfoSource数组*/
	RevokeInfoSource[] getRevokeInfoSource() throws PkiException{
		// The array is sized by the same walk that fills it, so the index never runs past the end
		// while the chain is left unchanged between the two walks.
		RevokeInfoSource []result = new RevokeInfoSource[getRevokeSourceCount()];
		CRLInfo current = this;
		int index = 0;
		while(current != null){
			result[index] = getOneRevokeInfoSource(current.baseCrl);
			index++;
			if (current.deltaCrl != null){
				result[index] = getOneRevokeInfoSource(current.deltaCrl);
				index++;
			}
			current = current.next;
		}
		return result;
	}
}
