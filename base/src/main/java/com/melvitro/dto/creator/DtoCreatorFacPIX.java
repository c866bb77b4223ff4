/*
 * Declares the three table definitions of DTO group 3 and passes them to the group factory. PIX
 * carries the foreign keys to both other tables, so it is the only link between them.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.IdentityDomainDtoHandle;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixDtoHandle;
import com.melvitro.dto.pix.PixPatientDto;
import com.melvitro.dto.pix.PixPatientDtoHandle;

/**
 * DTO group of the patient identifier cross reference: patients (table PIXPAT), their identifiers
 * (table PIX) and the identity domains (table PIX_DOMAIN).
 */
public class DtoCreatorFacPIX extends DtoGroupCreatorFac
{
	public static final int GROUP = 3;

	public static final DtoTableDef PIX_PATIENT = new DtoTableDef(GROUP, 0, "PixPatientDto", "PIXPAT", new String[] {
			"0:Pk:PIXPAT_PK:S", "1:NamePrefix:PIXPAT_PREFIX:S", "2:FamilyName:PIXPAT_FAMILYNAME:S", "3:GivenName:PIXPAT_GIVENNAME:S",
			"4:MiddleName:PIXPAT_MIDDLENAME:S", "5:NameSuffix:PIXPAT_SUFFIX:S", "6:StreetAddress:PIXPAT_STREET:S", "7:City:PIXPAT_CITY:S",
			"8:State:PIXPAT_STATE:S", "9:Zip:PIXPAT_ZIP:S", "10:Country:PIXPAT_COUNTRY:S", "11:HomePhone:PIXPAT_HOMEPHONE:S",
			"20:LastUpdtateTime:PIXPAT_LASTUPD:D", "21:Birthdate:PIXPAT_BIRTHDATE:D", "22:Sex:PIXPAT_SEX:S" }).childs(1)
			.creator(PixPatientDto::new, PixPatientDtoHandle::new);

	/**
	 * Two parents: field 1, PatPk, points to PIX_PATIENT (dict 0) and field 2, DomainPk, points to
	 * IDENTITY_DOMAIN (dict 2); ids(3, 2) lists PatientID before DomainPk. Since neither
	 * PIX_PATIENT nor IDENTITY_DOMAIN has a foreign key to the other, a Filter holding just those
	 * two throws in place; it needs a PIX element between them.
	 */
	public static final DtoTableDef PIX = new DtoTableDef(GROUP, 1, "PixDto", "PIX", new String[] {
			"0:Pk:PIX_PK:S", "1:PatPk:PIX_PATPK:S", "2:DomainPk:PIX_DOMID:S", "3:PatientID:PIX_PATID:S", "4:PatientIDType:PIX_PATIDTYPE:S" })
			.parent(0, 1).parent(2, 2).ids(3, 2).creator(PixDto::new, PixDtoHandle::new);

	/**
	 * ids(2) picks AuthUniversalID. IDENTITY_DOMAIN declares no childs although PIX names it as a
	 * parent.
	 */
	public static final DtoTableDef IDENTITY_DOMAIN = new DtoTableDef(GROUP, 2, "IdentityDomainDto", "PIX_DOMAIN", new String[] {
			"0:Pk:PIX_DOMAIN_PK:S", "1:AuthNamespaceID:PIX_DOMAIN_NAMESPACEID:S", "2:AuthUniversalID:PIX_DOMAIN_UNIVERSALID:S",
			"3:AuthUniversalIDType:PIX_DOMAIN_UNIVERSALIDTYPE:S" }).ids(2).creator(IdentityDomainDto::new, IdentityDomainDtoHandle::new);

	public DtoCreatorFacPIX()
	{
		super(GROUP, new DtoTableDef[] { PIX_PATIENT, PIX, IDENTITY_DOMAIN });
	}
}
