/*
 * Exposes a node of a PolicyTree through the java.security.cert.PolicyNode interface without
 * copying the tree. tree.tree is a list of levels, each a list of PolicyTreeNode, and the parent
 * and depth are found by scanning those levels for the wrapped node by reference. Each call that
 * returns nodes builds fresh wrappers, so two PolicyNode objects for one tree node are not the
 * same reference.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.ASN1Exception;

final class PolicyNode implements java.security.cert.PolicyNode {
	private PolicyTree tree;
	private PolicyTreeNode treeNode;

	PolicyNode(PolicyTree tree, PolicyTreeNode treeNode) {
		this.tree = tree;
		this.treeNode = treeNode;
	}

	@Override
	public java.security.cert.PolicyNode getParent() {
		// Looks through every child list of every node for this exact treeNode; the first holder
		// found is the parent, and a node held by none gives null.
		for (int i = 0, count = tree.tree.size(); i < count; i++) {
			ArrayList<PolicyTreeNode> list = tree.tree.get(i);
			for (int j = 0; j < list.size(); j++) {
				PolicyTreeNode node = list.get(j);
				ArrayList<PolicyTreeNode> childList = node.childList;
				for (int k = 0; k < childList.size(); k++)
					if (childList.get(k) == treeNode)
						return new PolicyNode(tree, node);
			}
		}
		return null;
	}

	@Override
	public Iterator<? extends java.security.cert.PolicyNode> getChildren() {
		ArrayList<PolicyTreeNode> list = treeNode.childList;
		if (list == null) {
			// A node with no child list yields an empty iterator, not null.
			return Arrays.asList(new java.security.cert.PolicyNode[0]).iterator();
		}
		int count = list.size();
		PolicyNode[] node = new PolicyNode[count];
		for (int i = 0; i < count; i++) {
			node[i] = new PolicyNode(tree, list.get(i));
		}
		return Arrays.asList(node).iterator();
	}

	@Override
	public int getDepth() {
		// Depth is the index of the level that holds this node, so a node in level 0 reports 0,
		// and -1 is returned if no level holds it.
		for (int i = 0, count = tree.tree.size(); i < count; i++) {
			ArrayList<PolicyTreeNode> list = tree.tree.get(i);
			for (int j = 0; j < list.size(); j++) {
				if (list.get(j) == treeNode)
					return i;
			}
		}
		return -1;
	}

	@Override
	public String getValidPolicy() {
		return treeNode.valid_policy;
	}

	@Override
	public Set<? extends java.security.cert.PolicyQualifierInfo> getPolicyQualifiers() {
		ArrayList<PolicyQualifierInfo> list = treeNode.qualifier_set;
		// No qualifier list gives null, not an empty set; each qualifier is re-encoded to DER for
		// the JDK class, and one whose encoding throws is left out.
		if (list == null)
			return null;
		int count = list.size();
		Set<java.security.cert.PolicyQualifierInfo> infos = new HashSet<java.security.cert.PolicyQualifierInfo>();
		for (int i = 0; i < count; i++) {
			PolicyQualifierInfo info = list.get(i);
			try {
				infos.add(new java.security.cert.PolicyQualifierInfo(info
						.getASN1Object().encode()));
			} catch (ASN1Exception e) {
			} catch (IOException e) {
			} catch (PkiException e) {
			}
		}
		return infos;
	}

	@Override
	public Set<String> getExpectedPolicies() {
		ArrayList<String> list = treeNode.expected_policy_set;
		// The list is copied into a new HashSet, so duplicate policies collapse to one.
		if (list == null)
			return null;
		Set<String> policies = new HashSet<String>();
		for (int i = 0, count = list.size(); i < count; i++) {
			policies.add(list.get(i));
		}
		return policies;
	}

	@Override
	public boolean isCritical() {
		return treeNode.isCritical;
	}
}
