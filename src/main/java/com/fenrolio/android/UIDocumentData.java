/*
 * Immutable, serializable display data for one document template: its label, editable and required
 * flags, last-update info and sort weights. Equality and hash use only templateId, so two entries
 * with the same id match in sets and maps even if other fields differ. getSortComparator orders
 * entries by descending weight for a WeightContext and falls back to label order.
 */
package com.fenrolio.android;

import com.fenrolio.android.data.SortWeight;
import com.fenrolio.android.data.WeightContext;

import java.io.Serializable;
import java.util.Comparator;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UIDocumentData implements Serializable {

	private static final long serialVersionUID = 1L;
	private final long templateId;
	private final String label;
	private final long updatedTime;
	private final String updatedBy;
	private final boolean isEditable;
	private final boolean isRequired;
	private final SortWeight sortWeights;
	/**
	 * Prints month name, two-digit day, year and 12-hour time. new DateTime(long) uses the default
	 * time zone.
	 */
	static final DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern("MMMM dd, yyyy h:mm a");

	public UIDocumentData(long templateId, String label, boolean isEditable, long updatedTime, String updatedBy, boolean isRequired, SortWeight weights) {
		super();
		this.templateId = templateId;
		this.label = label;
		this.isEditable = isEditable;
		this.updatedTime = updatedTime;
		this.updatedBy = updatedBy;
		this.isRequired = isRequired;
		this.sortWeights = weights;
	}

	public long getTemplateId() {
		return templateId;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEditable() {
		return isEditable;
	}

	public boolean isRequired() {
		return isRequired;
	}

	public SortWeight getSortWeights() {
		return sortWeights;
	}

	@Override
	public int hashCode() {
		return Long.valueOf(templateId).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UIDocumentData)) {
			return false;
		}
		return Long.valueOf(((UIDocumentData) obj).templateId).equals(templateId);
	}

	public String getUpdatedBy() {
		// Blank covers null, empty and whitespace-only names.
		if (StringUtils.isBlank(updatedBy)) {
			return "nobody";
		}
		return updatedBy;
	}

	public String getUpdatedTime() {
		// 0 marks a document that was never updated; any other value is read as epoch
		// milliseconds.
		if (updatedTime == 0)
			return "never";
		return DATE_FORMATTER.print(new DateTime(updatedTime));
	}

	public static Comparator<UIDocumentData> getSortComparator(final WeightContext context) {
		return new Comparator<UIDocumentData>() {

			@Override
			public int compare(UIDocumentData o1, UIDocumentData o2) {
				// Nulls sort after every non-null entry, and two nulls compare equal.
				if (o1 != null && o2 != null) {
					// A null context sorts by label only.
					if (context == null) {
						return compareLabels(o1, o2);
					}
					// Negated so that higher weights come first. Example: weights 2.0 and 1.5
					// compare to 1, which becomes -1, so the 2.0 entry goes first.
					// getSortWeights() must be non-null whenever a context is given.
					int compareWeights = Float.compare(o1.getSortWeights().getWeight(context), o2.getSortWeights().getWeight(context)) * -1;
					if (compareWeights == 0) {
						return compareLabels(o1, o2);
					}
					return compareWeights;
				}
				if (o1 == null) {
					return o1 == o2 ? 0 : 1;
				}
				return -1;
			}

			private int compareLabels(UIDocumentData o1, UIDocumentData o2) {
				String label1 = o1.getLabel();
				String label2 = o2.getLabel();

				// Null labels sort last. Other labels use String.compareTo, which is
				// case-sensitive.
				if (label1 == null) {
					return label1 == label2 ? 0 : 1;
				}
				if (label2 == null) {
					return -1;
				}
				return label1.compareTo(label2);
			}
		};

	}

}
