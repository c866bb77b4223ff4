/*
 * Declares the two table definitions of DTO group 8 and passes them to the group factory. Neither
 * definition declares a parent or child link.
 */
package com.melvitro.dto.creator;

import com.melvitro.dto.base.DtoTableDef;
import com.melvitro.dto.base.creator.DtoGroupCreatorFac;
import com.melvitro.dto.forward.ForwardDto;
import com.melvitro.dto.forward.ForwardDtoHandle;
import com.melvitro.dto.proxy.ProxyCachDto;
import com.melvitro.dto.proxy.ProxyCachDtoHandle;

/**
 * DTO group of the proxy and forward queue: forward orders (table PFW) and proxy cache entries
 * (table PCA).
 */
public class DtoCreatorFacPROXY extends DtoGroupCreatorFac
{
	public static final int GROUP = 8;

	/**
	 * Without foreign keys, a Filter can hold only one element of this group: adding PROXY_CACHE
	 * next to FORWARD makes place throw. CreationDateTime is declared with type L, while
	 * TouchedDateTime uses D, so the two time fields do not share a type.
	 */
	public static final DtoTableDef FORWARD = new DtoTableDef(GROUP, 0, "ForwardDto", "PFW", new String[] {
			"0:Pk:PFW_PK:S", "1:UID:PFW_UID:S", "2:Called:PFW_CALLED:S", "3:Calling:PFW_CALLING:S", "4:Destination:PFW_DST:S",
			"5:CreationDateTime:PFW_CREA:L", "6:TransactionID:PFW_TRID:S", "7:OrigTransactionUID:PFW_OTRID:S", "8:SerUid:PFW_SERUID:S",
			"9:ForwardGroup:PFW_GROUP:S", "10:ForwardType:PFW_TYPE:S", "11:Retry:PFW_RET:I", "12:Active:PFW_ACT:I", "13:OrderStatus:PFW_STATUS:S",
			"14:StyUid:PFW_STYUID:S", "15:ErrorStatus:PFW_ERRSTA:S", "16:LastErr:PFW_LASTERR:S", "17:InstCnt:PFW_INSTCNT:I", "18:PatUid:PFW_PATUID:S",
			"19:CreationNode:PFW_NODE:S", "20:ServiceCfgName:PFW_SRVCFG:S", "21:TouchedDateTime:PFW_TOUCHED:D", "22:DataFile:PFW_DATA:B",
			"23:Props:PFW_PROPS:B" }).creator(ForwardDto::new, ForwardDtoHandle::new);

	/**
	 * ids(1, 9) picks ID and Standard; the six IndexValue fields are plain string columns with no
	 * links.
	 */
	public static final DtoTableDef PROXY_CACHE = new DtoTableDef(GROUP, 1, "ProxyCachDto", "PCA", new String[] {
			"0:Pk:PCA_PK:S", "1:ID:PCA_ID:S", "2:IndexValue1:PCA_IDX1:S", "3:IndexValue2:PCA_IDX2:S", "4:IndexValue3:PCA_IDX3:S",
			"5:IndexValue4:PCA_IDX4:S", "6:IndexValue5:PCA_IDX5:S", "7:IndexValue6:PCA_IDX6:S", "8:DataType:PCA_TYPE:S", "9:Standard:PCA_STA:S",
			"10:DataBuffer:PCA_DATA:S", "11:LastUpd:PCA_UPD:D" }).ids(1, 9).creator(ProxyCachDto::new, ProxyCachDtoHandle::new);

	public DtoCreatorFacPROXY()
	{
		super(GROUP, new DtoTableDef[] { FORWARD, PROXY_CACHE });
	}
}
