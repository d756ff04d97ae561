/*
 * Builds one instance of each table helper, files most of them in a map under a numeric data-type
 * key, and gathers every helper into a single collection. Callers reach a helper in three ways:
 * through its typed getter, by data type with getHelper or getList, or by walking all helpers
 * through getAllHelpers, which dropAndRecreateAllTables in DatabaseAdapter uses to call onCreate
 * on each. The private constructor fills the map and the collection once, and nothing here changes
 * them afterwards, so the set of known tables is fixed for the life of the singleton.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.common.PMDUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This is the heart of all the database related functions in our system. 
 * All the initialization for the other helper classes to the database
 * helper code is in here. All these classes act as wrappers for raw
 * SQL queries and mimic object oriented based searches and deletions
 * for and of objects.
 */
public final class DatabaseHelper
{
	private static DatabaseHelper singleton;
	/**
	 * The first call creates the instance and every helper inside it; later calls return that same
	 * object. The method takes no lock, unlike DatabaseAdapter.get.
	 */
	public final static DatabaseHelper get()
	{
		if(singleton == null)
			singleton = new DatabaseHelper();
		
		return singleton;
	}
	
	/***************************************************************************************
	 * create a mapping of data types to their respecting helper to allow getting
	 * This allows us to abstract away a lot of the need to know more than we need when dealing with different data types.
	 ***************************************************************************************/
	private final Map<Long, TableHelper> tablesByDataType = new HashMap<Long, TableHelper>();
	
	// this holds the list of all helpers created in the constructor
	private final Collection<TableHelper> allTables = new LinkedList<TableHelper>();
	
	/**
	 * This is the only helper built in a field initializer, so it already exists when the
	 * constructor body runs. That body registers it under key 16 and hands it to
	 * ContactsTableHelper.
	 */
	private final PatientsTableHelper patients = new PatientsTableHelper();
	public final PatientsTableHelper getPatients()
	{
		return patients;
	}

	private final LocationsTableHelper locations;
	public final LocationsTableHelper getLocations()
	{
		return locations;
	}
	
	private final ProfilesTableHelper profiles;
	public final ProfilesTableHelper getProfiles()
	{
		return profiles;
	}

	private final PracticesTableHelper practices;
	public final PracticesTableHelper getPractices()
	{
		return practices;
	}
	
	private final ReferralsTableHelper referrals;
	public final ReferralsTableHelper getReferrals()
	{
		return referrals;
	}
	
	private final ContactsTableHelper contacts;
	public final ContactsTableHelper getContacts()
	{
		return contacts;
	}

	private final VisitsTableHelper visits;
	public final VisitsTableHelper getVisits()
	{
		return visits;
	}

	private final SyncStatusTableHelper syncStatus;
	public final SyncStatusTableHelper getSyncStatus()
	{
		return syncStatus;
	}

	private final UserInfoTableHelper userInfo;
	public final UserInfoTableHelper getUserInfo()
	{
		return userInfo;
	}

	private final CensusFiltersTableHelper filters;
	public final CensusFiltersTableHelper getFilters()
	{
		return filters;
	}

	private final UniqueIdsTableHelper uniqueIds;
	public final UniqueIdsTableHelper getUniqueIds()
	{
		return uniqueIds;
	}

	private final PreferencesTableHelper preferences;
	public final PreferencesTableHelper getPreferences()
	{
		return preferences;
	}

	private final LoginInfoTableHelper loginInfo;
	public final LoginInfoTableHelper getLoginInfo()
	{
		return loginInfo;
	}

    private final LocalChangesHelper localChanges;
	public final LocalChangesHelper getLocalChanges()
	{
		return localChanges;
	}

    private final DiagnosisCodeTableHelper diagnoses;
	public final DiagnosisCodeTableHelper getDiagnoses()
	{
		return diagnoses;
	}
	
    private final ChargeCodeTableHelper charges;
	public final ChargeCodeTableHelper getCharges()
	{
		return charges;
	}

	private final ChargeCodeGroupingsTableHelper chargeGroupings;
	public final ChargeCodeGroupingsTableHelper getChargeGroupings() {
		return chargeGroupings;
	}
	
	private final EditTableHelper edits;

	public final EditTableHelper getEdits()
	{
		return edits;
	}
	
	private final AppointmentsTableHelper appointments; 

	public final AppointmentsTableHelper getAppointments()
	{
		return appointments;
	}
	
	private final ModifiersTableHelper modifiers;
	public final ModifiersTableHelper getModifiers()
	{
		return modifiers;
	}
	
	private final MessagesTableHelper messages;
	public final MessagesTableHelper getMessages()
	{
		return messages;
	}
	
	private final AttachmentsTableHelper attachments;
	public final AttachmentsTableHelper getAttachments()
	{
		return attachments;
	}
	
	private final VisitAttachmentsTableHelper visitAttachments;
	public final VisitAttachmentsTableHelper getVisitAttachments()
	{
		return visitAttachments;
	}
	
	private final QueueItemTableHelper workerQueue;
	public final QueueItemTableHelper getWorkerQueue()
	{
		return workerQueue;
	}
	
	private final QuestionsTableHelper questions;
	public final QuestionsTableHelper getQuestions()
	{
		return questions;
	}
	
	private final TemplatesTableHelper templates;
	public final TemplatesTableHelper getTemplates()
	{
		return templates;
	}
	
	private final CareTeamTableHelper cares;

	public final CareTeamTableHelper getCareTeam()
	{
		return cares;
	}
	
	private final AwayMessagesTableHelper awayMessages;
	public final AwayMessagesTableHelper getAwayMessages()
	{
		return awayMessages;
	}
	
	private final GroupsTableHelper groups;
	public final GroupsTableHelper getGroups()
	{
		return groups;
	}
	
	private final CensusGroupsTableHelper censusGroups;
	public final CensusGroupsTableHelper getCensusGroups()
	{
		return censusGroups;
	}

	private final PatientAttachmentsTableHelper patientAttachments;
	public final PatientAttachmentsTableHelper getPatientAttachments() { return patientAttachments; }

	private final AttachmentTagsTableHelper attachmentTags;
	public final AttachmentTagsTableHelper getAttachmentTags() { return attachmentTags; }

	/**
	 * Each helper is stored in one of two places. Those with a data-type key go into
	 * tablesByDataType. The three without one (chargeGroupings, patientAttachments,
	 * attachmentTags) go straight into allTables. The addAll at the end then copies every map
	 * value across, so allTables ends up holding both groups.
	 */
	private DatabaseHelper()
	{
		tablesByDataType.put(16L, patients);
		
		locations = new LocationsTableHelper();
		tablesByDataType.put(1L, locations);

		profiles = new ProfilesTableHelper();
		tablesByDataType.put(2L, profiles);
		// Besides itself, profiles contributes three helpers under their own keys. Because addAll
		// copies every map value, those three also land in allTables, so each gets its onCreate
		// call when all tables are recreated.
		tablesByDataType.put(729L, profiles.getHighLevelProvidersHelper());
		tablesByDataType.put(243L, profiles.getMidLevelProvidersHelper());
		tablesByDataType.put(81L, profiles.getProvidersWithMidLevelsHelper());
		
		practices = new PracticesTableHelper();
		tablesByDataType.put(5L,practices);
		
		referrals = new ReferralsTableHelper();
		tablesByDataType.put(8L, referrals);
		
		contacts = new ContactsTableHelper(patients);
		tablesByDataType.put(3L, contacts);
		
		visits = new VisitsTableHelper();
		tablesByDataType.put(64L, visits);
		
		syncStatus = new SyncStatusTableHelper();
		tablesByDataType.put(19683L, syncStatus);
		
		userInfo = new UserInfoTableHelper();
		tablesByDataType.put(6561L, userInfo);
		
		filters = new CensusFiltersTableHelper();
		tablesByDataType.put(177147L, filters);
		
		uniqueIds = new UniqueIdsTableHelper();
		tablesByDataType.put(4L, uniqueIds);
		
		preferences = new PreferencesTableHelper();
		tablesByDataType.put(32L, preferences);
		
		loginInfo = new LoginInfoTableHelper();
		tablesByDataType.put(59049L, loginInfo);

        localChanges = new LocalChangesHelper();
		tablesByDataType.put(2187L, localChanges);

        diagnoses = new DiagnosisCodeTableHelper();
		tablesByDataType.put(128L, diagnoses);
		
		charges = new ChargeCodeTableHelper();
		tablesByDataType.put(256L, charges);

		chargeGroupings = new ChargeCodeGroupingsTableHelper();
		// With no data-type key, this helper is never returned by getHelper or getList. Only
		// getChargeGroupings and getAllHelpers reach it. patientAttachments and attachmentTags
		// below are handled the same way.
		allTables.add(chargeGroupings);

		edits = new EditTableHelper();
		tablesByDataType.put(2048L, edits);
		
		appointments = new AppointmentsTableHelper();
		tablesByDataType.put(512L, appointments);
		
		modifiers = new ModifiersTableHelper();
		tablesByDataType.put(1024L, modifiers);
		
		messages = new MessagesTableHelper();
		tablesByDataType.put(4096L, messages);
		
		attachments = new AttachmentsTableHelper();
		tablesByDataType.put(27L, attachments);
		
		visitAttachments = new VisitAttachmentsTableHelper();
		tablesByDataType.put(65536L, visitAttachments);
		
		workerQueue = new QueueItemTableHelper();
		tablesByDataType.put(9L, workerQueue);
		
		questions = new QuestionsTableHelper();
		tablesByDataType.put(16384L, questions);
		
		templates = new TemplatesTableHelper();
		tablesByDataType.put(8192L, templates);
		
		cares = new CareTeamTableHelper();
		tablesByDataType.put(32768L, cares);
		
		awayMessages = new AwayMessagesTableHelper();
		tablesByDataType.put(131072L, awayMessages);
		
		groups = new GroupsTableHelper();
		tablesByDataType.put(262144L, groups);
		
		censusGroups = new CensusGroupsTableHelper();
		tablesByDataType.put(1594323L, censusGroups);

		patientAttachments = new PatientAttachmentsTableHelper();
		allTables.add(patientAttachments);

		attachmentTags = new AttachmentTagsTableHelper();
		allTables.add(attachmentTags);

		// The directly added helpers come first. The map values follow in HashMap iteration order,
		// which does not match the order of the put calls above. Anything that walks allTables
		// therefore cannot rely on constructor order past the first three entries.
		allTables.addAll(tablesByDataType.values());


	}
	
	/**
	 * Delegates to the registered helper's getList. For an unregistered type it logs and returns a
	 * new empty list instead of null. For example, getList(7, context) finds no key 7 and returns
	 * an empty list. getList(64, context) returns whatever the visits helper builds.
	 */
	public final List<DatabaseInsertable> getList(long datatype,Context context)
	{
		TableHelper h = tablesByDataType.get(datatype);
		
		if(h == null)
		{
			PMDUtils.logComment("No helper registered for data type " + datatype + " so returning an empty list.");
			
			return new ArrayList<DatabaseInsertable>(0);
		}
		
		return h.getList(context);
	}
	/**
	 * Unlike getList, this returns null for an unregistered type, so callers must check the
	 * result. The three helpers kept only in allTables always give null here.
	 */
	public final TableHelper getHelper(long datatype)
	{
		return tablesByDataType.get(datatype);
	}
	/**
	 * Returns the internal collection itself, not a copy. Anything a caller adds or removes
	 * changes which helpers every later recreation of the tables will touch.
	 */
	public final Collection<TableHelper> getAllHelpers()
	{
		return allTables;
	}
}
