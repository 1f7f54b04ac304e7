/*
 * Builds and prunes a certificate policy tree level by level, where each level is a list of nodes
 * and level 0 holds a single anyPolicy root. A caller appends one level per CertificatePolicies
 * extension with procCertificatePolicies. It may then rewrite the last level with
 * procPolicyMappings or drop mapped policies with procLastPolicyMappings. Next it calls
 * intersection with the user's initial policy set to delete unwanted nodes, and finally reads the
 * result with getPolicySet. Nodes are linked both through the level lists and through each
 * parent's childList, so every removal updates both.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.belrerix.pki.PkiException;

/**
 * 策略树
 *
 */
class PolicyTree
{
	/**
	 * 保存PolicyTree, tree.size() - 1为最后一层索引
	 */
	ArrayList<ArrayList<PolicyTreeNode>> tree = new ArrayList<ArrayList<PolicyTreeNode>>();
	
	/**
	 * intersection处理后保留的有效策略节点
	 */
	ArrayList<PolicyTreeNode> valid_policy_node_set;
	
	/**
	 * Seeds level 0 with the default node, whose valid and expected policy are both anyPolicy, so
	 * the first certificate's policies have a parent to attach to.
	 */
	PolicyTree()
	{
		//根节点为anyPolicy
		PolicyTreeNode root = new PolicyTreeNode();
		ArrayList<PolicyTreeNode> list = new ArrayList<PolicyTreeNode>();
		list.add(root);
		tree.add(list);
	}
	
	/**
	 * 修改新的树结构，除了第一层和最后一层
	 * 
	 * @param isCritical 是否为critical
	 * @param cp CertificatePolicies扩展
	 * @param inhibitAnyPolicy PolicyTree当前的inhibitAnyPolicy
	 * @return PolicyTree是否生成成功
	 * @throws PkiException
	 */
	boolean procCertificatePolicies(boolean isCritical, CertificatePolicies cp, boolean inhibitAnyPolicy) throws PkiException
	{
		int count = cp.size();
		boolean success = false;
		// The deepest level; new nodes are only ever hung below it.
		int index = tree.size() - 1;
		//得到最后一层树结构
		ArrayList<PolicyTreeNode> lastNodeList = tree.get(index);
		//建立一个新的树结构列表
		ArrayList<PolicyTreeNode> newNodeList = new ArrayList<PolicyTreeNode>();
		for(int i = 0; i < count; ++i)
		{
			// Every PolicyInformation is tried even after one succeeds; a single attached node is
			// enough for success.
			if(procPolicyInformation(isCritical, lastNodeList, newNodeList, cp.get(i), inhibitAnyPolicy))
			{
				success = true;
			}
		}
		// Nodes are attached to parents only when success is set, so on false the tree is left
		// exactly as it was and no empty level is added.
		if(success) tree.add(newNodeList);
		return success;
	}
	
	/**
	 * 根据一个CertificatePolicies的一个PolicyInformation创建一个新节点
	 * 
	 * @param isCritical 是否为critical
	 * @param lastNodeList 树中最后一层的节点列表
	 * @param newNodeList 新节点列表
	 * @param policyInfo PolicyInformation
	 * @param inhibitAnyPolicy PolicyTree当前的inhibitAnyPolicy
	 * @return 是否处理成功
	 * @throws PkiException
	 */
	boolean procPolicyInformation(boolean isCritical, ArrayList<PolicyTreeNode> lastNodeList, ArrayList<PolicyTreeNode> newNodeList, 
						PolicyInformation policyInfo, boolean inhibitAnyPolicy) throws PkiException
	{
		String policyOid = policyInfo.getPolicyIdentifier();
		//特殊情况, 如果是anyPolicy, 且未禁止anyPolicy
		if(policyOid.equals("2.5.29.32.0"))
		{
			// With anyPolicy inhibited an anyPolicy entry attaches nothing and reports failure.
			if(inhibitAnyPolicy)
			{
				return false;
			}
			
			int count = lastNodeList.size();
			boolean success = false;
			for(int i = 0; i < count; ++i)
			{
				PolicyTreeNode node = lastNodeList.get(i);
				int expectedPolicyCount = node.expected_policy_set.size();
				// Every expected policy of a parent that is not yet a child's valid policy becomes
				// a new child carrying the anyPolicy entry's qualifiers; for example, a parent
				// expecting {A, B} that already has child A gains only B.
				for(int j = 0; j < expectedPolicyCount; ++j)
				{
					String expectedPolicy = node.expected_policy_set.get(j);
					if(!node.isInChild(expectedPolicy))
					{
						PolicyTreeNode childNode = new PolicyTreeNode(isCritical, expectedPolicy, policyInfo.getPolicyQualifiers());
						node.addChild(childNode);
						newNodeList.add(childNode);
						success = true;
					}
				}
			}
			return success;
		}
		/*
		 * 如果父节点的expected_policy_set包含policy, 那么创建PolicyInformation一个孩子节点,
		 * 
		 * valid policy为policy, 
		 * expected policy set为 {policy} 
		 */
		PolicyTreeNode childNode = new PolicyTreeNode(isCritical, policyOid, policyInfo.getPolicyQualifiers());
		// One node object is attached to every parent whose expected set names the policy, so the
		// same node can sit in several childLists.
		int count = lastNodeList.size();
		boolean success = false;
		for(int i = 0; i < count; ++i)
		{
			PolicyTreeNode node = lastNodeList.get(i);
			if(node.isExpectedPolicy(policyOid))
			{
				node.addChild(childNode);
				newNodeList.add(childNode);
				success = true;
			}
		}
		/*
		 * 如果没找到expected_policy_set包含policy的父节点, 且父节点的valid_policy为"2.5.29.32.0",
		 * 那么创建如下孩子节点
		 * 
		 * valid policy为policy, 
		 * expected policy set为 {policy} 
		 */
		if(!success && !inhibitAnyPolicy)
		{
			// Fallback only when no parent expected the policy and anyPolicy is not inhibited: the
			// same node becomes a child of every parent whose valid policy is anyPolicy.
			for(int i = 0; i < count; ++i)
			{
				PolicyTreeNode node = lastNodeList.get(i);
				if(node.valid_policy.equals("2.5.29.32.0"))
				{
					node.addChild(childNode);
					newNodeList.add(childNode);
					success = true;
				}
			}
		}
		return success;
	}
	
	/**
	 * 修改新的树结构，除了最后一层
	 * 
	 * @param pmExts 需要处理的PolicyMappings扩展
	 * @throws PkiException
	 */
	void procPolicyMappings(PolicyMappingsExtension pmExts) throws PkiException
	{
		int index = tree.size() - 1;
		//得到最后一层树结构
		ArrayList<PolicyTreeNode> lastNodeList = tree.get(index);
		// Mappings are grouped by issuer policy first, so each issuer policy is handled once with
		// all of its subject policies.
		HashMap<String, ArrayList<String>> map = toPolicyMappingInfo(pmExts);
		Set<String> keySet = map.keySet();
		Iterator<String> it = keySet.iterator();
		boolean done = false;
		ArrayList<String> unmatched = new ArrayList<String>();
		while(it.hasNext())
		{
			String issuerPolicy = it.next();
			// An issuer policy counts as matched when some last-level node carries it as valid
			// policy; the others are kept for the anyPolicy pass below.
			if(procPolicyMapping(lastNodeList, issuerPolicy, map.get(issuerPolicy)))
			{
				done = true;
			}
			else
			{
				unmatched.add(issuerPolicy);
			}
		}
		/*
		 * 处理anyPolicyMapping
		 * 对每个没有被找到的issuer policy, 其所有的subjcet policy都要被
		 * 拷贝为issuer policy
		 */
		if(!done || unmatched.size() > 0)
		{
			// Each unmatched issuer policy becomes a new last-level node modelled on the last
			// level's anyPolicy node; with an empty mapping extension nothing runs.
			it = unmatched.iterator();
			while(it.hasNext())
			{
				String issuerPolicy = it.next();
				procAnyPolicyMapping(lastNodeList, issuerPolicy, map.get(issuerPolicy));
			}
		}
	}
	
	/**
	 * 格式化PolicyMappingInfo
	 * 
	 * 格式化为HashMap<issuer_domain_policy, {subject_domain_policy}>
	 * 
	 * @param pmExts PolicyMappings扩展对象
	 * @return PolicyMappingInfo
	 * @throws PkiException
	 */
	HashMap<String, ArrayList<String>> toPolicyMappingInfo(PolicyMappingsExtension pmExts) throws PkiException
	{
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		int count = pmExts.size();
		for(int i = 0; i < count; ++i)
		{
			PolicyMapping policyMapping = pmExts.get(i);
			String issuerPolicy = policyMapping.getIssuerDomainPolicy();
			String subjcetPolicy = policyMapping.getSubjectDomainPolicy();
			// Mappings (A to X), (A to Y), (B to Z) give {A: [X, Y], B: [Z]}; a pair repeated is
			// kept twice, so (A to X) twice gives [X, X].
			ArrayList<String> list = map.get(issuerPolicy);
			if(list == null)
			{
				list = new ArrayList<String>();
				list.add(subjcetPolicy);
				map.put(issuerPolicy, list);
			}
			else
			{
				list.add(subjcetPolicy);
			}
		}
		return map;
	}
	
	/**
	 * 根据一个PolicyMapping映射一个issuer域与subject域策略
	 * 
	 * @param nodeList 证书树上的节点列表
	 * @param issuerPolicy issuer域策略
	 * @param subjcetPolicy subjcet域策略
	 * @return 是否映射成功
	 * @throws PkiException
	 */
	boolean procPolicyMapping(ArrayList<PolicyTreeNode> nodeList, String issuerPolicy, 
			ArrayList<String> subjcetPolicy) throws PkiException
	{
		int count = nodeList.size();
		boolean found = false;
		for(int i = 0; i < count; ++i)
		{
			PolicyTreeNode node = nodeList.get(i);
			// A node matches only by exact valid_policy; its valid policy stays issuerPolicy while
			// its expected set is replaced by the map's own list, which every matching node then
			// shares.
			if(node.valid_policy.equals(issuerPolicy))
			{
				found = true;
				/*
				 * 更新树结构
				 * 
				 * 修改node上的
				 * valid_policy = issuerPolicy
				 * expected_policy_set = subjcetPolicy
				 */
				node.update(issuerPolicy, subjcetPolicy);
			}
		}
		return found;
	}
	
	/**
	 * issuer的任何策略都被拷贝为subjcet的一个策略
	 * 
	 * @param nodeList 证书树上的节点列表
	 * @param issuerPolicy issuer域任何策略
	 * @param subjcetPolicy issuer域的一个策略
	 * @throws PkiException
	 */
	void procAnyPolicyMapping(ArrayList<PolicyTreeNode> nodeList, String issuerPolicy, 
			ArrayList<String> subjcetPolicy) throws PkiException
	{
		/*
		 * 查找valid policy等于anyPolicy的节点(node1), 也就是issuer域的anyPolicy节点
		 */
		int count = nodeList.size();
		boolean found;
		PolicyTreeNode node = null;//node1
		found = false;
		// Only the first anyPolicy node on the last level serves as the template; without one the
		// method does nothing.
		for(int i = 0; i < count; ++i)
		{
			node = nodeList.get(i);
			if(node.valid_policy.equals("2.5.29.32.0"))
			{
				found = true;
				break;
			}
		}
		if(found)
		{
			/*
			 * 以node1为基准,创建一个新节点(node2)，并且node2进入父节点的孩子节点列表
			 * 
			 * node2的valid policy = issuerPolicy（表示父节点的孩子节点有issuer域的一个策略）
			 * node2的qualifier == node1的qualifier
			 * node2的is_critical == node1的is_critical
			 * node2的expect_policy_set == subjcetPolicy （表示某策略可以用subjcetPolicy策略代表）
			 */
			PolicyTreeNode newNode = new PolicyTreeNode(node.isCritical, issuerPolicy, node.qualifier_set);
			// The new node shares node's qualifier list and takes the map's subject list itself as
			// its expected set.
			newNode.expected_policy_set = subjcetPolicy;	
			
			//找到PolicyTreeNode node做为父节点，并将node2放入父节点的孩子节点列表中
			int index = tree.size() - 2;
			// The parent is found one level up by identity; this needs at least two levels,
			// because with only the root level tree.get(-1) throws IndexOutOfBoundsException.
			ArrayList<PolicyTreeNode> list = tree.get(index);
			count = list.size();
			found = false;
			for(int i = 0; i < count; ++i)
			{
				PolicyTreeNode node2 = list.get(i);
				int count2 = node2.childList.size();
				for(int j = 0; j < count2; ++j)
				{
					PolicyTreeNode node3 = node2.childList.get(j);
					if(node3 == node)
					{
						node2.childList.add(newNode);
						found = true;
						break;
					}
				}
				if(found) break;
			}
			
			//在树中简历一个新节点
			if(found)
			{
				// The node joins the last level only after it has a parent, keeping the level list
				// and the childLists consistent.
				index = tree.size() - 1;
				list = tree.get(index);
				list.add(newNode);
			}
		}
	}
	
	/**
	 * 本次支持的PolicyMappings是最后一次处理
	 * 
	 * @param pmExts 需要处理的PolicyMappings扩展
	 * @return PolicyTree是否生成成功
	 * @throws PkiException
	 */
	boolean procLastPolicyMappings(PolicyMappingsExtension pmExts) throws PkiException
	{
		int index = tree.size() - 1;
		//得到最后一层树结构
		ArrayList<PolicyTreeNode> lastNodeList = tree.get(index);
		// Each mapping removes, from the last level and from every childList one level up, all
		// nodes whose valid policy equals the issuer policy.
		int count = pmExts.size();
		for(int i = 0; i < count; ++i)
		{
			PolicyMapping policyMapping = pmExts.get(i);
			String issuerPolicy = policyMapping.getIssuerDomainPolicy();
			String subjcetPolicy = policyMapping.getSubjectDomainPolicy();
			procLastPolicyMapping(lastNodeList, issuerPolicy, subjcetPolicy);
		}
		// false means the mappings emptied the last level; for example, a last level holding only
		// A with mapping A to X returns false.
		if(lastNodeList.size() == 0)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * 处理最后一个策略映射
	 * 
	 * @param nodeList 证书树上的节点列表
	 * @param issuerPolicy issuer域策略
	 * @param subjcetPolicy subjcet域策略
	 * @throws PkiException
	 */
	void procLastPolicyMapping(ArrayList<PolicyTreeNode> nodeList, String issuerPolicy, 
		String subjcetPolicy) throws PkiException
	{
		int count = nodeList.size();
		// Walks backwards so removing entry i does not shift the entries still to be checked.
		for(int i = count - 1; i >= 0; --i)
		{
			PolicyTreeNode node = nodeList.get(i);
			if(node.valid_policy.equals(issuerPolicy))
			{
				nodeList.remove(i);
				// A match requires a level above the last one, since the parent lists are read
				// from it.
				ArrayList<PolicyTreeNode> parentList = tree.get(tree.size() - 2);
				for(int j = parentList.size() - 1; j >= 0; --j)
				{
					deleteNode(parentList.get(j).childList, node);
				}
			}
		}
	}
	
	/**
	 * 将树中的无法在user_initial_policy_set中找到的节点删除
	 * 
	 * 规则1：如果一个节点的valid_policy不是anyPolicy, 且user-initial-policy-set中不包含该policy, 那么删掉该节点保其父节点。
	 * 规则2：如果一个节点的valid_policy是anyPolicy, 且至少含有一个孩子节点没有被删除，那么包含的所有孩子都将被保留。
	 * 规则3：如果最后一层节点的valid_policy是anyPolicy, 那么用user-initial-policy-set中尚未找到的策略替换它，
	 *      没有这样的策略则删除anyPolicy节点。
	 * 
	 * @param user_initial_policy_set
	 * @throws PkiException
	 */
	void intersection(String[] user_initial_policy_set) throws PkiException
	{
		// Starts a fresh result list, which getRemPolicy reads during the walk, so what it holds
		// at that moment depends on how far the walk has got.
		valid_policy_node_set = new ArrayList<PolicyTreeNode>();
		//从最上层开始处理
		ArrayList<PolicyTreeNode> list = tree.get(1);
		int count = list.size();
		for(int i = count - 1; i >= 0; --i)
		{
			PolicyTreeNode node = list.get(i);
			intersection(user_initial_policy_set, 1, node);
		}
	}
	
	void intersection(String[] user_initial_policy_set, int index, PolicyTreeNode node) throws PkiException
	{	
		// A node whose policy the user accepts and that still leads down to the last level is kept
		// whole, and its children are not visited.
		if(isInUserInitialPolicySet(user_initial_policy_set, node.valid_policy)
				&& isValidNode(node, index))
		{
			/*
			 * 规则1，有用节点就保存起来
			 */
			valid_policy_node_set.add(node);
		}
		else if(node.valid_policy.equals("2.5.29.32.0"))
		{
			/*
			 * 规则3，特殊处理最后一层的anyPolicy
			 */
			int level = tree.size();
			// At the last level an anyPolicy node is replaced by the user's still unmatched
			// policies instead of being descended into.
			if(index == level - 1)
			{
				updateAnyPolicy(user_initial_policy_set, index, node);
				return;
			}
			
			/*
			 * 规则2，对孩子节点进行判断
			 */
			int count = node.childList.size();
			// Backwards for the same reason as at the top level: the recursion may remove children
			// from this list.
			for(int i = count - 1; i >= 0; --i)
			{
				intersection(user_initial_policy_set, index + 1, node.childList.get(i));
			}
		}
		else
		{
			// Any other node, including an accepted one with no path to the last level, is removed
			// together with its whole subtree.
			deleteNode(index, node);
		}
	}
	
	/**
	 * 见规则3，用剩余的用户策略替换老的anyPolicy节点
	 * @param user_initial_policy_set
	 * @param index
	 * @param node
	 */
	private void updateAnyPolicy(String[] user_initial_policy_set, int index, PolicyTreeNode node)
	{
		//有效节点不在user_initial_policy_set中的策略列表
		ArrayList<String> remPolicy = getRemPolicy(user_initial_policy_set);
		//老anyPolicy父节点
		PolicyTreeNode parentNode = null;
		// The old node's parent is searched for by identity on the level above.
		ArrayList<PolicyTreeNode> list = tree.get(index - 1);
		int count = list.size();
		PolicyTreeNode node2 = null;
		boolean found = false;
		//找到老anyPolicy父节点
		for(int i = count - 1; i >= 0; --i)
		{
			parentNode = list.get(i);
			int count2 = parentNode.childList.size();
			for(int j = count2 - 1; j >= 0; --j)
			{
				node2 = parentNode.childList.get(j);
				if(node == node2)
				{
					found = true;
					// With nothing left to add, the node is deleted with everything under it;
					// otherwise it is only unlinked from this parent, so its children can pass to
					// the replacements.
					if(remPolicy.size() == 0)
					{
						//没有新的anyPolicy需要添加了
						deleteNode(index, node);
					}
					else
					{
						parentNode.childList.remove(j);
					}
					break;
				}
			}
			if(found) break;
		}
		//移除老anyPolicy
		list = tree.get(index);
		// In both cases the old node leaves its own level, and list now refers to that level,
		// where the replacements are added.
		deleteNode(list, node);
		
		//添加新anyPolicy
		if(!found) return;
		// Example: user set {A, B, C} with a node for A already collected gives remPolicy [B, C],
		// so nodes B and C replace the anyPolicy node under the same parent. Each copies its
		// criticality, shares its qualifier list and childList, and is recorded as valid.
		count = remPolicy.size();
		for(int i = 0; i < count; ++i)
		{
			PolicyTreeNode newNode = new PolicyTreeNode(node.isCritical, remPolicy.get(i), node.qualifier_set);
			newNode.childList = node.childList;
			parentNode.childList.add(newNode);
			list.add(newNode);
			valid_policy_node_set.add(newNode);
		}
	}
	
	private ArrayList<String> getRemPolicy(String[] user_initial_policy_set)
	{
		//有效节点不在user_initial_policy_set中的策略
		ArrayList<String> remPolicy = new ArrayList<String>();
		int count = valid_policy_node_set.size();
		// Keeps the user policies in their given order; a policy listed twice and unmatched
		// appears twice.
		for(int i = 0; i < user_initial_policy_set.length; ++i)
		{
			boolean found = false;
			for(int j = 0; j < count; ++j)
			{
				PolicyTreeNode node = valid_policy_node_set.get(j);
				if(node.valid_policy.equals(user_initial_policy_set[i]))
				{
					found = true;
					break;
				}
			}
			if(!found) remPolicy.add(user_initial_policy_set[i]);
		}
		return remPolicy;
	}
	
	/**
	 * 判断user_initial_policy_set中是否含有policy
	 * 
	 * @param user_initial_policy_set
	 * @param policy
	 * @return true:包含, false:不包含
	 */
	private boolean isInUserInitialPolicySet(String[] user_initial_policy_set, String policy)
	{
		// Exact string match, so an empty user set accepts nothing.
		for(int i = 0; i < user_initial_policy_set.length; ++i)
		{
			if(policy.equals(user_initial_policy_set[i]))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 删除一个节点以下的所有数据，包含它本身，即递归删除节点
	 * 
	 * @param index node在树中的索引
	 */
	private void deleteNode(int index, PolicyTreeNode node)
	{
		int count = tree.size();
		// Children are only visited above the last level, since a last-level node has nothing
		// deeper to clear.
		if(index != count - 1)
		{
			int count2 = node.childList.size();
			for(int i = count2 - 1; i >= 0; --i)
			{
				PolicyTreeNode node2 = node.childList.get(i);
				deleteNode(index + 1, node2);
			}
		}
		
		//清除父节点
		ArrayList<PolicyTreeNode> list = tree.get(index - 1);
		int count3 = list.size();
		for(int i = count3 - 1; i >= 0; --i)
		{
			PolicyTreeNode node3 = list.get(i);
			deleteNode(node3.childList, node);
		}
		
		//清除本节点
		list = tree.get(index);
		deleteNode(list, node);
	}
	
	private void deleteNode(ArrayList<PolicyTreeNode> list, PolicyTreeNode node)
	{
		int count = list.size();
		// Removes every occurrence by identity, walking backwards so removals do not skip entries.
		for(int i = count - 1; i >= 0; --i)
		{
			PolicyTreeNode node2 = list.get(i);
			if(node == node2)
			{
				list.remove(i);
			}
		}
	}
	
	ArrayList<PolicyInformation> getPolicySet() throws PkiException
	{
		return getPolicySet(tree.size() - 1);
	}
	
	/**
	 * 根据不同的情况获取最后一层的树结构
	 * 
	 * @param index 最后一层在树中的索引
	 * @return 最后一层的树结构
	 * @throws PkiException 
	 */
	private ArrayList<PolicyInformation> getPolicySet(int index) throws PkiException
	{
		// An index past the last level yields null.
		if(tree.size() < (index + 1))
		{
			return null;
		}
		/*
		 * 如果最后一层包含anyPolicy节点, 只返回anyPolicy
		 */
		ArrayList<PolicyTreeNode> nodeList = tree.get(index);
		PolicyTreeNode node = getAnyPolicyNode(nodeList);
		ArrayList<PolicyInformation> list = new ArrayList<PolicyInformation>();
		// A surviving anyPolicy node at the last level stands for every policy, so only it is
		// returned.
		if(node != null)
		{
			list.add(node.toPolicyInformation());
			return list;
		}
		
		//判断策略时，应该去掉所有孩子都被删除但有anyPolicy的节点
		for(int i = 0; i < index; ++i)
		{
			// Otherwise policies are taken where they branch off an anyPolicy node: each
			// non-anyPolicy child of an anyPolicy node on levels 0 to index-1 that still reaches
			// the last level is reported with its own policy and qualifiers.
			nodeList = tree.get(i);
			int count = nodeList.size();
			for(int j = 0; j < count; ++j)
			{
				node = nodeList.get(j);
				if(node.valid_policy.equals("2.5.29.32.0") && node.childList != null)
				{
					int count2 = node.childList.size();
					for(int k = 0; k < count2; ++k)
					{
						PolicyTreeNode node2 = node.childList.get(k);
						if(!node2.valid_policy.equals("2.5.29.32.0") && isValidNode(node2, i+1))
						{
							list.add(node2.toPolicyInformation());
						}
					}
				}
			}
		}
		// No such child means no acceptable policy, reported as null, not as an empty list.
		if(list.size() == 0)
		{
			return null;
		}
		return list;
	}
	
	/**
	 * 获取最后一层树结构中，包含的anyPolicy节点
	 * 
	 * @param list 树中最后一层的节点列表
	 * @return 最后一层树结构中，包含的anyPolicy节点
	 */
	private PolicyTreeNode getAnyPolicyNode(ArrayList<PolicyTreeNode> list)
	{
		// Returns the first anyPolicy node in list order, or null.
		int count = list.size();
		for(int i = 0; i < count; ++i)
		{
			PolicyTreeNode node = list.get(i);
			if(node.valid_policy.equals("2.5.29.32.0"))
			{
				return node;
			}
		}
		return null;
	}
	
	/**
	 * 该节点以下是否有路径到达最后一层
	 * 
	 * @param node
	 * @param level
	 */
	private boolean isValidNode(PolicyTreeNode node, int level)
	{
		int maxLevel = tree.size() - 1;
		// Any node on the last level counts as reaching it; above that, a node is valid if some
		// chain of children does. For example, with levels 0 to 3, a level-1 node is valid only if
		// one of its level-2 children has a level-3 child.
		if(level==maxLevel)
		{
			return true;
		}
		if(node.childList == null)
		{
			return false;
		}
		for(int i=0; i<node.childList.size(); i++)
		{
			if(isValidNode(node.childList.get(i), level+1))
			{
				return true;
			}
		}
		return false;
	}
}
