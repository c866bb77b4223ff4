/*
 * Lets code read the other identifiers of a person, and set their scoping organization, the same
 * way for each person model that implements it.
 */
package com.lanbelor.hl7v3.ws.interfaces;

import com.lanbelor.hl7v3.ws.common.COCTMT150002UV01Organization;
import com.lanbelor.hl7v3.ws.common.II;

import java.util.List;

/**
 * Identifiers of a person in other domains (asOtherIDs of the PRPA_MT2013xx persons) with the
 * organization that assigned them.
 */
public interface OtherIDs {

    List<? extends II> getId();

    COCTMT150002UV01Organization getScopingOrganization();

    void setScopingOrganization(COCTMT150002UV01Organization value);

    List<String> getClassCode();
}
