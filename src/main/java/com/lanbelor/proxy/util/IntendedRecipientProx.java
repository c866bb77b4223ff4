/*
 * Holds one parsed intendedRecipient value as an organization, a person and an e-mail address,
 * each null until set; toString shows the organization as its raw XON text.
 */
package com.lanbelor.proxy.util;

import com.lanbelor.proxy.util.obj.XONProx;

/**
 * One XDS intendedRecipient value ("Organization|Person|Address"): the receiving organization
 * (XON), the person and the e-mail address.
 */
public class IntendedRecipientProx {

	/**
	 * Parsed XON value, which gives the organization's complete XDS ID through
	 * getXDSCompleteOrgID.
	 */
	private XONProx org = null;
	private String person = null;
	private String mail = null;

	public XONProx getOrg() {
		return org;
	}

	public void setOrg(XONProx org) {
		this.org = org;
	}

	public String getPerson() {
		return person;
	}

	public void setPerson(String person) {
		this.person = person;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	@Override
	public String toString() {
		return "IntendedRecipientProx [org=" + org + ", person=" + person + ", mail=" + mail + "]";
	}
}
