/*
 * Lists the AE title of every DICOM AE from ValuesLoaderFac as selectable values, in the order
 * returned, with no extra entries. Any exception gives a single error string. The lookup with a
 * parameter returns an empty array, and both labeled variants label the plain list.
 */
package com.melvitro.archive.config.flashcfgloader;

import com.lanbelor.configuration.abstrac.MultiValueClass;
import com.lanbelor.configuration.dicom.dataobjects.DicomAETitle;

public class AetValuesLoader extends MultiValueClass {

	@Override
	public String[] getMultiValues() {
		try {
			DicomAETitle[] aets = ValuesLoaderFac.getAllAets();
			String[] ss = new String[aets.length];
			for(int i=0;i<aets.length;i++){
				ss[i]=aets[i].getDicomAETitle();
			}
			return ss;
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			return new String[] { "error loading CallingMandantValues !!" };
		}
	}

	@Override
	public String[] getMultiValues( String parameter ) {

		return new String[0];
	}

	@Override
	public String[][] getLabeledMultiValues() {

		return toLabeledMultiValues(getMultiValues());
	}

	@Override
	public String[][] getLabeledMultiValues( String parameter ) {

		return toLabeledMultiValues(getMultiValues());
	}
}
