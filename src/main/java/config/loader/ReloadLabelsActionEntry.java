/*
 * A configuration action that reloads the translation labels and then the custodian logo mapping,
 * returning a success message.
 */
package config.loader;

import com.lanbelor.configuration.abstrac.ActionEntryClass;
import com.lanbelor.configuration.dataobjects.ConfigEntry;
import com.lanbelor.translation.Translation;

public class ReloadLabelsActionEntry extends ActionEntryClass {

	@Override
	public String action(String sessionID, ConfigEntry entry) throws Exception  {		
		
		try {
			Translation.reloadLanguageProperties();
			CdaLogoLoader.reloadLogoProperties();
			
			return "Reloading language files for labels and logos was successful.";
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
