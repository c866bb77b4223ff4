/*
 * Maps a mail recipient address to a configured Direct address through the HISP filter
 * configuration, and looks up the configured group for an address. The recipient is looked up
 * first under DirectAddressToMail, then under DirectAddressToXDR. The first hit becomes the target
 * of a new HispDirectAddressing whose sender is the mail sender, and finding neither raises an
 * exception.
 */
package com.lanbelor.proxy.hispmail;

import com.lanbelor.direct.client.HispDirectAddressing;
import com.lanbelor.xds.codes.mapping.ProxyCodeMapper;
import com.melvitro.dto.base.DtoOutputListner;

public class HispMailDirectAddressDiscovery {
	
	public HispDirectAddressing directDestinationsForMailAddress( DtoOutputListner listener, String mailFrom, String mailTo ) throws Exception {
		if (listener.shouldLogFine())
			listener.fine("DirectAddressDiscovery - try to map mailAddressTo :" + mailTo);
		// Despite its name, this marks the start time used for the lookup duration in the info
		// log.
		long stop = System.currentTimeMillis();
		
		// Records which config key supplied the result. It is only used in the log message.
		String foundIn = "DirectAddressToMail-getCfgForCfg";
		listener.fine("directDestinationsForMailAddress - DirectAddressToMail is null after getCfgForIdent try with getCfgForCfg");
		String directToAddres = ProxyCodeMapper.hispFilterAccess().getCfgForCfg(mailTo, "DirectAddressToMail");
		System.out.println("directToAddres 1 :"+directToAddres);

		// The fallback is consulted only when the first key has no entry, so a DirectAddressToMail
		// entry wins when both exist. For example, an address listed only under DirectAddressToXDR
		// resolves here, with foundIn changed accordingly.
		if (directToAddres == null) {
			foundIn = "DirectAddressToXDR-getCfgForCfg";
			listener.fine("directDestinationsForMailAddress - DirectAddressToXDR is null after getCfgForIdent try with getCfgForCfg");
			directToAddres = ProxyCodeMapper.hispFilterAccess().getCfgForCfg(mailTo, "DirectAddressToXDR");
			System.out.println("directToAddres 2 :"+directToAddres);
		}
		
		if (directToAddres != null) {
			listener.info("DirectAddressDiscovery - found :" + directToAddres + " for mailAddressTo '" + mailTo + "' - in :" + (System.currentTimeMillis()-stop) + ", useCfgFrom :" + foundIn );
			HispDirectAddressing address = new HispDirectAddressing(mailFrom);
			address.setToMail(directToAddres);
			return address;
		}
		
		// Both keys missing is treated as an error rather than a null return, so callers always
		// receive either an address or an exception.
		throw new Exception("DirectAddressDiscovery failed - NO DirectAddressTo found for mailAddressTo :" + mailTo );
	}

	public String groupForAddress( DtoOutputListner listener, String address ) throws Exception {
		long stop = System.currentTimeMillis();
		
		if (listener.shouldLogFine())
			listener.fine("DirectAddressDiscovery - check addressKnown :" + address);
		
		// The group is returned exactly as the lookup gives it, with no check, and the time taken
		// is logged in every case.
		String gr = ProxyCodeMapper.hispFilterAccess().getGroupForCfg(address);
		listener.info("DirectAddressDiscovery - groupForAddress :" + gr + " for address '" + address + "' - in :" + (System.currentTimeMillis()-stop) );
		return gr;
	}
	

}
