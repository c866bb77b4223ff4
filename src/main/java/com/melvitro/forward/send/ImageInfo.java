package com.melvitro.forward.send;

/**
 * The values are set only in the constructor, and the class has no setters.
 */
public class ImageInfo {

	private String tsx;
	private String md5;
	private String instID;
	private String sopClass;

	public ImageInfo(String sopClass,String tsx, String md5, String instID){
		this.sopClass=sopClass;
		this.tsx=tsx;
		this.md5=md5;
		this.instID=instID;
	}
	
	

	/**
	 * @return Returns the tsx.
	 */
	public String getTsx() {
		return tsx;
	}

	/**
	 * @return Returns the md5.
	 */
	public String getMd5() {
		return md5;
	}

	/**
	 * @return Returns the instID.
	 */
	public String getInstID() {
		return instID;
	}



	/**
	 * @return Returns the sopClass.
	 */
	public String getSopClass() {
		return sopClass;
	}

}
