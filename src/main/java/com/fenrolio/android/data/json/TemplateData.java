/*
 * Template definition with its questions and sort weights, where the weights are built from the
 * raw weight map on first request and then cached.
 */
package com.fenrolio.android.data.json;

import com.fenrolio.android.data.SortWeight;
import com.fenrolio.android.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateData {

	public long id;
	public String label;
	private Map<String, Float> weightValues;
	public String protocolVersion;
	public boolean isShared;
	public boolean isProgressNote;
	public boolean isPullForward;
	public boolean isArchived;
	public boolean isSnapshotLatestOnPatient;
	public List<TemplateQuestionData> questions = new ArrayList<TemplateQuestionData>();
	private SortWeight weights;
	
	public SortWeight getSortWeights() {
		// The map is passed through CollectionUtils.asNonNull before conversion; the result is
		// kept in weights, so later calls return that same object even if weightValues changes.
		if (weights == null)
			weights = SortWeight.fromStringMap(CollectionUtils.asNonNull(weightValues));	
		return weights;
			
	}
	
}
