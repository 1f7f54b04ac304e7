/*
 * Applies URI name constraints, subtree type 6, to a certificate's names. The public check sends
 * each URI name through every subtree via the private check, which compares the URI host with the
 * subtree as an exact host or a dot-prefixed suffix. A permitted pass needs at least one hit per
 * name. An excluded pass fails on any hit, and also fails on an empty subtree list.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.net.URI;
import java.net.URISyntaxException;

import net.belrerix.pki.PkiException;

public class UniformResourceIdentifierConstraintsChecker implements NameConstraintsChecker {
	private UniformResourceIdentifierConstraintsChecker() {
	}

	public static UniformResourceIdentifierConstraintsChecker getInstance() {
		return new UniformResourceIdentifierConstraintsChecker();
	}

	@Override
	public boolean match(GeneralSubtree gs) {
		try {
			// 6: uniformResourceIdentifier
			if (gs.getBase().getType() != 6) {
				return false;
			}

			return true;
		} catch (PkiException e) {
			return false;
		}
	}

	@Override
	public boolean check(boolean permitted, GeneralSubtree[] subtrees, GeneralNames gns, X500Name subject)
			throws PkiException {
		// 无限制项，通过
		if (gns == null) {
			return true;
		}

		int num = gns.size();
		for (int i = 0; i < num; i++) {
			GeneralName itemName = gns.get(i);

			// 不是uri名称，通过
			if (itemName.getType() != 6) {
				continue;
			}

			// 拥有uri名称项的任何一个黑名单subtree，都不能作为可信依据
			String itemValue = itemName.getURI();

			boolean match = false;
			for (GeneralSubtree subtree : subtrees) {
				GeneralName base = subtree.getBase();
				if (base.getType() != 6) {
					// A non-URI subtree aborts the whole check instead of being skipped.
					throw new UnsupportedNameConstraintsException("subtree not uri");
				}

				if (this.check(permitted, base.getURI(), itemValue)) {
					match = true;
				} else {
					if (!permitted) {
						return false;
					}
				}
			}

			if (!match) {
				return false;
			}
		}

		return true;
	}

	private boolean hostIsIp(String host) {
		if (host.length() > 2) {
			if (host.charAt(0) == '[' && host.charAt(host.length() - 1) == ']') {
				return true;
			}
		}

		// Bracketed hosts are taken as IPv6 literals. Otherwise only dotted-quad digits match,
		// with no range check on each part.
		return host.matches("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$");
	}

	/**
	 * Returns whether the URI passes one subtree: true on a hit when permitted and true on a miss
	 * when excluded. A hostless or IP-host URI returns false in both modes.
	 */
	private boolean check(boolean permitted, String subtree, String uri) throws PkiException {
		if (subtree.length() == 0) {
			throw new NameConstraintsException("bad uri constraint");
		}

		URI u = null;
		try {
			u = new URI(uri);
		} catch (URISyntaxException e) {
			throw new PkiException("bad uri,error msg:" + e.getMessage());
		}

		String host = u.getHost();
		if (host == null) {// 不含host项的uri，都不能作为可信依据
			return false;
		}

		if (this.hostIsIp(host)) // ip情况下，都不能作为可信依据
		{
			return false;
		}

		// 非"."开头的host部分，此类约束项只能允许认证相同的host部分
		if (subtree.charAt(0) != '.') {
			if (subtree.equalsIgnoreCase(host)) {
				if (permitted) {
					return true;
				}

				return false;
			}

			if (permitted) {
				return false;
			}

			return true;
		}

		// 以"."开头的host部分，代表host部分最右侧以subtree内容为结尾的都是合法host
		int index = host.toLowerCase().lastIndexOf(subtree.toLowerCase());

		if (index == 0) {
			throw new PkiException("bad uri host name part,begin with .");
		} else if (index != -1 && index + subtree.length() == host.length()) {
			if (permitted) {
				return true;
			}

			return false;
		}

		if (permitted) {
			return false;
		}

		return true;
	}
}
