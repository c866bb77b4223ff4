package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.ehr.base.plugin.pap.data.template.PolicySet;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This class describes a container for a <code>PolicySet</code>-Template.
 * 
 * @see PolicySet
 */
public class PolicyTemplate implements Serializable {

	/* ==================================================== */
	/* ===== Constants: ================================= */
	/* ==================================================== */
	private static final long serialVersionUID = 3002358674577763992L;

	/* ==================================================== */
	/* ===== Members: =================================== */
	/* ==================================================== */
	private PolicySet objTemplate = null;
	/**
	 * Code system and name default to empty text, not null.
	 */
	private String strCodeSystem = "";
	private String strCodeSystemName = "";
	/**
	 * Every instance made by createInstanceWitIdFromTemplate or createInstanceFromTemplate is
	 * appended here. removeTemplateInstance takes entries out.
	 */
	private ArrayList<PolicySet> objCreatedPolicySetList = null;

	/* ==================================================== */
	/* ===== Constructors: ============================== */
	/* ==================================================== */
	public PolicyTemplate() {
		// An empty PolicySet is set so that the template name, description and clone calls have an
		// object to work on.
		this.objTemplate = new PolicySet();
		this.strCodeSystem = "";
		this.strCodeSystemName = "";
		this.objCreatedPolicySetList = new ArrayList<PolicySet>();
	}

	public PolicyTemplate(PolicySet objTemplate) {
		this.objTemplate = objTemplate;
		this.strCodeSystem = "";
		this.strCodeSystemName = "";
		this.objCreatedPolicySetList = new ArrayList<PolicySet>();
	}

	public PolicyTemplate(PolicySet objPolicySetTemplate, String strCodeSystem, String strCodeSystemName) {
		this.objTemplate = objPolicySetTemplate;
		this.strCodeSystem = strCodeSystem;
		this.strCodeSystemName = strCodeSystemName;
		this.objCreatedPolicySetList = new ArrayList<PolicySet>();
	}

	/**
	 * The list is stored as given, not copied. clone() relies on this by passing a freshly built
	 * list.
	 */
	public PolicyTemplate(PolicySet objTemplate, String strCodeSystem, String strCodeSystemName, ArrayList<PolicySet> objCreatedPolicySetList) {
		this.objTemplate = objTemplate;
		this.strCodeSystem = strCodeSystem;
		this.strCodeSystemName = strCodeSystemName;
		this.objCreatedPolicySetList = objCreatedPolicySetList;
	}

	/* ==================================================== */
	/* ===== Getters/Setters: =========================== */
	/* ==================================================== */
	/**
	 * @return the objTemplate
	 */
	public PolicySet getTemplate() {
		return this.objTemplate;
	}

	/**
	 * @param objTemplate
	 *            the objTemplate to set
	 */
	public void setTemplate(PolicySet objTemplate) {
		this.objTemplate = objTemplate;
	}

	/**
	 * @return the strCodeSystem
	 */
	public String getCodeSystem() {
		return this.strCodeSystem;
	}

	/**
	 * @param strCodeSystem
	 *            the strCodeSystem to set
	 */
	public void setCodeSystem(String strCodeSystem) {
		this.strCodeSystem = strCodeSystem;
	}

	/**
	 * @return the strCodeSystemName
	 */
	public String getCodeSystemName() {
		return this.strCodeSystemName;
	}

	/**
	 * @param strCodeSystemName
	 *            the strCodeSystemName to set
	 */
	public void setCodeSystemName(String strCodeSystemName) {
		this.strCodeSystemName = strCodeSystemName;
	}

	/**
	 * @return the objCreatedPolicySetList
	 */
	public ArrayList<PolicySet> getCreatedPolicySetList() {
		return this.objCreatedPolicySetList;
	}

	/**
	 * @param objCreatedPolicySetList
	 *            the objCreatedPolicySetList to set
	 */
	public void setCreatedPolicySetList(ArrayList<PolicySet> objCreatedPolicySetList) {
		this.objCreatedPolicySetList = objCreatedPolicySetList;
	}

	/**
	 * String represntation overriding toString(){@link Object}...
	 */
	@Override
	public String toString() {

		String strCreatedPolicySetList = "";
		for (PolicySet objInstance : this.objCreatedPolicySetList) {
			// Each instance is followed by a dashed separator, so a non-empty list never yields
			// empty text.
			strCreatedPolicySetList += objInstance.toString() + "\n\n- - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -\n\n";
		}

		// Empty text means no instances were created, so the placeholder then shows count=0.
		return "\n************************* PolicyTemplate: *************************\n" + "******* Template: *******\n" + this.objTemplate.toString() + "\n\n"
				+ "******* CreatedPolicySetList: *******\n"
				+ (!strCreatedPolicySetList.equals("") ? strCreatedPolicySetList : "{no instances, count=" + this.objCreatedPolicySetList.size() + "}")
				+ "\n*******************************************************************\n";
	}

	/**
	 * Return compareTo value by comparison of local template name value with specified template's name value and return
	 * value of {@link String#compareTo(String)} ...
	 * 
	 * @param objPolicySetTemplate
	 * @return
	 * @throws Exception
	 */
	public int compareTo(PolicyTemplate objPolicySetTemplate) throws Exception {

		// Orders by the first value of each template's name, using String ordering.
		return this.getTemplateName().compareTo(objPolicySetTemplate.getTemplateName());
	}

	/**
	 * Retrieve a clone of this object instance with cloned template and cloned created instances...
	 */
	@Override
	public PolicyTemplate clone() {

		try {
			ArrayList<PolicySet> objCreatedPolicySetListClone = new ArrayList<PolicySet>();
			// Each created instance is cloned, so the copy's list and its entries can change
			// without touching the original.
			for (int i = 0; i < this.objCreatedPolicySetList.size(); i++) {
				objCreatedPolicySetListClone.add(this.objCreatedPolicySetList.get(i).clone());
			}

			return new PolicyTemplate(this.objTemplate.clone(), this.strCodeSystem, this.strCodeSystemName, objCreatedPolicySetListClone);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached only when cloning throws. The caller then gets null.
		return null;
	}
	/* ==================================================== */
	/* ===== Methods: =================================== */
	/* ==================================================== */
	/**
	 * Create instance of this <code>PolicySet</code>-Template, by cloning the template with the given
	 * <code>strPolicySetId</code>.
	 * 
	 * @param strPolicySetId
	 * @return
	 * @throws Exception
	 */
	public PolicySet createInstanceWitIdFromTemplate(String strPolicySetId) throws Exception {

		// Null or empty ids are rejected before cloning, so nothing is added to the created list.
		if (strPolicySetId == null || strPolicySetId.equals("")) {
			throw new Exception("Cannot create template instance, because no PolicySetId is given.");
		}

		// The clone takes the given id and is recorded in the created list before it is returned.
		PolicySet objCreatedPolicySet = this.objTemplate.clone(strPolicySetId);
		this.objCreatedPolicySetList.add(objCreatedPolicySet);

		return objCreatedPolicySet;
	}

	/**
	 * Create instance of this <code>PolicySet</code>-Template, by cloning the template with a URN built from the
	 * template name and <code>strUUID</code>.
	 * 
	 * @param strUUID
	 * @return
	 * @throws Exception
	 */
	public PolicySet createInstanceFromTemplate(String strUUID) throws Exception {

		if (strUUID == null || strUUID.equals("")) {
			throw new Exception("Cannot create URN because no namespace specific string is given.");
		}

		// Example: template name "consent" and strUUID "1234" give
		// "urn:pap:template:consent:1234". The same UUID given twice yields two recorded instances
		// with the same id.
		PolicySet objCreatedPolicySet = this.objTemplate.clone("urn:pap:template:" + this.getTemplateName() + ":" + strUUID);
		this.objCreatedPolicySetList.add(objCreatedPolicySet);

		return objCreatedPolicySet;
	}

	/**
	 * Remove <code>PolicySet</code> instance created from template and by given <code>strPolicySetId</code> from
	 * local <code>PolicySet</code>-ArrayList.
	 * 
	 * @see PolicySet
	 * @param strPolicySetId
	 */
	public boolean removeTemplateInstance(String strPolicySetId) {

		// Only the first instance with a matching id is removed. Returning right after the removal
		// keeps the for-each loop from going on over the changed list, which would throw
		// ConcurrentModificationException.
		for (PolicySet objPolicySet : this.objCreatedPolicySetList) {
			if (objPolicySet.getPolicySetId().equals(strPolicySetId)) {
				this.objCreatedPolicySetList.remove(objPolicySet);
				return true;
			}
		}

		return false;
	}

	/**
	 * Retrieve templateName from <code>PolicySet</code>-Template, which is described by the policy itself.
	 * 
	 * @return
	 */
	public String getTemplateName() {
		// Only the first value of the template's name is used.
		return this.objTemplate.getTemplateName().getFirstValue();
	}

	/**
	 * Retrieve description from <code>PolicySet</code>-Template, which is described by the policy itself.
	 * 
	 * @return
	 */
	public String getDescription() {
		return this.objTemplate.getDescription().getFirstValue();
	}

}
