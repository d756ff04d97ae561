/*
 * Data holder for an incremental sync reply. It carries received client change ids,
 * question-answer acks, an updatedBy string and a Long-to-Long map. The constructor starts every
 * collection empty rather than null.
 */
package com.fenrolio.android.sync;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncrementalSyncJsonResponse {

    public List<Long> clientChangeIdsReceived;
    public List<QuestionAnswerAck> questionAnswerAcks;

    public String updatedBy;

    public Map<Long, Long> newVisitIdTimestamps;

    public IncrementalSyncJsonResponse() {
        clientChangeIdsReceived = new ArrayList<Long>();
        questionAnswerAcks = new ArrayList<QuestionAnswerAck>();
        newVisitIdTimestamps = new HashMap<Long, Long>();
    }
}
