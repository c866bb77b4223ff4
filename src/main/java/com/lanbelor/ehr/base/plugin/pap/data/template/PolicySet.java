/*
 * Holds one policy set template: an id, a template name, a combining algorithm, a description, a
 * target, child policies and nested child policy sets, so sets can form a tree. Constructors
 * either fill every part with fresh empty objects or take the parts as given. Both clone methods
 * copy each child through that child's own clone. toString and both clone methods recurse into
 * nested sets, so they expect every attribute, the target and both lists to be non-null.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class PolicySet implements Serializable {
	
	private static final long serialVersionUID = 2810882407651149688L;
	
	private String strPolicySetId;
	private Attribute objTemplateName;
	private Attribute objPolicyCombiningAlgorithm;
	private Attribute objDescription;
	private Target objTarget;
	private ArrayList<Policy> objPolicyList;
	private ArrayList<PolicySet> objPolicySetList;
	
	/**
	 * Starts with an empty id and fresh empty parts, so toString and clone work on a new instance
	 * without further setup.
	 */
	public PolicySet() {
		this.strPolicySetId = "";
		this.objTemplateName = new Attribute();
		this.objPolicyCombiningAlgorithm = new Attribute();
		this.objDescription = new Attribute();
		this.objTarget = new Target();
		this.objPolicyList = new ArrayList<Policy>();
		this.objPolicySetList = new ArrayList<PolicySet>();
	}
	
	/**
	 * Only the id and template name come from the caller; the other parts start empty, as in the
	 * no-argument constructor.
	 */
	public PolicySet(String strPolicySetId, Attribute objTemplateName) {
		this.strPolicySetId = strPolicySetId;
		this.objTemplateName = objTemplateName;
		this.objPolicyCombiningAlgorithm = new Attribute();
		this.objDescription = new Attribute();
		this.objTarget = new Target();
		this.objPolicyList = new ArrayList<Policy>();
		this.objPolicySetList = new ArrayList<PolicySet>();
	}
	
	/**
	 * Stores the given objects and lists themselves, not copies, so later changes to them show
	 * through this set; null parts make toString and clone throw NullPointerException.
	 */
	public PolicySet(String strPolicySetId, Attribute objTemplateName, Attribute objPolicyCombiningAlgorithm, Attribute objDescription, Target objTarget, ArrayList<Policy> objPolicyList, ArrayList<PolicySet> objPolicySetList) {
		this.strPolicySetId = strPolicySetId;
		this.objTemplateName = objTemplateName;
		this.objPolicyCombiningAlgorithm = objPolicyCombiningAlgorithm;
		this.objDescription = objDescription;
		this.objTarget = objTarget;
		this.objPolicyList = objPolicyList;
		this.objPolicySetList = objPolicySetList;
	}
	
	public String getPolicySetId() {
		return strPolicySetId;
	}
	public void setPolicySetId(String strPolicySetId) {
		this.strPolicySetId = strPolicySetId;
	}
	public Attribute getTemplateName() {
		return objTemplateName;
	}
	public void setTemplateName(Attribute objTemplateName) {
		this.objTemplateName = objTemplateName;
	}
	public Attribute getPolicyCombiningAlgorithm() {
		return objPolicyCombiningAlgorithm;
	}
	public void setPolicyCombiningAlgorithm(Attribute objPolicyCombiningAlgorithm) {
		this.objPolicyCombiningAlgorithm = objPolicyCombiningAlgorithm;
	}
	public Attribute getDescription() {
		return objDescription;
	}
	public void setDescription(Attribute objDescription) {
		this.objDescription = objDescription;
	}
	public ArrayList<Policy> getPolicyList() {
		return objPolicyList;
	}
	public void setPolicyList(ArrayList<Policy> objPolicyList) {
		this.objPolicyList = objPolicyList;
	}
	public ArrayList<PolicySet> getPolicySetList() {
		return objPolicySetList;
	}
	public void setPolicySetList(ArrayList<PolicySet> objPolicySetList) {
		this.objPolicySetList = objPolicySetList;
	}
	public Target getTarget() {
		return objTarget;
	}
	public void setTarget(Target objTarget) {
		this.objTarget = objTarget;
	}
	
	/**
	 * Orders sets by id with String.compareTo, so id "A" sorts before "B"; a null id on either
	 * side throws NullPointerException.
	 */
	public int compareTo(PolicySet objPolicySet) throws Exception {
		return this.strPolicySetId.compareTo(objPolicySet.getPolicySetId());
	}
	
	@Override
	public String toString() {	
		// Puts each policy and each nested set on its own line; a nested set prints its whole
		// subtree here, so the output grows with the depth of the tree.
		String strPolicyList = "";
		for(Policy objPolicy : objPolicyList) {
			strPolicyList += objPolicy.toString()+"\n";
		}
		
		String strPolicySetList = "";
		for(PolicySet objPolicySet : objPolicySetList) {
			strPolicySetList += objPolicySet.toString()+"\n";
		}
		
		return "### PolicySet ### ["
				+"\n ## PolicySetId: "+strPolicySetId+"\n"
				+" ## TemplateName: "+objTemplateName.toString()+"\n"
				+" ## Description: "+objDescription.toString()+"\n"
				+" ## PolicyCombiningAlgorithm: "+objPolicyCombiningAlgorithm.toString()+"\n"
				+" ## Policies: \n"+strPolicyList
				+" ## PolicySets: \n"+strPolicySetList
				+" ## "+objTarget.toString()
				+"]";
	}
	
	/**
	 * Copies the whole tree like clone(), but gives the top copy the supplied id. Nested sets go
	 * through clone() and keep their own ids, so cloning set "A" with child "C" under id "B"
	 * yields "B" holding a copy named "C".
	 */
	public PolicySet clone(String strPolicySetId) {
		ArrayList<Policy> objPolicyListClone = new ArrayList<Policy>();
		for(Policy objPolicy : objPolicyList) {
			objPolicyListClone.add(objPolicy.clone());
		}
		
		ArrayList<PolicySet> objPolicySetListClone = new ArrayList<PolicySet>();
		for(PolicySet objPolicySet : objPolicySetList) {
			objPolicySetListClone.add(objPolicySet.clone());
		}
		
		return new PolicySet(strPolicySetId, this.objTemplateName.clone(), this.objPolicyCombiningAlgorithm.clone(), this.objDescription.clone(), this.objTarget.clone(), objPolicyListClone, objPolicySetListClone);
	}
	
	public PolicySet clone() {
		ArrayList<Policy> objPolicyListClone = new ArrayList<Policy>();
		for(Policy objPolicy : objPolicyList) {
			objPolicyListClone.add(objPolicy.clone());
		}
		
		ArrayList<PolicySet> objPolicySetListClone = new ArrayList<PolicySet>();
		for(PolicySet objPolicySet : objPolicySetList) {
			objPolicySetListClone.add(objPolicySet.clone());
		}
		
		return new PolicySet(this.strPolicySetId, this.objTemplateName.clone(), this.objPolicyCombiningAlgorithm.clone(), this.objDescription.clone(), this.objTarget.clone(), objPolicyListClone, objPolicySetListClone);
	}
}
