/*
 * Holds one node of the policy tree that PolicyTree builds: its valid policy, the policies
 * expected below it, its qualifiers, a criticality flag and its children. PolicyTree reads and
 * writes the fields directly, and several lists here may be shared with other nodes.
 * toPolicyInformation turns a node back into a PolicyInformation for output.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;

import net.belrerix.pki.PkiException;

class PolicyTreeNode
{
	/*
	 * 为了使用方便，字段直接访问，没有相应的set.get函数
	 */
	String valid_policy;
	ArrayList<String> expected_policy_set;
	ArrayList<PolicyQualifierInfo> qualifier_set;
	ArrayList<PolicyTreeNode> childList;
	boolean isCritical;
	
	/**
	 * The root node: anyPolicy as both valid and expected policy, no qualifiers, not critical.
	 */
	PolicyTreeNode()
	{
		valid_policy = "2.5.29.32.0";
		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add("2.5.29.32.0");
		qualifier_set = new ArrayList<PolicyQualifierInfo>();
		childList = new ArrayList<PolicyTreeNode>();
		isCritical = false;
	}
	
	PolicyTreeNode(boolean isCritical, String policyOid, PolicyQualifiers pqs) throws PkiException
	{
		this.isCritical = isCritical;
		valid_policy = policyOid;
		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add(policyOid);
		qualifier_set = new ArrayList<PolicyQualifierInfo>();
		// Qualifiers are copied one by one into a fresh list; a null PolicyQualifiers leaves the
		// list empty.
		if(pqs != null)
		{
			int count = pqs.size();
			for(int i = 0; i < count; ++i)
			{
				qualifier_set.add(pqs.get(i));
			}
		}
		childList = new ArrayList<PolicyTreeNode>();
	}
	
	PolicyTreeNode(boolean isCritical, String policyOid, ArrayList<PolicyQualifierInfo> qualifier_set)
	{
		this.isCritical = isCritical;
		valid_policy = policyOid;
		expected_policy_set = new ArrayList<String>();
		expected_policy_set.add(policyOid);
		// Stores the caller's list itself, so the node shares qualifiers with the node it was
		// modelled on.
		this.qualifier_set = qualifier_set;
		childList = new ArrayList<PolicyTreeNode>();
	}

	/**
	 * 判断expected policy set是否包含policyOid
	 * 
	 * @param policyOid
	 * @return true:包含,false:不包含
	 */
	boolean isExpectedPolicy(String policyOid)
	{
		int count = expected_policy_set.size();
		for(int i = 0; i < count; ++i)
		{
			if(policyOid.equals(expected_policy_set.get(i)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 判断是否子节点中已经包含该policy
	 * 
	 * @param policyOid
	 * @return true:包含,false:不包含
	 */
	boolean isInChild(String policyOid)
	{
		int count = childList.size();
		for(int i = 0; i < count; ++i)
		{
			// Compares against each child's valid policy, not its expected set.
			if(policyOid.equals(childList.get(i).valid_policy))
			{
				return true;
			}
		}
		return false;
	}
	
	void addChild(PolicyTreeNode node)
	{
		childList.add(node);
	}
	
	/**
	 * 更新
	 * 
	 * @param policyOid valid_policy
	 * @param expectedPolicyOid expected_policy_set
	 */
	void update(String policyOid, ArrayList<String> expectedPolicyOid)
	{
		valid_policy = policyOid;
		// The list is stored as given, not copied.
		expected_policy_set = expectedPolicyOid;
	}
	
	/**
	 * 转换为PolicyInformation供外部调用
	 * 
	 * @return PolicyInformation
	 * @throws PkiException
	 */
	PolicyInformation toPolicyInformation() throws PkiException
	{
		String policyIdentifier = valid_policy;
		PolicyQualifiers policyQualifiers = null; 
		int count = qualifier_set.size();
		// With no qualifiers, null is passed instead of an empty PolicyQualifiers, whose
		// getASN1Object would throw.
		if(0 != count)
		{
			policyQualifiers = new PolicyQualifiers();
			for(int i = 0; i < count; ++i)
			{
				policyQualifiers.add(qualifier_set.get(i));
			}
		}
		PolicyInformation policyInfo = new PolicyInformation(policyIdentifier, policyQualifiers);
		return policyInfo;
	}
}
