/*
 * Bundles the recipients of a composed message as one Serializable value: profile ids, group ids,
 * invited contacts and patient contacts, each exposed through a getter and setter.
 */
package com.fenrolio.android.data.json;

import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ComposeMessageParticipantsJson implements Serializable {

	private List<Long> profileIds = new ArrayList<Long>();
	private List<Long> groupIds = new ArrayList<Long>();

	private List<InvitedContact> invitedContacts = new ArrayList<InvitedContact>();

	/**
	 * Unlike the other lists, this one has no initializer, so it holds whatever the constructor
	 * receives, possibly null.
	 */
	private List<PatientContact> patientContacts;

	/**
	 * Fixed at 9540 and read only by toString.
	 */
	private int version_code = 9540;

		/**
		 * Stores the caller's lists by reference, replacing the empty defaults above, so a null
		 * argument makes the matching getter return null and later changes to a passed list show
		 * through here.
		 */
		public ComposeMessageParticipantsJson(List<Long> profileIds,
			List<InvitedContact> invitedContacts,
			List<PatientContact> patientContacts,
			List<Long> groupIds) {
			super();
			this.profileIds = profileIds;
			this.invitedContacts = invitedContacts;
			this.patientContacts = patientContacts;
			this.groupIds = groupIds;
		}

		public List<Long> getProfileIds() {
			return profileIds;
		}

		public List<Long> getGroupIds() {
			return groupIds;
		}

		public List<InvitedContact> getInvitedContacts() {
			return invitedContacts;
		}

		public List<PatientContact> getPatientContacts() {
			return patientContacts;
		}

		public void setProfileIds(List<Long> profileIds) {
			this.profileIds = profileIds;
		}

		public void setInvitedContacts(List<InvitedContact> invitedContacts) {
			this.invitedContacts = invitedContacts;
		}

		public void setPatientContacts(List<PatientContact> patientContacts) {
			this.patientContacts = patientContacts;
		}

		public void setGroupIds(List<Long> groupIds) {
			this.groupIds = groupIds;
		}

		@Override
		public String toString() {
			// Prints the version code, profile ids and invited contacts only; group ids and
			// patient contacts are left out.
			return version_code + " " + profileIds + " " +  invitedContacts;
		}



}
