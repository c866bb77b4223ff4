/*
 * Sends a patient tree to the remote store operation. The config installs any proxy and supplies
 * the endpoint URL and the connection setup, and every ext reference in the tree is cleared before
 * the call.
 */
package com.melvitro.archive.webservice.client;

import com.melvitro.archive.config.webservice.ScnWebServiceConfig;
import com.melvitro.dto.base.DtoBase;
import com.melvitro.dto.patient.PatientDto;

import java.util.ArrayList;

import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;

public class WebServicesClient {

    public static void storePatients(
            PatientDto patient, ScnWebServiceConfig scnWsConfig) {
        scnWsConfig.installProxy();
        WebServicesImplService service = new WebServicesImplService(
                scnWsConfig.getUrl(),
                new QName("http://server.wsdl.lanbelor.com/",
                        "WebServicesImplService"));
		WebServicesImpl port = service.getWebServicesImplPort();
		scnWsConfig.setupConnection((BindingProvider) port);

		// This changes the caller's patient in place, so its ext fields stay null after this
		// method returns.
		clearExtDtos(patient);

		port.storePatient(patient);

    }

    /**
     * Each slot below getChildEndIndex must be null, a DtoBase, or an ArrayList of DtoBase;
     * anything else fails the cast.
     */
    private static void clearExtDtos(DtoBase dto) {
		Object[] childsParents = dto.getChildsParents();
		dto.setExtObj(null);
		dto.setExtObj2(null);
		for (int i = 0; i < dto.getChildEndIndex(); i++) {
			if (childsParents[i] == null)
				continue;
			if (childsParents[i] instanceof ArrayList) {
				ArrayList list = (ArrayList) childsParents[i];
				int size = list.size();
				for (int a = 0; a < size; a++) {
					DtoBase dtoB = (DtoBase) list.get(a);
					dtoB.setExtObj(null);
					dtoB.setExtObj2(null);
					clearExtDtos(dtoB);
				}
			} else {
				DtoBase dtoB = (DtoBase) childsParents[i];
				dtoB.setExtObj(null);
				dtoB.setExtObj2(null);
				clearExtDtos(dtoB);
			}
		}
	}


}
