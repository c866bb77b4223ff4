/*
 * Holds one rule template: an id, an effect attribute, a description attribute, and an optional
 * target and condition. The no-argument constructor leaves the target and condition null. toString
 * and clone check for that case: toString prints "Target=NULL" or "Condition=NULL", and clone
 * copies null as null.
 */
package com.lanbelor.ehr.base.plugin.pap.data.template;

import java.io.Serializable;

public class Rule implements Serializable {
	
	private static final long serialVersionUID = 1039338614969123114L;
	
	private String strRuleId;
	private Attribute objEffect;
	private Attribute objDescription;
	private Target objTarget;
	private Condition objCondition;
	
	public Rule() {
		this.strRuleId = "";
		this.objEffect = new Attribute();
		this.objDescription = new Attribute();
		this.objTarget = null;
		this.objCondition = null;
	}
	
	/**
	 * Stores the given objects as they are; the effect must be non-null for toString, and both
	 * effect and description must be non-null for clone.
	 */
	public Rule(String strRuleId, Attribute objEffect, Attribute objDescription, Target objTarget, Condition objCondition) {
		this.strRuleId = strRuleId;
		this.objEffect = objEffect;
		this.objDescription = objDescription;
		this.objTarget = objTarget;
		this.objCondition = objCondition;
	}
	
	public String getRuleId() {
		return strRuleId;
	}
	public void setRuleId(String strRuleId) {
		this.strRuleId = strRuleId;
	}
	public Attribute getEffect() {
		return objEffect;
	}
	public void setEffect(Attribute objEffect) {
		this.objEffect = objEffect;
	}
	public Attribute getDescription() {
		return objDescription;
	}
	public void setDescription(Attribute objDescription) {
		this.objDescription = objDescription;
	}
	public Target getTarget() {
		return objTarget;
	}
	public void setTarget(Target objTarget) {
		this.objTarget = objTarget;
	}
	public Condition getCondition() {
		return objCondition;
	}
	public void setCondition(Condition objCondition) {
		this.objCondition = objCondition;
	}
	
	public String toString() {
		return "Rule [\n"
				+" * RuleId="+this.strRuleId+"\n"
				+" * Effect="+this.objEffect.toString()+"\n"
				+" * "+((this.objTarget != null) ? this.objTarget.toString() : "Target=NULL")
				+" * "+((this.objCondition != null) ? this.objCondition.toString() : "Condition=NULL")
				+"]";
	}
	
	/**
	 * Copies each part through its own clone and keeps a missing target or condition as null in
	 * the copy.
	 */
	public Rule clone() {
		return new Rule(this.strRuleId, this.objEffect.clone(), this.objDescription.clone(), ((this.objTarget != null) ? this.objTarget.clone() : null), ((this.objCondition != null) ? this.objCondition.clone() : null));
	}
}
