/*
 * Describes one serializable group of policies: a code, display text and coding scheme, an
 * optional linked document, lists of presets and templates, and an update flag. The request and
 * response types here pass these groups around in lists, and the code string alone decides
 * ordering in compareTo. Constructors that take no lists create empty ones, and any constructor
 * without a document leaves it null. clone copies the plain fields, shares the document and builds
 * new lists from each element's clone. toString renders the whole group as a framed multi-line
 * block.
 */
package com.lanbelor.ehr.base.plugin.pap.data;

import com.melvitro.cldtoehr.xds.DocumentClientDto;

import java.io.Serializable;
import java.util.ArrayList;

public class PolicyGroup implements Serializable {
	private static final long serialVersionUID = -4809201603616957842L;
	private String strCode;
	private String strDisplay;
	private String strCodingScheme;
	private DocumentClientDto objDocument;
	private ArrayList<PolicyPreset> objPolicyPresetList;
	private ArrayList<PolicyTemplate> objPolicyTemplateList;
	/**
	 * Starts false in every constructor that does not take it as an argument.
	 */
	private boolean bolEnableUpdate;

	public PolicyGroup() {
		this.strCode = "";
		this.strDisplay = "";
		this.strCodingScheme = "";
		this.objDocument = null;
		this.objPolicyPresetList = new ArrayList<PolicyPreset>();
		this.objPolicyTemplateList = new ArrayList<PolicyTemplate>();
		this.bolEnableUpdate = false;
	}

	public PolicyGroup(String strCode, String strDisplay, String strCodingScheme) {
		this.strCode = strCode;
		this.strDisplay = strDisplay;
		this.strCodingScheme = strCodingScheme;
		this.objDocument = null;
		this.objPolicyPresetList = new ArrayList<PolicyPreset>();
		this.objPolicyTemplateList = new ArrayList<PolicyTemplate>();
		this.bolEnableUpdate = false;
	}

	/**
	 * Only this constructor and the seven-argument one set the document; the others leave it null.
	 */
	public PolicyGroup(String strCode, String strDisplay, String strCodingScheme, DocumentClientDto objDocument) {
		this.strCode = strCode;
		this.strDisplay = strDisplay;
		this.strCodingScheme = strCodingScheme;
		this.objDocument = objDocument;
		this.objPolicyPresetList = new ArrayList<PolicyPreset>();
		this.objPolicyTemplateList = new ArrayList<PolicyTemplate>();
		this.bolEnableUpdate = false;
	}

	public PolicyGroup(String strCode, String strDisplay, String strCodingScheme, boolean bolEnableUpdate) {
		this.strCode = strCode;
		this.strDisplay = strDisplay;
		this.strCodingScheme = strCodingScheme;
		this.objDocument = null;
		this.objPolicyPresetList = new ArrayList<PolicyPreset>();
		this.objPolicyTemplateList = new ArrayList<PolicyTemplate>();
		this.bolEnableUpdate = bolEnableUpdate;
	}

	/**
	 * Keeps both lists exactly as passed, so the caller and this group share them, and a null list
	 * stays null.
	 */
	public PolicyGroup(String strCode, String strDisplay, String strCodingScheme, DocumentClientDto objDocument,
			ArrayList<PolicyPreset> objPolicyPresetList, ArrayList<PolicyTemplate> objPolicyTemplateList,
			boolean bolEnableUpdate) {
		this.strCode = strCode;
		this.strDisplay = strDisplay;
		this.strCodingScheme = strCodingScheme;
		this.objDocument = objDocument;
		this.objPolicyPresetList = objPolicyPresetList;
		this.objPolicyTemplateList = objPolicyTemplateList;
		this.bolEnableUpdate = bolEnableUpdate;
	}

	/**
	 * @return the code
	 */
	public String getCode() {
		return strCode;
	}

	/**
	 * @param strCode
	 *            the code to set
	 */
	public void setCode(String strCode) {
		this.strCode = strCode;
	}

	/**
	 * @return the display
	 */
	public String getDisplay() {
		return strDisplay;
	}

	/**
	 * @param strDisplay
	 *            the display to set
	 */
	public void setDisplay(String strDisplay) {
		this.strDisplay = strDisplay;
	}

	/**
	 * @return the codingScheme
	 */
	public String getCodingScheme() {
		return strCodingScheme;
	}

	/**
	 * @param strCodingScheme
	 *            the codingScheme to set
	 */
	public void setCodingScheme(String strCodingScheme) {
		this.strCodingScheme = strCodingScheme;
	}

	/**
	 * @return the document
	 */
	public DocumentClientDto getDocument() {
		return objDocument;
	}

	/**
	 * @param objDocument
	 *            the document to set
	 */
	public void setDocument(DocumentClientDto objDocument) {
		this.objDocument = objDocument;
	}

	/**
	 * Returns the live list, so adding to it changes this group.
	 */
	public ArrayList<PolicyPreset> getPolicyPresetList() {
		return objPolicyPresetList;
	}

	public void setPolicyPresetList(ArrayList<PolicyPreset> objPolicyPresetList) {
		this.objPolicyPresetList = objPolicyPresetList;
	}

	/**
	 * Also returns the live list; clone is the way to get lists that are independent of this
	 * group.
	 */
	public ArrayList<PolicyTemplate> getPolicyTemplateList() {
		return objPolicyTemplateList;
	}

	public void setPolicyTemplateList(ArrayList<PolicyTemplate> objPolicyTemplateList) {
		this.objPolicyTemplateList = objPolicyTemplateList;
	}

	public boolean isEnableUpdate() {
		return bolEnableUpdate;
	}

	public void setEnableUpdate(boolean bolEnableUpdate) {
		this.bolEnableUpdate = bolEnableUpdate;
	}

	@Override
	public String toString() {
		// Builds each list's text by joining its elements' own strings in list order.
		String strPolicyPresetList = "";
		for (PolicyPreset objPreset : objPolicyPresetList) {
			strPolicyPresetList += objPreset.toString();
		}
		String strPolicyTemplateList = "";
		for (PolicyTemplate objTemplate : objPolicyTemplateList) {
			strPolicyTemplateList += objTemplate.toString();
		}

		// An empty joined text is replaced by a placeholder that shows the element count. An empty
		// list shows count=0, while two presets whose text is empty show count=2. The document is
		// added by concatenation, so a null document prints as null.
		return "\n########################### PolicyGroup ###########################\n####### Code=" + strCode
				+ ", Display=" + strDisplay + ", CodingScheme=" + strCodingScheme + ", EnableUpdate=" + bolEnableUpdate + "\n"
				+ "####### PolicyPresetList: #######"
				+ (!strPolicyPresetList.equals("") ? strPolicyPresetList
						: "\n{no instances, count=" + objPolicyPresetList.size() + "}\n")
				+ "####### PolicyTemplateList: #######"
				+ (!strPolicyTemplateList.equals("") ? strPolicyTemplateList
						: "\n{no instances, count=" + objPolicyTemplateList.size() + "}\n") + "####### Document="
				+ objDocument + "\n###################################################################\n";
	}

	/**
	 * Orders groups by the lexicographic order of their code strings, with the sign of the result
	 * following String.compareTo. For example, code "A10" sorts before "A9" because '1' comes
	 * before '9'. Both this group's code and the argument must be non-null, or a
	 * NullPointerException follows.
	 */
	public int compareTo(PolicyGroup objGroup) throws Exception {
		return this.strCode.compareTo(objGroup.getCode());
	}

	@Override
	public PolicyGroup clone() {
		// This constructor sets the document to null, so the original's document is set on the
		// copy afterwards and shared, not cloned.
		PolicyGroup objGroupClone = new PolicyGroup(this.strCode, this.strDisplay, this.strCodingScheme,
				this.bolEnableUpdate);
		objGroupClone.setDocument(this.objDocument);

		// Because the lists are new, adding or removing entries on the copy leaves the original's
		// lists unchanged. Each element is replaced by the result of its own clone method, and the
		// order is kept.
		ArrayList<PolicyPreset> objPolicyPresetListClone = new ArrayList<PolicyPreset>();
		for (int i = 0; i < this.objPolicyPresetList.size(); i++) {
			objPolicyPresetListClone.add(this.objPolicyPresetList.get(i).clone());
		}
		objGroupClone.setPolicyPresetList(objPolicyPresetListClone);

		ArrayList<PolicyTemplate> objPolicyTemplateListClone = new ArrayList<PolicyTemplate>();
		for (int i = 0; i < this.objPolicyTemplateList.size(); i++) {
			// Uses the same pattern as the presets; an empty template list gives an empty new
			// list, not a shared one.
			objPolicyTemplateListClone.add(this.objPolicyTemplateList.get(i).clone());
		}
		objGroupClone.setPolicyTemplateList(objPolicyTemplateListClone);

		return objGroupClone;
	}
}
