/*
 * Serializable patient details for messaging: name, date of birth, record number, sex, who closed
 * the record and a list of messaging ids, with toString giving a short summary.
 */
package com.fenrolio.android.data.json;

import java.io.Serializable;
import java.util.List;

public class PatientMetaJson implements Serializable {

	private String name;

	/**
	 * Kept as a plain string; nothing here parses or checks it.
	 */
	private String dob;
	
	private List<String> messagingIds;

	private String mrn;
	
	private String sex;

	private String closedByName;
	
	/**
	 * Fixed at 9930 and read only by toString.
	 */
	private int version_code = 9930;
	
	
	/**
	 * messagingIds comes last in the argument list, after closedByName.
	 */
	public PatientMetaJson(String name, String dob, String mrn, String sex,
			String closedByName, List<String> messagingIds) {
		super();
		this.name = name;
		this.dob = dob;
		this.mrn = mrn;
		this.sex = sex;
		this.closedByName = closedByName;
		this.messagingIds = messagingIds;
	}

	public String getName() {
		return name;
	}

	public String getDob() {
		return dob;
	}
	/**
	 * mrn and closedByName have no setters, so only the constructor assigns them.
	 */
	public String getMrn() {
		return mrn;
	}
	public String getSex() {
		return sex;
	}

	public String getClosedByName() {
		return closedByName;
	}
	
	public List<String> getMessagingIds() {	
		return messagingIds;	
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setMessagingIds(List<String> messagingIds) {
		this.messagingIds = messagingIds;
	}

	@Override
	public String toString() {
		// Leaves out the record number, messaging ids and closedByName.
		return version_code + " " + name + " " +  dob + " " + sex;
	}

}
