/*
 * Checks the URIs in a certificate's subject alternative names against URI-type name-constraint
 * subtrees. match tells whether a subtree's base is a URI (GeneralName type 6). check walks every
 * URI name and tests it against each subtree through the private check, which uses hostIsIp. Only
 * the URI host is compared; scheme, port and path play no part, and the subject X500Name is not
 * read.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.net.URI;
import java.net.URISyntaxException;

import net.belrerix.pki.PkiException;

/**
 * 限制名-URI类型检查器
 */
public class UniformResourceIdentifierConstraintsChecker implements NameConstraintsChecker {
	private UniformResourceIdentifierConstraintsChecker() {
	}
	@SuppressWarnings("javadoc")
	public static UniformResourceIdentifierConstraintsChecker getInstance() {
		// Returns a new instance on each call; the checker keeps no state.
		return new UniformResourceIdentifierConstraintsChecker();
	}
	@Override
	public boolean match(GeneralSubtree subtree) {
		try {
			GeneralName base = subtree.getBase();
			// 6: uniformResourceIdentifier
			if (base.getType() != 6) {
				return false;
	    	}
	    	return true;
		} 
		catch (PkiException e) {
			// 不可能发生的意外
			return false;
		}
	}
	/**
	 * Returns true when there are no alternative names or none is a URI. Each URI needs at least
	 * one subtree that returns true. On an excluded list, any subtree returning false ends the
	 * whole check with false. A subtree base that is not a URI throws
	 * UnsupportedNameConstraintsException.
	 */
	@Override
	public boolean check(
			boolean isPermitted,
			GeneralSubtree[] subtrees,
			GeneralNames subAtlName,
			X500Name subject) throws PkiException {
		// 对于URI类型的检查是非常困难的，这里只实现了简单的检查。
		// 获取证书的alt_name里的所有uri
		int count;

		if (subAtlName != null) {
			count = subAtlName.size();
			for (int i=0; i<count; i++) {
				GeneralName gn = subAtlName.get(i);
				int type = gn.getType();
				// 6: uniformResourceIdentifier
				if (type == 6) {
					String uri = gn.getURI();

		    		// 遍历subtrees里的每一项限制，只要至少一项通过，便说明uri是符合的
		    		// 一项都不通过，便说明uri不符合
		    		boolean checkSuccess = false;
		    		for (GeneralSubtree subtree : subtrees) {
		    			GeneralName base = subtree.getBase();
		    			if (base.getType() != 6) {
		    				// 没法继续做，至少发现了一个不支持的类型
		    				throw new UnsupportedNameConstraintsException("subtree not uri");
		    			}
		    			String uriConstraint = base.getURI();
		    			if (check(isPermitted, uriConstraint, uri)) {
		    				// 至少有一项通过
		    				checkSuccess = true;
		    			}
		    			else {
		    				// On an excluded list, false from the inner check means the host lies
		    				// inside that subtree, so the URI is rejected at once.
		    				if (!isPermitted) {
		    					return false;
		    				}
		    			}
		    		}
		    		if (!checkSuccess) {
		    			return false;
		    		}
				}
			}
		}
		else {
			return true;
		}
		return true;
	}
	private boolean hostIsIp(String host) {
		// 长度不大于2的肯定不是
		if (host.length() <= 2) {
			return false;
		}
		// IPv6地址在host里肯定以[开始，以]结束
		if (host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
			return true;
		}
		// IPv4地址
		String regex = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$";
		return host.matches(regex);
	}
	/**
	 * True means the URI passes this one subtree: for a permitted list the host must match, and
	 * for an excluded list it must not. An empty constraint or an unparsable URI throws. A URI
	 * with no host, or with an IP host, returns false whichever kind of list is used.
	 */
	private boolean check(
			boolean isPermitted,
			String uriConstraint,
			String uri
			) throws PkiException {
		if (uriConstraint.length() == 0) {
			throw new NameConstraintsException("bad uri constraint");
		}
		java.net.URI uriObj = null;
		try {
			uriObj = new java.net.URI(uri);
		} catch (URISyntaxException e) {
			throw new PkiException("bad uri,error msg:" + e.getMessage());
		}
		String host = uriObj.getHost();
		if (host == null) {
			return false;
		}

		if (hostIsIp(host)) {
			return false;
		}

		// 下面是对各种不同限制进行的检查
		// 如果开头是个.，则判断是否以限制名结尾
		// 如果不是，则判断是否是限定名

		// 以.作为开始
		if (uriConstraint.charAt(0) == '.') {
			int index = host.toLowerCase().lastIndexOf(uriConstraint.toLowerCase());
			// 在最开始位置找到不符合
			if (index == 0) {
				throw new PkiException("bad uri host name part,begin with .");
			}
			// 找到了结尾
			if (index != -1 && host.toLowerCase().endsWith(uriConstraint.toLowerCase())) {
				// 还要继续验证，是否是作为子域名的方式而存在，验证略
				// 当前不验证

				// 对于我们已经找到了结尾，如果是允许的，说明uri的host名是
				// 允许的，而如果是拒绝的，说明uri的host名是拒绝的
				if (isPermitted) {
					return true;
				}
				// 找到结尾，使用的是禁止名单，则说明被禁止
				return false;
			}
			// 不符合，未找到，如果是允许的，意味着当前uri不合法而通不过
			// 从而导致整个证书不合法
			if (isPermitted) {
				return false;
			}
			// 不符合，但使用的是禁止语句，则说明通过
			return true;
		}

		// 不是以点起始的时候用的限制规则
		// 只能是一个完整的域名相同
		if (uriConstraint.equalsIgnoreCase(host)) {
			if (isPermitted) {
				return true;
			}
			return false;
		}
		// 不相等的时候
		if (isPermitted) {
			return false;
		}
		return true;
	}
}
