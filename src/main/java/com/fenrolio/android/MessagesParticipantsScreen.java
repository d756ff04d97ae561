/*
 * Shows the participants of a message being composed, or of a stored conversation, as a list, and
 * in compose mode lets the user remove and add them. onCreate fills working lists (profile ids,
 * group ids, invited contacts, one patient contact, care team) from a saved bundle or the
 * launching intent, or loads the conversation when an id is given. populateList turns that state
 * into ParticipantContainer rows and setActionBarTitle counts them. A row tap stores an index that
 * the options dialog's Remove acts on; the add action opens a search screen whose result
 * onActivityResult merges, and back in compose mode returns the edited lists.
 */
package com.fenrolio.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.contacts.MessagesAddContactScreen;
import com.fenrolio.android.data.AwayMessage;
import com.fenrolio.android.data.Contact;
import com.fenrolio.android.data.ContactType;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.ConversationParticipant;
import com.fenrolio.android.data.Group;
import com.fenrolio.android.data.GroupMember;
import com.fenrolio.android.data.InvitedContact;
import com.fenrolio.android.data.PatientContact;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.util.CollectionUtils;
import com.fenrolio.android.util.ListUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Runs in compose mode, contact-list mode (each group expanded into its members, titled with the
 * first group's name) or conversation mode, chosen by the intent flags and by whether a
 * conversation id is present.
 */
public final class MessagesParticipantsScreen extends PMDActivity
{
	/**
	 * Looked up on the first populateList call only; a non-null value tells later calls that the
	 * click listener is already attached.
	 */
	private ListView participantListView = null;
    
	/**
	 * Never shown as rows; only forwarded to the search screen and kept across state saves.
	 */
	private ArrayList<Long> careTeam;
	private boolean isCompose = false;
	private String convoId;
	private boolean isContactList = false;
	private PatientContact patientContact;
	private ArrayList<InvitedContact> invitedContacts;
	/**
	 * Rows built from this list record their position in it, so removal by index depends on the
	 * rows being rebuilt after every change.
	 */
	private List<Long> profileIds;
	private Conversation convo;
	private List<Long> groupIds;
	private boolean isMAAP;
	/**
	 * Selection slots for the options dialog, -1 meaning none; the row click resets all four
	 * before setting one and the dialog resets them after acting, so at most one is set at a time.
	 */
	private int currentlySelectedParticipantIndex = -1;
	private int currentlySelectedInviteeIndex = -1;
	private int currentlySelectedGroupParticipantIndex = -1;
	private int currentlySelectedPatientIndex = -1;
	
	/**
	 * Request code passed when starting the search screen and checked in onActivityResult.
	 */
	private static final int RESULT_CHOOSE_CONTACT = 10;
	/**
	 * Dialog id for the remove prompt; the add-participant menu id is reused as a second dialog id
	 * in onCreateDialog.
	 */
	private static final int DIALOG_SHOW_PARTICIPANT_OPTIONS = 1;
	/**
	 * Compared with a group member's role id to flag a provider when no stored contact exists for
	 * that member.
	 */
	private static final int ROLE_ID_PROVIDER = 1;
	 
	/**
	 * Entry point for callers building the launch intent for this screen.
	 */
	public static MessagesParticipantsScreenIntentHelper newIntent(Context callerContext){
		return new MessagesParticipantsScreenIntentHelper(callerContext);
	}

	/**
	 * Wraps a result intent returned by this screen so callers can read the edited lists.
	 */
	public static MessagesParticipantsScreenResultIntentHelper parseResult(Intent resultIntent) {
		return new MessagesParticipantsScreenResultIntentHelper(resultIntent);
	}

	/**
	 * Intentionally empty: downloaded data changes do not refresh this screen.
	 */
	@Override
	public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay above it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setContentView(R.layout.messages_participants_layout);
		getSupportActionBar().show();
		MessagesParticipantsScreenIntentHelper intentHelper = new MessagesParticipantsScreenIntentHelper(getIntent());
		this.isCompose = intentHelper.getIsCompose();
    	this.isContactList = intentHelper.getIsContactList();
    	this.convoId = intentHelper.getConvoId();
    	this.isMAAP = intentHelper.getIsMAAP();
    	
		// An empty conversation id selects compose or contact-list mode with fresh working lists;
		// otherwise the lists stay null, which setActionBarTitle uses to pick its conversation
		// branch.
		if(StringUtils.isEmpty(this.convoId))
		{
			profileIds = new ArrayList<Long>();
			groupIds = new ArrayList<Long>();
			invitedContacts = new ArrayList<InvitedContact>();
			careTeam = new ArrayList<Long>();
	    	boolean paramsFound = false;
	    	boolean prefilledList = false;
	    		    	
	    	// Saved state wins over the intent: each saved item that is present sets paramsFound,
	    	// and then the intent lists are not read at all.
	    	if(savedInstanceState != null)
	 		{
	 			long[] inputContactArray = savedInstanceState.getLongArray("profileIds");

				if(inputContactArray != null && inputContactArray.length > 0)
				{
					for (int i = 0; i < inputContactArray.length; i++)
					{
						profileIds.add(Long.valueOf(inputContactArray[i]));
					}

					paramsFound = true;
				 }

				 // Unchecked cast of the serialized list; null when nothing was saved under this
				 // key.
				 invitedContacts = (ArrayList<InvitedContact>)savedInstanceState.getSerializable("invitedContacts");

	 			if( invitedContacts == null)
	 			{
					invitedContacts = new ArrayList<InvitedContact>();
	 			}
	 			else
	 			{
	 				paramsFound = true;
	 			}
				 patientContact = (PatientContact)savedInstanceState.getSerializable("patientContact");

				 if(patientContact != null){
					 paramsFound = true;
				 }

				 List<Long> groupIds = intentHelper.getGroupIdsAsList();

				 if(!ListUtils.isEmpty(groupIds)){
					 this.groupIds.addAll(groupIds);
					 paramsFound = true;
				 }


				intentHelper.getSizeOfAllGroups();

				 careTeam =(ArrayList<Long>)savedInstanceState.getSerializable("careTeam");

	 			if(careTeam == null)
	 			{
					careTeam = new ArrayList<Long>();
				}
				else
				{
					paramsFound = true;
				}

				// Example: a bundle holding profile ids 5 and 7 sets paramsFound, so the intent's
				// ids are not appended again on top of them.
				if(paramsFound)
					prefilledList = true;

	 		}

	    	// Reached on a first launch, or when the bundle held none of the saved items.
	    	if(!prefilledList){
				List<Long> profileIds = intentHelper.getProfileIdsAsList();

				if(!ListUtils.isEmpty(profileIds)){
					this.profileIds.addAll(profileIds);
				}

				List<Long> groupIds = intentHelper.getGroupIdsAsList();

				if(!ListUtils.isEmpty(groupIds)){
					this.groupIds.addAll(groupIds);
				}


				invitedContacts =intentHelper.getInvitedContacts();

				if(invitedContacts == null){
					invitedContacts = new ArrayList<InvitedContact>();
				}

				// only the first patient contact is kept
				ArrayList<PatientContact> patientContacts = intentHelper.getPatientContacts();

				if(!CollectionUtils.isNullOrEmpty(patientContacts)){
					patientContact = patientContacts.get(0);
				}

				// The care team is only carried along; null becomes an empty list so later calls
				// can pass it on.
				careTeam =intentHelper.getCareTeam();

				if(careTeam == null){
					careTeam = new ArrayList<Long>();
				}
			}
	    	
        }
    	else
    	{
    		// Conversation mode: participants come from the stored conversation, and the working
    		// lists are left null.
    		convo = DatabaseHelper.get().getMessages().getConversation(convoId, getApplicationContext());
    	}
				
        populateList();
        setActionBarTitle();
    }

    private void setActionBarTitle()
    {
    	// Counts rows as people rather than rows: each group contributes its member count.
    	int subtitleNumber = 0;
    	
    	// All three lists are non-null only in compose or contact-list mode. Example: 2 profile
    	// ids, 1 invitee, a patient and one group of 3 members gives 2 + 1 + 1 + 3 = 7, titled "7
    	// Participants".
    	if (profileIds != null && invitedContacts != null && groupIds != null)
	    {
	    	subtitleNumber = profileIds.size() + invitedContacts.size() + ((patientContact != null) ? 1 : 0);
	    	
	    	for (int i = 0; i < groupIds.size(); i++)
	    	{
	    		List<GroupMember> groupMembers = DatabaseHelper.get().getGroups().getGroupMembersForGroup(groupIds.get(i), getApplicationContext());
	    		subtitleNumber += groupMembers.size();
	    	}
	    }
    	else if (convo != null)
	    {
	    	// Counts conversation participants other than the current user, then adds each group's
	    	// member count.
	    	subtitleNumber = convo.getConversationParticipants().getImmutableParticipantsWithoutMe(getApplicationContext()).size();
	    	
	    	List<Long> groupIds = convo.getConversationParticipants().getGroupIds();
	    	
	    	for (int i = 0; i < groupIds.size(); i++)
	    	{
	    		List<GroupMember> groupMembers = DatabaseHelper.get().getGroups().getGroupMembersForGroup(groupIds.get(i), getApplicationContext());
	    		
	    		// A group with no stored members makes the count -1 and stops the loop, so the
	    		// title falls back to plain "Participants".
	    		if (groupMembers.size() <= 0)
	    		{
	    			subtitleNumber = -1;
	    			break;
	    		}
	    		
	    		subtitleNumber += groupMembers.size();
	    	}
	    }

        // A count of 0, 1 or -1 shows the label without a number.
        String title = subtitleNumber <= 1 ? "Participants" : subtitleNumber + " Participants";

        if (isContactList)
        {
            // Contact-list mode replaces the count with the first group's name; groupIds must hold
            // at least one id that resolves to a group.
            title = DatabaseHelper.get().getGroups().getGroupOrRouter(groupIds.get(0), getApplicationContext()).getName();
        }

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
	    	supportActionBar.setTitle(title);
		}
    }

    private final void populateList()
    {
    	// Rebuilds every row from the current state and installs a new adapter on each call, so
    	// callers need only change the lists and call this.
    	ArrayList<ParticipantContainer> participantContainers = new ArrayList<ParticipantContainer>();
    	
    	AdapterView.OnItemClickListener onItemClickListener = null;
    	
    	if(participantListView == null)
    	{
    		participantListView = (ListView)findViewById(R.id.participants_list);
    		
	    	// Only compose mode gets a click listener; isEnabled below also disables rows in every
	    	// other mode.
	    	if(isCompose)
	    	{
		    	onItemClickListener = new AdapterView.OnItemClickListener()
		        {
		            @Override
		            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		            {
		            	// The row is read from the adapter in use now, so its index matches the
		            	// lists as they were when the rows were last rebuilt.
		            	ParticipantContainer pc = (ParticipantContainer) parent.getAdapter().getItem(position); 
		            	currentlySelectedParticipantIndex = -1;
		            	currentlySelectedInviteeIndex = -1;
		            	currentlySelectedGroupParticipantIndex = -1;
		            	currentlySelectedPatientIndex = -1;

		            	// A patient row that is not a new invite selects the patient slot;
		            	// removing it clears patientContact.
		            	if(!pc.newlyInvited && pc.isPatient)
		            	{
		            		currentlySelectedPatientIndex = pc.indexInRespectiveList;
		            		showDialog(DIALOG_SHOW_PARTICIPANT_OPTIONS);
		            	}
		            	else if(pc.newlyInvited || (profileIds.isEmpty() && groupIds.isEmpty()))
		            	{
		            		if(pc.newlyInvited && !invitedContacts.isEmpty())
		            		{
			            		currentlySelectedInviteeIndex = pc.indexInRespectiveList;
			            		showDialog(DIALOG_SHOW_PARTICIPANT_OPTIONS);
				            }
		            	}
		            	else
		            	{
		            		// Group rows carry their member list and contact rows do not, which
		            		// decides which index slot is filled.
		            		if (pc.members != null)
		            		{
		            			currentlySelectedGroupParticipantIndex = pc.indexInRespectiveList;
		            		}
		            		else
		            		{
		            			currentlySelectedParticipantIndex = pc.indexInRespectiveList;
		            		}
		            		
		            		showDialog(DIALOG_SHOW_PARTICIPANT_OPTIONS);
		            	}
		            }
		        };
		        
		        participantListView.setOnItemClickListener(onItemClickListener);
	    	}
    	}
    	
				
    	
    	// Rows are added in a fixed order: patient, contacts, invitees, groups. Each row's index
    	// is its position in its own source list, e.g. the third profile id gets index 2.
    	if(isCompose || isContactList)
    	{ 
    		if(patientContact!=null)
    		{
    			// The patient row has no stored contact and id 0, so getView hides its tap area.
    			participantContainers.add(new ParticipantContainer(PMDUtils.notNull(patientContact.getFullName()), patientContact.isPending(), false, true, false, 0, false, "", null, 0));
    		}
    		
    		for (int i = 0; i < profileIds.size(); i++) 
    		{
				Contact contact = DatabaseHelper.get().getContacts().getContact(profileIds.get(i), getApplicationContext());
                // Away text is looked up by the contact's messaging id; the row is marked away
                // only when that text is non-empty.
                AwayMessage awayMessage = DatabaseHelper.get().getAwayMessages().getAwayMessage(contact.getMessagingId(), this.getApplicationContext());
                participantContainers.add(new ParticipantContainer(PMDUtils.notNull(contact.getName()),  contact.isPendingInvite(),
                                contact.isProvider(), contact.isPatient(), false, i,
                                (awayMessage != null && !StringUtils.isEmpty(awayMessage.getAwayMessage())), (awayMessage != null) ? awayMessage.getAwayMessage() : "",
                                null, contact.getId(), contact));
			}
    		
    		for (int i = 0; i < this.invitedContacts.size(); i++) 
    		{
				// Invitee rows are always pending and newly invited; the patient flag comes from
				// the invite type.
				participantContainers.add(new ParticipantContainer(PMDUtils.notNull(invitedContacts.get(i).getFullName()), true, false, 
						     invitedContacts.get(i).getType()==MessagesAddContactScreen.INVITE_TYPE_PATIENT? true:false, true, i, false, "", null, 0));
			}
    		
    		for (int i = 0; i < this.groupIds.size(); i++) 
    		{
				Group g = DatabaseHelper.get().getGroups().getGroupOrRouter(this.groupIds.get(i),  getApplicationContext());
				List<GroupMember> groupMembers = DatabaseHelper.get().getGroups().getGroupMembersForGroup(this.groupIds.get(i), getApplicationContext());
				
				if (isContactList)
				{
					// Every member row of a group gets the group's position i, not the member's
					// own position.
					for (GroupMember groupMember : groupMembers)
					{
						participantContainers.add(getParticipantContainer(groupMember, i));
					}
				}
				else
				{
					// One row per group holding its members and group id, so its tap area opens
					// this screen in contact-list mode for that group.
					participantContainers.add(new ParticipantContainer(PMDUtils.notNull(g.getName()), false, false, false, false, i, false, "", groupMembers, this.groupIds.get(i)));
				}
			}
    	}
    	else
    	{
    		// Conversation mode: rows come from the stored participants, excluding the current
    		// user.
    		if(convo != null && convo.getConversationParticipants() != null)
    		{
		    	for(ConversationParticipant cpm : convo.getConversationParticipants().getImmutableParticipantsWithoutMe(getApplicationContext()))
		    	{
                    AwayMessage awayMessage = DatabaseHelper.get().getAwayMessages().getAwayMessage(cpm.getMessagingId(), this.getApplicationContext());

                    if (awayMessage != null) {
                        // The away flag needs non-empty text, even when an away record exists.
                        participantContainers.add(getParticipantContainer(cpm, !StringUtils.isEmpty(awayMessage.getAwayMessage()), awayMessage.getAwayMessage()));
                    } else {
                        participantContainers.add(getParticipantContainer(cpm, false, ""));
                    }

		    	}
		    	
		    	List<Long> groupIds = convo.getConversationParticipants().getGroupIds();
		    	
		    	for (int i = 0; i < groupIds.size(); i++)
		    	{		    		
		    		Group g = DatabaseHelper.get().getGroups().getGroupOrRouter(groupIds.get(i),  getApplicationContext());
					List<GroupMember> groupMembers = DatabaseHelper.get().getGroups().getGroupMembersForGroup(groupIds.get(i), getApplicationContext());
					
					if (isContactList)
					{
		    			for (GroupMember groupMember : groupMembers)
		    			{
		    				participantContainers.add(getParticipantContainer(groupMember, i));
		    			}
					}
					else if (g != null)
					{
						participantContainers.add(new ParticipantContainer(PMDUtils.notNull(g.getName()), false, false, false, false, i, false, "", groupMembers, groupIds.get(i)));
					}
					else
					{
						// For a group not found in the database, every group-member participant of
						// the conversation is listed, once for each such group id.
						for (ConversationParticipant participant : convo.getConversationParticipants().getGroupMembers()) 
						{
							participantContainers.add(new ParticipantContainer(PMDUtils.notNull(participant.getName()), false, false, false, false, i, false, "", null, groupIds.get(i)));
						}
					}
		    	}
    		}
    	}
    	
    	// ArrayAdapter fills participant_item_name with each row's toString, which is its name.
    	ArrayAdapter<ParticipantContainer> aam = new ArrayAdapter<ParticipantContainer>(this, R.layout.messages_participants_list_item, R.id.participant_item_name, participantContainers)
    	{
    		@Override
    		public boolean isEnabled(int position)
    		{
    			// Rows can be tapped only in compose mode while more than one profile id, invitee
    			// or group remains; the patient is not counted. Example: one profile id and
    			// nothing else gives 1, so all rows are disabled; one profile id plus one group
    			// gives 2, enabling them.
    			boolean result = false;

    			if(MessagesParticipantsScreen.this.isCompose)
    			{
	    			int combinedSize = profileIds.size() + invitedContacts.size() + groupIds.size();
	    			boolean canRemove = (combinedSize > 1);
	    			result = canRemove;
    			}
    			
				return result;
    		}
    		
			@Override
			public final View getView(int position, View convertView,
					ViewGroup parent) {
				// Rows are recycled, so each flag below sets both its visible and gone state
				// rather than only one.
				View v = super.getView(position, convertView, parent);

				TextView pending = (TextView) v.findViewById(R.id.participant_item_is_pending);
				TextView is_pro = (TextView) v.findViewById(R.id.participant_item_is_provider);
				TextView is_pat = (TextView) v.findViewById(R.id.participant_item_is_patient);
                TextView away = (TextView) v.findViewById(R.id.participant_item_away);
                LinearLayout away_container = (LinearLayout) v.findViewById(R.id.participant_item_away_container);
                ImageView away_clock = (ImageView) v.findViewById(R.id.participant_item_away_clock);

				ParticipantContainer pc = participantContainers.get(position);

				if (pc.isPending) {
					pending.setVisibility(View.VISIBLE);
				}
				else
				{
					pending.setVisibility(View.GONE);
				}

				if (pc.isProvider) {
					is_pro.setVisibility(View.VISIBLE);
				}
				else
				{
					is_pro.setVisibility(View.GONE);
				}

				if (pc.isPatient) {
					is_pat.setVisibility(View.VISIBLE);
				}
				else
				{
					is_pat.setVisibility(View.GONE);
				}

				if (pc.isAway) {
                    // The away views are null-checked before use; when a row is not away its
                    // container and clock are hidden and its text is left as it was.
                    if (away_container != null && away_clock != null && away != null)
                    {
                        away_container.setVisibility(View.VISIBLE);
                        away_clock.setVisibility(View.VISIBLE);
                        away.setText(pc.awayMessage);
                    }
                }
				else
				{
                    if (away_container != null && away_clock != null)
                    {
                        away_container.setVisibility(View.GONE);
                        away_clock.setVisibility(View.GONE);
                    }
				}

				View phoneTapAreaLayout = v.findViewById(R.id.participants_right_hand_tap_area_layout);

				if (phoneTapAreaLayout != null)
				{
					// The tap area is live only for group rows or rows with a stored contact;
					// other rows hide it and drop any listener left by a recycled view.
					if (pc.members == null && pc.contact == null)
					{
						phoneTapAreaLayout.setVisibility(View.INVISIBLE);
						phoneTapAreaLayout.setOnClickListener(null);
					}
					else
					{
						phoneTapAreaLayout.setVisibility(View.VISIBLE);
						phoneTapAreaLayout.setOnClickListener(new ContactRightHandTapAreaListener(pc));
					}
				}

				return v;
			}
    	};
    	
    	participantListView.setAdapter(aam);
    }
    
    /**
     * Prefers the stored contact found by messaging id and takes the patient flag from its type;
     * without one it falls back to the participant's own data and asks the conversation whether
     * the id is the patient. Index 0 is used because these rows are not removable.
     */
    private ParticipantContainer getParticipantContainer(ConversationParticipant participant, boolean isAway, String awayMessage)
    {
    	ParticipantContainer container = null;
    	Contact c = DatabaseHelper.get().getContacts().getContact(participant.getMessagingId(), getApplicationContext());

		if (c != null)
		{
			container = new ParticipantContainer(c.getName(), c.isPendingInvite(), c.isProvider(), c.getContactType() == ContactType.PATIENT, false, 0, isAway, awayMessage, null, c.getId(), c);
		}
		else
		{
			container = new ParticipantContainer(participant.getName(), participant.isPending(), participant.isProvider(), convo.isMessagingIdOfPatient(participant.getMessagingId()), false, 0, isAway, awayMessage, null, 0);
		}
    	
    	return container;
    }

	/**
	 * Builds a member row for a group at the given position; member rows are never pending, and
	 * without a stored contact the provider flag comes from the role id and the patient flag is
	 * false.
	 */
	private ParticipantContainer getParticipantContainer(GroupMember groupMember, int position)
	{
		ParticipantContainer container = null;
		Contact c = DatabaseHelper.get().getContacts().getContact(groupMember.getMessagingId(), getApplicationContext());

		if (c != null)
		{
			container = new ParticipantContainer(c.getName(), false, c.isProvider(), c.isPatient(), false, position, false, "", null, c.getId(), c);
		}
		else
		{
			container = new ParticipantContainer(PMDUtils.notNull(groupMember.getName()), false, groupMember.getRoleId() == ROLE_ID_PROVIDER, false, false, position, false, "", null, 0);
		}

		return container;
	}
    
    @Override
    protected final Dialog onCreateDialog(int id)
    {
    	// Android calls this the first time showDialog is used with an id and caches a non-null
    	// result for later calls.
    	Dialog dialog = null;
    	
    	switch (id)
    	{
	    	case DIALOG_SHOW_PARTICIPANT_OPTIONS:
	    	{
	    		  // Options come from a string resource; only the first entry acts, as Remove.
	    		  ArrayAdapter<String> addAdapter = 
	    		    new ArrayAdapter<String>(
	    		        this, 
	    		        android.R.layout.select_dialog_item,     
	    		        this.getResources().getStringArray(R.array.participant_options))
	    		          {
	    		          };

	    		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    		  builder.setTitle("Remove Participant?")
	    		    .setCancelable(true)
	    		    .setAdapter(addAdapter, new DialogInterface.OnClickListener() 
	    		    {
	    		        @Override
	    		        public void onClick(DialogInterface dialogInterface, int item) {
	    		            if (item == 0) {//Remove
	    		            	// Only one slot is set, and these checks test them in a fixed
	    		            	// order; each branch removes the item, then rebuilds rows and
	    		            	// title so indices match the lists again.
	    		            	if(currentlySelectedParticipantIndex >= 0)
	    		            	{
	    		            		// An int argument selects List.remove(int index), so this
	    		            		// removes by position, not by the Long value.
	    		            		profileIds.remove(currentlySelectedParticipantIndex);
	    		            		populateList();
	    		            		setActionBarTitle();
	    		            	}
	    		            	else if(currentlySelectedInviteeIndex >= 0)
	    		            	{
	    		            		invitedContacts.remove(currentlySelectedInviteeIndex);
	    		            		populateList();
	    		            		setActionBarTitle();
	    		            	}
	    		            	else if (currentlySelectedGroupParticipantIndex >= 0)
	    		            	{
	    		            		groupIds.remove(currentlySelectedGroupParticipantIndex);
	    		            		populateList();
	    		            		setActionBarTitle();
	    		            	}
	    		            	else if (currentlySelectedPatientIndex >= 0)
	    		            	{
	    		            		patientContact = null;
	    		            		populateList();
	    		            		setActionBarTitle();
	    		            	}
	    		            	
	    		            	// Clears the selection whichever option was picked.
	    		            	currentlySelectedParticipantIndex = -1;
	    		            	currentlySelectedInviteeIndex = -1;
	    		            	currentlySelectedPatientIndex = -1;
	    		            	currentlySelectedGroupParticipantIndex = -1;
	    		            }
	    		        }
	    		    });

	    		  dialog = builder.create();
	    	}
	    	break;
	    	// Add action: no dialog is built, so this returns null and nothing is cached; each tap
	    	// starts the search screen again.
	    	case R.id.action_add_participant:
	    	{
	    		
		    	// The current patient, if any, is passed as a one-element list so the search
		    	// screen knows the existing selection.
		    	ArrayList<Long> patientIds = new ArrayList<Long>();
		    	
		    	if(patientContact != null){
		    		patientIds.add(patientContact.getPatientId());
		    	}
		    	
		    	MessagingParticipantSearchableListScreen.IntentHelper intentHelper = MessagingParticipantSearchableListScreen.newIntent(this, true);
		    	intentHelper = intentHelper.withCurrentProfileIds(profileIds).withCurrentPatientIds(patientIds).withCurrentGroupIds(this.groupIds);
		    	intentHelper = intentHelper.withBaseTitle(R.string.list_title_participant_list);
		    	
		    	// Tells the search screen whether any invitee exists.
		    	intentHelper.withCareTeam(careTeam).withIsMAAP(isMAAP).withContainsInvite(PMDUtils.isEmptyList(invitedContacts) == false);
		    	
		    	// True when at least one invitee is a patient invite.
		    	boolean isMwp = false;
		    	
		    	if(!PMDUtils.isEmptyList(invitedContacts)){
		    		for (InvitedContact ic : invitedContacts) 
		    		{
						if(ic.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT){
							isMwp = true;
							break;
						}
					}
		    	}
		    	
		    	intentHelper = intentHelper.withIsMWP(isMwp);
		    	
		    	// The result comes back through onActivityResult under RESULT_CHOOSE_CONTACT.
		    	intentHelper.forActivityResult().start(this, RESULT_CHOOSE_CONTACT);
	    	}
	    	break;
    	}
    	
    	return dialog;
    }

	@Override
	public final boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case R.id.action_add_participant:
				// The add action goes through showDialog so onCreateDialog starts the search
				// screen.
				showDialog(R.id.action_add_participant);
				break;
			default:
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onBackPressed()
	{
		// Only compose mode returns its lists, and the result must be set before super finishes
		// the activity.
		if(this.isCompose){
			setResult();
		}

		super.onBackPressed();
	}

	/**
	 * Packs all working lists into the result intent; the single patient becomes a list of zero or
	 * one entries.
	 */
	private final void setResult() {
		MessagesParticipantsScreenResultIntentHelper intentHelper = new MessagesParticipantsScreenResultIntentHelper();
		intentHelper = intentHelper.withProfileIds(profileIds).withGroupIds(groupIds).withInvitedContacts(invitedContacts);
		
		ArrayList<PatientContact> patientContacts = new ArrayList<PatientContact>();


		if(patientContact!=null)
		{
			 patientContacts = new ArrayList<PatientContact>(Arrays.asList(patientContact));
		}
		
		intentHelper = intentHelper.withPatientContacts(patientContacts);
		Intent resultIntent = intentHelper.getIntent();
    	setResult(RESULT_OK, resultIntent);
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu)
	{
		boolean result = false;

		// Outside compose mode false is returned, so no menu is shown.
		if(this.isCompose)
		{
			getMenuInflater().inflate(R.menu.participantslistmenu, menu);
			boolean mwp = false;
			
	    	for (InvitedContact ic : invitedContacts) 
	    	{
				if(ic.getType() == MessagesAddContactScreen.INVITE_TYPE_PATIENT)
				{
					mwp = true;
					break;
				}
			}
	    	
			// Adding is hidden once a patient or a patient invite is present, the same
			// patient-invite check made before starting the search screen.
			if((patientContact != null) || mwp)
			{
				MenuItem actionAddParticipant = menu.findItem(R.id.action_add_participant);
				
				if (actionAddParticipant != null)
				{
					actionAddParticipant.setVisible(false);
				}
			}
			
			result = true;
		}

		return result;
	}
	
	@Override
   protected final void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		// Any returned data is merged; a null intent is ignored.
		if (requestCode == RESULT_CHOOSE_CONTACT && data != null)
		{
			MessagingParticipantSearchableListScreen.ResultIntentHelper myIntent = MessagingParticipantSearchableListScreen.parseMessagingResultIntent(data);
			
			// A patient is taken only when none is set, keeping at most one.
			if(this.patientContact == null){
				PatientContact pc = myIntent.getOneSelectedPatientContact();
				
				if(pc != null)
				{
					this.patientContact = pc;
			        populateList();
			        setActionBarTitle();
			    }
			}
			
			InvitedContact ic = myIntent.getInvitedContact();
		    // An invitee is appended only when it reports itself valid.
		    if(ic != null && ic.isValid())
		    {
             	this.invitedContacts.add(ic);
                 populateList();
                 setActionBarTitle();
		    }
			
			// Selected groups and contacts are appended after the existing ids, and rows and title
			// are rebuilt once more.
			this.groupIds.addAll(myIntent.getSelectedGroupIds());
			this.profileIds.addAll(myIntent.getSelectedContactIds());
	        populateList();
            setActionBarTitle();
		}
	}
	
	@Override
	   public void onSaveInstanceState(Bundle outState)
	{
        // Compose mode saves id lists as primitive long arrays and the other values as
        // Serializable; conversation mode saves only the conversation id.
        if(isCompose)
        {
           long[] profileIds = new long[this.profileIds.size()];
           
           for(int i = 0; i < this.profileIds.size(); i++)
           {
                profileIds[i] = this.profileIds.get(i);
           }
           
           long[] groupIds = new long[this.groupIds.size()];

            for (int i = 0; i < this.groupIds.size(); i++)
            {
                groupIds[i] = this.groupIds.get(i);
            }
           
           outState.putBoolean("isCompose", this.isCompose);
           outState.putLongArray("profileIds", profileIds);
            outState.putLongArray("groupIds", groupIds);
           outState.putSerializable("invitedContacts", this.invitedContacts);
           outState.putSerializable("patientContact", this.patientContact);
           outState.putSerializable("careTeam", this.careTeam);
        }
        else
        {
           outState.putString("convoId", this.convoId);
        }
        
       // Called last so the activity's own state is saved together with these entries.
       super.onSaveInstanceState(outState);
    }
	
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
    	// Android calls this after onStart, so the values read here replace those onCreate already
    	// built.
    	if(savedInstanceState != null)
    	{
    		// A missing key reads as false, so a bundle saved in conversation mode lands in the
    		// else branch.
    		this.isCompose = savedInstanceState.getBoolean("isCompose");
    		this.convoId = savedInstanceState.getString("convoId", "");
    		
    		if(this.isCompose)
    		{
    			long[] inputContactArray = savedInstanceState.getLongArray("profileIds");
                
				// The list is replaced only when the saved array is non-empty; otherwise the one
				// from onCreate is kept.
				if(inputContactArray != null && inputContactArray.length > 0)
				{
					this.profileIds = new ArrayList<Long>();
					
					for (int i = 0; i < inputContactArray.length; i++)
					{
						this.profileIds.add(Long.valueOf(inputContactArray[i]));
					}
				}

                inputContactArray = savedInstanceState.getLongArray("groupIds");

                if(inputContactArray != null && inputContactArray.length > 0)
                {
                    this.groupIds = new ArrayList<Long>();

                    for (int i = 0; i < inputContactArray.length; i++)
                    {
                        this.groupIds.add(Long.valueOf(inputContactArray[i]));
                    }
                }
    			
    			this.invitedContacts = (ArrayList<InvitedContact>)savedInstanceState.getSerializable("invitedContacts");
    			
    			if( this.invitedContacts == null)
    			{
    				this.invitedContacts = new ArrayList<InvitedContact>();
    			}
    			
    			// Rebuilt so rows and title match the restored lists.
    			this.populateList();
    			this.setActionBarTitle();
    		}
    		else
    		{
    			// Only the conversation and title are reset here; the rows built in onCreate
    			// remain.
    			this.convo = DatabaseHelper.get().getMessages().getConversation(this.convoId, getApplicationContext());
    	    	ActionBar actionBar = getSupportActionBar();
    	    	
    	    	if (actionBar != null)
    	    	{
    	    		actionBar.setTitle("PARTICIPANTS");
    	    	}
    		}
    	}
    }

	private static class IntentHelperStub {

		long [] profileIds;
		long [] groupIds;
		boolean isCompose;
		boolean isContactList;
		boolean isMAAP;
		int sizeOfAllGroups;
		String convoId;
		ArrayList<InvitedContact> invitedContacts;
		ArrayList<PatientContact> patientContacts;
		ArrayList<Long> careTeam;

	}

	private static class ResultIntentHelperStub {
		long [] profileIds;
		long [] groupIds;
		ArrayList<InvitedContact> invitedContacts;
		ArrayList<PatientContact> patientContacts;
	}

    /**
     * Handles the right-hand tap area of a row: a group row opens this screen in contact-list mode
     * for that group id, and a non-group contact opens its details with messaging disabled.
     */
    protected final class ContactRightHandTapAreaListener implements View.OnClickListener
    {
        final ParticipantContainer participantContainer;

        public ContactRightHandTapAreaListener(ParticipantContainer pc)
        {
            this.participantContainer = pc;
        }

        @Override
        public void onClick(View view)
        {
            if (participantContainer.members != null)
            {
            	MessagesParticipantsScreen.newIntent(getScreen())
            		.withIsContactList().withGroupIds(new long[] {participantContainer.id})
            		.startActivity(getScreen());
            }
            else if (participantContainer.contact != null && participantContainer.contact.getIsGroup() == false)
            {
            	ContactDetailsScreen.newIntent(getScreen(), participantContainer.contact).withDisableMessaging().startActivity(getScreen());
            }
        }
    }
	
	/**
	 * One list row; the index, member list and id tie it back to the working lists or stored data
	 * it came from.
	 */
	protected static class ParticipantContainer
	{
		public String name;
		public boolean isPending, isProvider, isPatient, newlyInvited;
		/**
		 * Position in the row's own source list, used by the remove dialog.
		 */
		public int indexInRespectiveList;
        public boolean isAway;
        public String awayMessage;
		/**
		 * Non-null only for group rows, which is how click handling and the tap area tell groups
		 * from contacts.
		 */
		public List<GroupMember> members;
		/**
		 * Group id for group rows, contact id for stored contacts, 0 otherwise.
		 */
		public long id;
		public Contact contact;

        public ParticipantContainer(String name, boolean isPending,
                                    boolean isProvider, boolean isPatient,
                                    boolean newlyInvited, int indexInRespectiveList,
                                    boolean isAway, String awayMessage,
                                    List<GroupMember> members, long id)
        {
            // Used for rows without a stored contact, which then get no contact tap action.
            this(name, isPending, isProvider, isPatient, newlyInvited, indexInRespectiveList, isAway, awayMessage, members, id, null);
        }

		public ParticipantContainer(String name, boolean isPending,
				boolean isProvider, boolean isPatient,
				boolean newlyInvited, int indexInRespectiveList,
                boolean isAway, String awayMessage,
				List<GroupMember> members, long id, Contact contact) {
			this.name = name;
			this.isPending = isPending;
			this.isProvider = isProvider;
			this.isPatient = isPatient;
			this.newlyInvited = newlyInvited;
			this.indexInRespectiveList = indexInRespectiveList;
            this.isAway = isAway;
            this.awayMessage = awayMessage;
			this.members = members;
			this.id = id;
			this.contact = contact;
		}

		/**
		 * ArrayAdapter shows this value as the row text.
		 */
		@Override
		public String toString()
		{
			   return this.name;
		}	        
	}
}
