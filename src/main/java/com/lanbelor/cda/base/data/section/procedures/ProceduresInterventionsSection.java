/*
 * A procedures section whose initSection adds one template identifier and sets the code 29544-3.
 * The constructor hands title, code and procedure list straight to ProceduresBaseSection.
 */
package com.lanbelor.cda.base.data.section.procedures;

import com.lanbelor.cda.base.data.ConceptDescriptor;
import com.lanbelor.cda.base.data.Identifier;
import com.lanbelor.cda.base.data.entry.Procedure;

import java.io.Serializable;
import java.util.ArrayList;

public class ProceduresInterventionsSection extends ProceduresBaseSection implements Serializable {

	private static final long serialVersionUID = -570039472387564148L;

	public ProceduresInterventionsSection() {
	}

	public ProceduresInterventionsSection(String strTitle, ConceptDescriptor objCode, ArrayList<Procedure> objProcedureList) {
		super(strTitle, objCode, objProcedureList);
	}

	@Override
    protected void initSection() {
   		objTemplateIdList.add(new Identifier("1.3.6.1.4.1.19376.1.5.3.1.1.13.2.11"));
    	objCode = new ConceptDescriptor("29544-3");
    }
}
