/*
 * Read-only view of an organization's OID, extension, name, telephone numbers and email.
 */
package com.melvitro.cldtouser;

/**
 * An organization as the documents name it (e.g. the custodian of a CDA document).
 */
public interface IOrganization
{
	String getOid();

	String getOidExt();

	String getOrganisationName();

	String[] getTelephoneNumber();

	String getEmail();
}
