package com.lanbelor.ehr.base.plugin.pap.data;

import com.lanbelor.cda.bppc.data.BPPCPolicy;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * This class specializes the <code>BPPCPolicy</code> by adding the boolean value <code>bolIsSelected</code>, in order to
 * indicate whether the policy has been selected by the user or not.<br>
 * Furthermore the String Array <code>strNotCombinableWithArray</code> contains the PolicySetIDs of those policies
 * which cannot be combined with the described policy.<br>
 *
 * @see BPPCPolicy
 */
public class PolicyPreset extends BPPCPolicy implements Serializable {

	/* ==================================================== */
	/* ===== Constants: ================================= */
	/* ==================================================== */
	private static final long serialVersionUID = 7575475532612091746L;

	/* ==================================================== */
	/* ===== Members: =================================== */
	/* ==================================================== */
	private boolean bolIsSelected = false; // Indicates whether this policy has been selected or not.
	/**
	 * strNotCombinableWithArray holds the PolicySetIDs of policies that cannot be combined with
	 * this one. Only the two constructors that take such an array set it; all others leave it
	 * null.
	 */
	private boolean bolIsUnknown = false; // Indicates whether this policy is unknown to the user or not.
	private String[] strNotCombinableWithArray = null;

	/* ==================================================== */
	/* ===== Constructors: ============================== */
	/* ==================================================== */
	public PolicyPreset() {
		super();
		bolIsSelected = false;
		bolIsUnknown = false;
		strNotCombinableWithArray = null;
	}

	/**
	 * objPolicy must not be null. Its id, description, code system, code system name and effective
	 * dates are copied, and the not-combinable list starts out null.
	 */
	public PolicyPreset(BPPCPolicy objPolicy, boolean bolIsSelected, boolean bolIsUnknown) {
		super(objPolicy.getPolicySetId(), objPolicy.getDescription(), objPolicy.getCodeSystem(), objPolicy.getCodeSystemName(),
				objPolicy.getEffectiveDateFrom(), objPolicy.getEffectiveDateTo());
		this.bolIsSelected = bolIsSelected;
		this.bolIsUnknown = bolIsUnknown;
		this.strNotCombinableWithArray = null;
	}

	public PolicyPreset(String strPolicySetId, String strDescription, boolean bolIsSelected, boolean bolIsUnknown) {
		super(strPolicySetId, strDescription);
		this.bolIsSelected = bolIsSelected;
		this.bolIsUnknown = bolIsUnknown;
		this.strNotCombinableWithArray = null;
	}

	public PolicyPreset(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName, boolean bolIsSelected,
			boolean bolIsUnknown) {
		super(strPolicySetId, strDescription, strCodeSystem, strCodeSystemName);
		this.bolIsSelected = bolIsSelected;
		this.bolIsUnknown = bolIsUnknown;
		this.strNotCombinableWithArray = null;
	}

	public PolicyPreset(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName, boolean bolIsSelected,
			boolean bolIsUnknown, String[] strNotCombinableWithArray, Date datEffectiveDateFrom, Date datEffectiveDateTo) {
		super(strPolicySetId, strDescription, strCodeSystem, strCodeSystemName, datEffectiveDateFrom, datEffectiveDateTo);
		this.bolIsSelected = bolIsSelected;
		this.bolIsUnknown = bolIsUnknown;
		this.strNotCombinableWithArray = strNotCombinableWithArray;
	}

	/**
	 * This overload has no unknown flag, so the preset is always created as known (bolIsUnknown
	 * false).
	 */
	public PolicyPreset(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName, boolean bolIsSelected,
			Date datEffectiveDateFrom, Date datEffectiveDateTo) {
		super(strPolicySetId, strDescription, strCodeSystem, strCodeSystemName, datEffectiveDateFrom, datEffectiveDateTo);
		this.bolIsSelected = bolIsSelected;
		this.bolIsUnknown = false;
		this.strNotCombinableWithArray = null;
	}

	/**
	 * The preset starts unselected and known, and carries its not-combinable list.
	 */
	public PolicyPreset(String strPolicySetId, String strDescription, String strCodeSystem, String strCodeSystemName, String[] strNotCombinableWithArray) {
		super(strPolicySetId, strDescription, strCodeSystem, strCodeSystemName);
		this.bolIsSelected = false;
		this.bolIsUnknown = false;
		this.strNotCombinableWithArray = strNotCombinableWithArray;
	}

	/* ==================================================== */
	/* ===== Getters/Setters: =========================== */
	/* ==================================================== */
	/**
	 * @return bolIsSelected
	 */
	public boolean isSelected() {
		return this.bolIsSelected;
	}

	/**
	 * @param bolIsSelected
	 *            the bolIsSelected to set
	 */
	public void setSelected(boolean bolIsSelected) {
		this.bolIsSelected = bolIsSelected;
	}

	/**
	 * @return the bolIsUnknown
	 */
	public boolean isUnknown() {
		return this.bolIsUnknown;
	}

	/**
	 * @param bolIsUnknown
	 *            the bolIsUnknown to set
	 */
	public void setUnknown(boolean bolIsUnknown) {
		this.bolIsUnknown = bolIsUnknown;
	}

	/**
	 * @return the strNotCombinableWithArray
	 */
	public String[] getNotCombinableWithArray() {
		return this.strNotCombinableWithArray;
	}

	/**
	 * @param strNotCombinableWithArray
	 *            the strNotCombinableWithArray to set
	 */
	public void setNotCombinableWithArray(String[] strNotCombinableWithArray) {
		this.strNotCombinableWithArray = strNotCombinableWithArray;
	}

	/**
	 * String represntation overriding toString(){@link Object}...
	 */
	@Override
	public String toString() {

		// Missing dates print as empty text rather than "null".
		String strEffectiveDateTo = (this.datEffectiveDateTo != null ? this.datEffectiveDateTo.toString() : "");
		String strEffectiveDateFrom = (this.datEffectiveDateFrom != null ? this.datEffectiveDateFrom.toString() : "");

		// Arrays.toString yields "null" for a missing not-combinable list, so that part then reads
		// "(null)".
		return "\n************************** PolicyPreset: **************************\n" + "PolicySetId=" + this.strPolicySetId + ", Description="
				+ this.strDescription + ", CodeSystem=" + this.strCodeSystem + ", CodeSystemName=" + this.strCodeSystemName + ", IsSelected="
				+ this.bolIsSelected + ", IsUnknown=" + this.bolIsUnknown + ", NotCombinableWithArray=(" + Arrays.toString(this.strNotCombinableWithArray)
				+ "), EffectiveDateFrom=" + strEffectiveDateFrom + ", EffectiveDateTo=" + strEffectiveDateTo
				+ "\n*******************************************************************\n";
	}

	/**
	 * Return compareTo value by comparison of local PolicySetId value with specified preset's PolicySetId value and return
	 * value of {@link String#compareTo(String)} ...
	 * 
	 * @param objPolicyPreset
	 * @return
	 * @throws Exception
	 */
	public int compareTo(PolicyPreset objPolicyPreset) throws Exception {

		// Orders by PolicySetId only, using String ordering. A null id on either side throws a
		// NullPointerException.
		return this.strPolicySetId.compareTo(objPolicyPreset.getPolicySetId());
	}

	/**
	 * Retrieve a clone of this object instance with copies of the effective dates...
	 */
	@Override
	public PolicyPreset clone() {

		try {
			// Date is mutable, so both dates are copied. Changing a clone's date leaves the
			// original untouched. The not-combinable array is handed over as is, so clone and
			// original refer to the same array.
			Date datEffectiveDateFromClone = (this.datEffectiveDateFrom != null ? (Date) this.datEffectiveDateFrom.clone() : null);
			Date datEffectiveDateToClone = (this.datEffectiveDateTo != null ? (Date) this.datEffectiveDateTo.clone() : null);

			return new PolicyPreset(this.strPolicySetId, this.strDescription, this.strCodeSystem, this.strCodeSystemName, this.bolIsSelected,
					this.bolIsUnknown, this.strNotCombinableWithArray, datEffectiveDateFromClone, datEffectiveDateToClone);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached only when building the copy throws. The caller then gets null instead of an
		// exception.
		return null;
	}

}
