/*
 * Logs call analytics through the delegate. Placing a call goes through logPlaceCall, which builds
 * a place_call event with a call type and a source tag; the caller then commits it. Accept and
 * decline events record whether the action came from the notification or the call screen. Each
 * method builds and commits a new EventBuilder, so no state is kept between calls.
 */
package com.fenrolio.android.analytics;

public class CallingEvents {

	private final AnalyticsDelegate delegate;

	/**
	 * Package-private; Events builds it with the delegate it shares with the other event groups.
	 */
	CallingEvents(AnalyticsDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The type comes from the flag, so true gives call_type video. It logs the same event as
	 * placedVideoCall or placedVoiceCall.
	 */
	public void placedCall(boolean videoCall, Source source) {
		CallType callType = videoCall ? CallType.VIDEO : CallType.VOICE;

		logPlaceCall(callType, source).commit();
	}

	public void placedVoiceCall(Source source) {
		logPlaceCall(CallType.VOICE, source).commit();
	}

	public void placedVideoCall(Source source) {
		logPlaceCall(CallType.VIDEO, source).commit();
	}

	public void addedVideo() {
		new EventBuilder(delegate, "call_add_video")
				.commit();
	}

	public void acceptIncomingCall(boolean isInNotification) {
		new EventBuilder(delegate, "call_accept")
				.put("answeringFrom", isInNotification ? "notification" : "call_screen")
				.commit();
	}

	public void declineIncomingCall(boolean isInNotification) {
		new EventBuilder(delegate, "call_decline")
				.put("answeringFrom", isInNotification ? "notification" : "call_screen")
				.commit();
	}

	public void acceptRejoinCall() {
		new EventBuilder(delegate, "call_accept_rejoin")
				.commit();
	}

	public void declineRejoinCall() {
		new EventBuilder(delegate, "call_decline_rejoin")
				.commit();
	}

	/**
	 * Returns the builder uncommitted, so callers must call commit. source must be non-null
	 * because getTag is called on it.
	 */
	private EventBuilder logPlaceCall(CallType type, Source source) {
		return new EventBuilder(delegate, "place_call")
				.put("call_type", type.getName())
				.put("source", source.getTag());
	}

	private enum CallType {
		VOICE("voice"),
		VIDEO("video");

		private String name;

		CallType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Each constant's tag is the string sent as the source parameter of place_call.
	 */
	public enum Source {
		CONVERSATION("conversation"),
		CONTACT_DETAILS("contact_details"),
		PATIENT_SCREEN("patient_screen");

		private String tag;

		Source(String tag) {
			this.tag = tag;
		}

		public String getTag() {
			return tag;
		}
	}
}
