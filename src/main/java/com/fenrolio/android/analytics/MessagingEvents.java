/*
 * Groups messaging analytics into voice-memo and conversation events. Both groups are inner
 * classes, created once in the constructor, and they read the outer delegate field, so they send
 * through the same delegate. Voice-memo events are named messaging_voice_memo and conversation
 * events are named conversation, each with an action parameter.
 */
package com.fenrolio.android.analytics;

public class MessagingEvents {

	private final AnalyticsDelegate delegate;
	private final VoiceMemoEvents voiceMemoEvents;
	private final ConversationEvents conversationEvents;

	MessagingEvents(AnalyticsDelegate delegate) {
		this.delegate = delegate;
		voiceMemoEvents = new VoiceMemoEvents();
		conversationEvents = new ConversationEvents();
	}

	public VoiceMemoEvents voiceMemo() {
		return voiceMemoEvents;
	}

	public ConversationEvents conversation() {
		return conversationEvents;
	}

	public class VoiceMemoEvents {

		public void startRecording() {
			logAction("start_recording")
					.commit();
		}

		public void cancelRecording() {
			logAction("cancel_recording")
					.commit();
		}

		public void finishRecording() {
			logAction("finish_recording")
					.commit();
		}

		public void discardRecording() {
			logAction("discard_recording")
					.commit();
		}

		/**
		 * duration is stored as an int under the duration key.
		 */
		public void sentAudioMessage(int duration) {
			logAction("send_message")
					.put("duration", duration)
					.commit();
		}

		/**
		 * The reason is appended to the action, so reason too_short gives action error_too_short.
		 * Each distinct reason becomes a distinct action value.
		 */
		public void error(String reason) {
			logAction("error_" + reason)
					.commit();
		}

		private EventBuilder logAction(String action) {
			return new EventBuilder(delegate, "messaging_voice_memo")
					.put("action", action);
		}
	}

	public class ConversationEvents {

		/**
		 * messageCount is stored as a long and convoId as a string, next to the group flag.
		 */
		public void conversationViewed(boolean isGroupConversation, long messageCount, String convoId) {
			logAction("conversation_viewed")
					.put("isGroupConversation", isGroupConversation)
					.put("messageCount", messageCount)
					.put("convoId", convoId)
					.commit();
		}

		private EventBuilder logAction(String action) {
			return new EventBuilder(delegate, "conversation")
					.put("action", action);
		}

	}
}
