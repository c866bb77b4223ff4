/*
 * Static two-way copy of patient records: mapPixPat turns one database patient into a client
 * patient, and mapEhrPats turns a list of client patients into database patients. Demographics are
 * copied field by field, and ids are copied together with their assigning-authority domain. Birth
 * dates change form on the way: Date to an 8-character string, and back.
 */
package com.lanbelor.ehr.base.mapper.patient;

import com.lanbelor.ehr.base.mapper.xds.interfaces.EhrXdsDocValidatorI;
import com.melvitro.archive.log.ArchiveLogMessage;
import com.melvitro.cldtoehr.pat.EhrDomainClientDto;
import com.melvitro.cldtoehr.pat.EhrPIDClientDto;
import com.melvitro.cldtoehr.pat.EhrPatientClientDto;
import com.melvitro.dto.pix.IdentityDomainDto;
import com.melvitro.dto.pix.PixDto;
import com.melvitro.dto.pix.PixPatientDto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Maps patients between the PIX database DTOs (PixPatientDto with its PixDto ids) and the client
 * DTOs (EhrPatientClientDto with its EhrPIDClientDto ids). Birth dates are HL7 dates (yyyyMMdd) on
 * the client side.
 */
public abstract class EhrPatientMapper
{
	/**
	 * Date only, no time; 15 March 1980 is written as "19800315".
	 */
	private static final String HL7_DATE = "yyyyMMdd";

	/**
	 * @param validator not used for patients, may be null
	 * @param domainFilter only ids of this assigning authority (universal id); null: all ids
	 * @return the client patient; null for null
	 */
	public static EhrPatientClientDto mapPixPat(PixPatientDto pat, EhrXdsDocValidatorI validator, String domainFilter)
	{
		if (pat == null)
			return null;
		EhrPatientClientDto c = new EhrPatientClientDto();
		c.setFamilyName(pat.getFamilyName());
		c.setGivenName(pat.getGivenName());
		c.setSex(pat.getSex());
		// A new formatter on every call, so no SimpleDateFormat instance is shared between
		// threads.
		c.setBirthdate(pat.getBirthdate() == null ? null : new SimpleDateFormat(HL7_DATE).format(pat.getBirthdate()));
		c.setStreetAddress(pat.getStreetAddress());
		c.setCity(pat.getCity());
		c.setState(pat.getState());
		c.setZip(pat.getZip());
		c.setCountry(pat.getCountry());
		c.setHomePhone(pat.getHomePhone());
		// Every database id yields one client id unless the domain filter drops it.
		for (PixDto pix : pat.getPix())
		{
			IdentityDomainDto dom = pix.getIdentityDom();
			// With a filter set, ids that have no domain are dropped too; with filter "1.2.3",
			// only ids whose domain universal id equals "1.2.3" are kept.
			if (domainFilter != null && (dom == null || !domainFilter.equals(dom.getAuthUniversalID())))
				continue;
			EhrPIDClientDto p = new EhrPIDClientDto();
			p.setPatientID(pix.getPatientID());
			p.setPatientIDType(pix.getPatientIDType());
			EhrDomainClientDto d = new EhrDomainClientDto();
			// An id without a domain still gets an empty domain object, so getDomain on a client
			// id is never null here.
			if (dom != null)
			{
				d.setAuthUniversalID(dom.getAuthUniversalID());
				d.setAuthUniversalIDType(dom.getAuthUniversalIDType());
				d.setNamespaceID(dom.getAuthNamespaceID());
			}
			p.setDomain(d);
			// Every id from the database is marked as a person id (PI).
			p.setFlagPI();
			c.addPid(p);
		}
		return c;
	}

	/**
	 * @return the PIX database patients of the client patients (null for null)
	 */
	public static ArrayList<PixPatientDto> mapEhrPats(ArrayList<EhrPatientClientDto> pats, ArchiveLogMessage log) throws ParseException
	{
		if (pats == null)
			return null;
		ArrayList<PixPatientDto> l = new ArrayList<PixPatientDto>();
		for (EhrPatientClientDto c : pats)
		{
			PixPatientDto p = new PixPatientDto();
			p.setFamilyName(c.getFamilyName());
			p.setGivenName(c.getGivenName());
			p.setSex(c.getSex());
			// Shorter strings leave the birth date unset; longer ones are cut to the date part, so
			// "19800315120000" parses as "19800315". A non-date such as "1980AB15" throws
			// ParseException and aborts the whole list.
			if (c.getBirthdate() != null && c.getBirthdate().length() >= 8)
			{
				Date d = new SimpleDateFormat(HL7_DATE).parse(c.getBirthdate().substring(0, 8));
				p.setBirthdate(d);
			}
			p.setStreetAddress(c.getStreetAddress());
			p.setCity(c.getCity());
			p.setState(c.getState());
			p.setZip(c.getZip());
			p.setCountry(c.getCountry());
			p.setHomePhone(c.getHomePhone());
			// A client patient without an id list becomes a database patient with no PIX entries.
			if (c.getPid() != null)
				for (EhrPIDClientDto id : c.getPid())
				{
					PixDto pix = new PixDto();
					pix.setPatientID(id.getPatientID());
					pix.setPatientIDType(id.getPatientIDType());
					// As in the other direction, a missing domain becomes an empty
					// IdentityDomainDto rather than null.
					IdentityDomainDto dom = new IdentityDomainDto();
					if (id.getDomain() != null)
					{
						dom.setAuthUniversalID(id.getDomain().getAuthUniversalID());
						dom.setAuthUniversalIDType(id.getDomain().getAuthUniversalIDType());
						dom.setAuthNamespaceID(id.getDomain().getNamespaceID());
					}
					pix.setIdentityDom(dom);
					p.addPix(pix);
				}
			l.add(p);
			if (log != null)
				log.addFine("EhrPatientMapper.mapEhrPats: " + c.getFamilyName() + "^" + c.getGivenName() + " with " + p.getPix().size() + " ids");
		}
		return l;
	}
}
