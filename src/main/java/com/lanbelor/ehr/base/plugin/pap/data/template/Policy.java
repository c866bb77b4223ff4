/*
 * Groups a policy id, a rule-combining algorithm and a description, both held as Attribute
 * objects, one Target and a list of Rule objects. The no-argument constructor fills every field
 * with a new empty object, while the other constructor stores the given objects and list by
 * reference. toString and clone call into each contained object and every rule, so none of them
 * may be null when they run.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;
import java.util.ArrayList;

public class Policy implements Serializable
{
	private static final long serialVersionUID = 2942406507556213956L;
	private String strPolicyId;
	private Attribute objRuleCombiningAlgorithm;
	private Attribute objDescription;
	private Target objTarget;
	private ArrayList<Rule> objRuleList;
	
	public Policy()
	{
		super();
		this.strPolicyId = "";
		this.objRuleCombiningAlgorithm = new Attribute();
		this.objDescription = new Attribute();
		this.objTarget = new Target();
		this.objRuleList = new ArrayList<Rule>();
	}

	public Policy(
		String strPolicyId,
		Attribute objRuleCombiningAlgorithm,
		Attribute objDescription,
		Target objTarget,
		ArrayList<Rule> objRuleList)
	{
		super();
		this.strPolicyId = strPolicyId;
		this.objRuleCombiningAlgorithm = objRuleCombiningAlgorithm;
		this.objDescription = objDescription;
		this.objTarget = objTarget;
		this.objRuleList = objRuleList;
	}

	public String getPolicyId()
	{
		return strPolicyId;
	}

	public void setPolicyId(String strPolicyId)
	{
		this.strPolicyId = strPolicyId;
	}

	public Attribute getRuleCombiningAlgorithm()
	{
		return objRuleCombiningAlgorithm;
	}

	public void setRuleCombiningAlgorithm(Attribute objRuleCombiningAlgorithm)
	{
		this.objRuleCombiningAlgorithm = objRuleCombiningAlgorithm;
	}

	public Attribute getDescription()
	{
		return objDescription;
	}

	public void setDescription(Attribute objDescription)
	{
		this.objDescription = objDescription;
	}
	
	public Target getTarget()
	{
		return objTarget;
	}

	public void setTarget(Target objTarget)
	{
		this.objTarget = objTarget;
	}

	public ArrayList<Rule> getRuleList()
	{
		return objRuleList;
	}

	public void setRuleList(ArrayList<Rule> objRuleList)
	{
		this.objRuleList = objRuleList;
	}
	
	public String toString()
	{
		// Each rule's text is followed by a newline, so the rules appear one per line between the
		// Rules header and the target text.
		String strRuleList = "";
		for (Rule objRule : this.objRuleList)
		{
			strRuleList += objRule.toString() + "\n";
		}
		
		return ">>> Policy <<< [\n >> PolicyId: " + strPolicyId + "\n" +
				" >> Description: " + this.objDescription.toString() + "\n" + 
				" >> RuleCombiningAlgorithm: " + this.objRuleCombiningAlgorithm.toString() + "\n" +
				" >> Rules: \n" + strRuleList +
				" >> " + this.objTarget.toString() + "]";
	}
	
	@Override
	public Policy clone()
	{
		// Every rule, both attributes and the target are cloned into the new policy, and the rule
		// list itself is new; only the id string is passed along unchanged.
		ArrayList<Rule> objRuleListClone = new ArrayList<Rule>();
		
		for (Rule objRule : this.objRuleList)
		{
			objRuleListClone.add(objRule.clone());
		}
		
		return new Policy(this.strPolicyId, this.objRuleCombiningAlgorithm.clone(), this.objDescription.clone(), this.objTarget.clone(), objRuleListClone);
	}
}
