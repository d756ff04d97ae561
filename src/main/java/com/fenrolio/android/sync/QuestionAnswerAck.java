/*
 * Immutable pair of a client question-answer id and a server update timestamp, set once in the
 * constructor. It is the element type of IncrementalSyncJsonResponse.questionAnswerAcks.
 */
package com.fenrolio.android.sync;

public class QuestionAnswerAck {
	private final long clientQuestionAnswerId;
	private final long serverUpdateTimestamp;

	public QuestionAnswerAck(long clientQuestionAnswerId,
			long serverUpdateTimestamp) {
		this.clientQuestionAnswerId = clientQuestionAnswerId;
		this.serverUpdateTimestamp = serverUpdateTimestamp;
	}

	public long getClientQuestionAnswerId() {
		return clientQuestionAnswerId;
	}

	public long getServerUpdateTimestamp() {
		return serverUpdateTimestamp;
	}
}
