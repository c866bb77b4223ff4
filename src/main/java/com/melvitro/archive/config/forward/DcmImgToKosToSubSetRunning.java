/*
 * Pairs one DcmImgToKos rule with one KosToSubSet rule so the two travel together. Neither
 * reference is checked, so either may be null.
 */
package com.melvitro.archive.config.forward;

public class DcmImgToKosToSubSetRunning {
	
	private DcmImgToKos dcmImgToKos = null;
	private KosToSubSet kosToSubSet = null;
	
	
	
	public DcmImgToKosToSubSetRunning(DcmImgToKos dcmImgToKos, KosToSubSet kosToSubSet)
	{
		super();
		
		this.dcmImgToKos = dcmImgToKos;
		this.kosToSubSet = kosToSubSet;

	}
	
	public DcmImgToKos getDcmImgToKos()
	{
		return dcmImgToKos;
	}
	public void setDcmImgToKos(DcmImgToKos dcmImgToKos)
	{
		this.dcmImgToKos = dcmImgToKos;
	}
	
	public KosToSubSet getKosToSubSet()
	{
		return kosToSubSet;
	}
	public void setKosToSubSet(KosToSubSet kosToSubSet)
	{
		this.kosToSubSet = kosToSubSet;
	}

}
