/*
 * Holds a form template as an id, a label and parsed JSON template data, loaded from a data
 * stream, a database cursor or a JSON string, and written back with a three-parameter insert.
 * Answer checks go through getAnswers, which picks the patient and visit key from the template's
 * progress-note flags and reads stored questions through getByPatientAndVisit. The census list
 * filters questions by the template's archive and snapshot flags and by each question's label.
 */
package com.fenrolio.android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.common.base.Function;
import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.json.TemplateData;
import com.fenrolio.android.data.json.TemplateQuestionData;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.database.DatabaseInsertable;
import com.fenrolio.android.database.PatientQuestionContainer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Template
	extends DatabaseInsertable
	implements Serializable
{
	private static final long serialVersionUID =
		1L;

	/**
	 * Returns a Guava function that maps a template to its id, for transforms over template
	 * collections.
	 */
	public static Function<Template, Long> getFunctionToGetId()
	{
		return new Function<Template, Long>()
		{
			@Override
			public Long apply(Template template)
			{
				return template.getId();
			}
		};
	}

	public Template(long id)
	{
		this(id, null, null);
	}

	/**
	 * A blank string leaves id 0 with no label or data; otherwise id and label come from the
	 * parsed JSON.
	 */
	public Template(String jsonString)
	{
		if (StringUtils.isBlank(jsonString))
		{
			templateData = null;
			id = 0;
			label = null;
		}
		else
		{
			templateData =
				PMDUtils.getJSONParser().fromJson(jsonString, TemplateData.class);
			id = templateData.id;
			label = templateData.label;
		}
	}

	public Template(
		long id,
		String label,
		String jsonString)
	{
		this.id = id;
		this.label = label;

		if (StringUtils.isBlank(jsonString))
		{
			templateData = null;
		}
		else
		{
			templateData =
				PMDUtils.getJSONParser().fromJson(jsonString, TemplateData.class);
		}
	}

	@Override
	public void prepareInsertQuery(SQLiteStatement query)
	{
		query.bindLong(1, id);
		query.bindString(2, label);
		// Stores the template data serialized back to JSON, the form the cursor constructor parses
		// again.
		query.bindString(3, PMDUtils.getJSONParser().toJson(templateData));
	}

	@Override
	public void prepareDeleteQuery(SQLiteStatement query)
	{
		query.bindLong(1, id);
	}

	public static Template createFromData(DataInputStream stream)
		throws IOException
	{
		String jsonString = stream.readUTF();
		return new Template(jsonString);
	}

	/**
	 * Columns must be id, label, JSON, the same order prepareInsertQuery binds.
	 */
	public static Template createFromCursor(Cursor cursor)
	{
		long lId = cursor.getLong(0);
		String lLabel = cursor.getString(1);
		String lTemplate = cursor.getString(2);
		return new Template(
			lId,
			lLabel,
			lTemplate);
	}

	@Override
	public long getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public TemplateData getTemplateData()
	{
		return templateData;
	}

	/**
	 * Without template data this falls back to an empty SortWeight, whose weights all read as 0.
	 */
	public SortWeight getSortWeights()
	{
		if (templateData != null)
		{
			return templateData.getSortWeights();
		}

		return SortWeight.empty();
	}

	public boolean doAllQuestionsHaveAnswers(
		Context ctx,
		long patientId,
		long visitId)
	{
		// A template with no data or no questions counts as fully answered.
		if (templateData == null
			|| templateData.questions.isEmpty())
		{
			return true;
		}

		Map<Long, Question> answers = getAnswers(
			ctx,
			patientId,
			visitId);
		for (TemplateQuestionData tqData : templateData.questions)
		{
			// A null answers map makes every question unanswered, so the first question returns
			// false; a blank answer value counts the same as a missing one.
			if (hasNoValidAnswer(getAnswer(answers, tqData.id)))
			{
				return false;
			}
		}
		return true;
	}

	private boolean hasNoValidAnswer(Question answer)
	{
		return answer == null || StringUtils.isBlank(answer.getAnswerValue());
	}

	private Question getAnswer(Map<Long, Question> answers, long qId)
	{
		if (answers == null)
		{
			return null;
		}
		return answers.get(qId);
	}

	public Map<Long, Question> getAnswers(Context ctx, long patientId, long visitId)
	{
		return getAnswers(
			ctx,
			patientId,
			visitId,
			false);
	}

	/**
	 * Retrieves the answers for this form.
	 * 
	 * @param patientId
	 *            The id of the patient we want the answers for
	 * @param visitId
	 *            The id of the visit we want the answers for
	 * @param ignoreVisitId
	 *            When true, a progress note that snapshots the latest value on the patient
	 *            is looked up even without a valid visit id.
	 * @return The answers, by question id
	 */
	public Map<Long, Question> getAnswers(
		Context ctx,
		long patientId,
		long visitId,
		boolean ignoreVisitId)
	{
		// Non-positive patient ids or missing template data give null. A progress note with
		// visitId 0 returns null unless it snapshots the latest value and ignoreVisitId is true; a
		// template that is not a progress note is looked up with visit id 0 whatever visitId was
		// passed.
		if (patientId > 0
			&& templateData != null)
		{
			boolean perPatient =
				templateData.isSnapshotLatestOnPatient && ignoreVisitId;
			if (templateData.isProgressNote
				&& !perPatient
				&& visitId <= 0)
			{
				return null;
			}
			PatientQuestionContainer container = getByPatientAndVisit(
				ctx,
				patientId,
				templateData.isProgressNote ? visitId : 0);

			if (container == null)
			{
				return null;
			}

			// Questions are taken from the container by this template's id.
			return container.getQuestions(id);
		}

		return null;
	}

	/**
	 * Answer lookups reach the database only through this method, so a subclass can override it to
	 * supply containers another way.
	 */
	protected PatientQuestionContainer getByPatientAndVisit(
		Context ctx,
		long patientId,
		long visitId)
	{
		return DatabaseHelper.get().getQuestions().getByPatientAndVisit(
			ctx,
			patientId,
			visitId);
	}

	public Collection<TemplateQuestionData> getQuestionsThatAreShowOnCensus()
	{
		List<TemplateQuestionData> result = new ArrayList<TemplateQuestionData>();

		// Progress notes are listed only when they snapshot the latest value on the patient;
		// archived templates list nothing, and each question needs the census flag and a non-blank
		// label.
		if (!templateData.isProgressNote || templateData.isSnapshotLatestOnPatient)
		{
			if (!templateData.isArchived)
			{
				for (TemplateQuestionData questionData : templateData.questions)
				{
					if (questionData.isShowOnCensus)
					{
						if (!StringUtils.isBlank(questionData.label))
						{
							result.add(questionData);
						}
					}
				}
			}
		}

		return result;
	}

	private final long id;
	private String label;
	private final TemplateData templateData;
}
