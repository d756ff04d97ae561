/*
 * Builds an ordered snapshot of every show-on-census question, each paired with its template, and
 * then simply delegates to a list iterator. All the work happens in the constructor, so templates
 * changed later are not reflected. The template list comes from DatabaseHelper's template helper.
 * Each pair holds a template and one of its questions.
 */
package com.fenrolio.android.database;

import android.content.Context;

import com.fenrolio.android.data.Template;
import com.fenrolio.android.data.json.TemplateQuestionData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class TemplateQuestionShowOnCensusIterator implements Iterator<QuestionsThatAreShowOnCensus>
{
    /**
     * This is a private snapshot; nothing outside this iterator writes to it.
     */
    List<QuestionsThatAreShowOnCensus> data = new ArrayList<>();
    private final Iterator<QuestionsThatAreShowOnCensus> iterator;

    public TemplateQuestionShowOnCensusIterator(final Context context)
    {
        final List<Template> templates = DatabaseHelper.get().getTemplates().getList(context);

        for (final Template template : templates)
        {
            for (TemplateQuestionData templateQuestionData : template.getQuestionsThatAreShowOnCensus())
            {
                data.add(new QuestionsThatAreShowOnCensus(template, templateQuestionData));
            }
        }

        // Ordered by question label with String.compareTo, which is case-sensitive. Null entries
        // and entries with a null label sort first.
        Collections.sort(data, new Comparator<QuestionsThatAreShowOnCensus>()
        {
            @Override
            public int compare(QuestionsThatAreShowOnCensus o1, QuestionsThatAreShowOnCensus o2)
            {
                final String l1 = o1 == null ? null : o1.getTemplateQuestionData().label;
                final String l2 = o2 == null ? null : o2.getTemplateQuestionData().label;
                if (l1 == null || l2 == null)
                {
                    return l1 == null ? (l2 == null ? 0 : -1) : 1;
                }
                // Case-sensitive ordering means "Zeta" sorts before "alpha", because uppercase
                // letters have lower code points.
                return l1.compareTo(l2);
            }
        });

        // The iterator is taken only after sorting; modifying the list afterward would make it
        // throw ConcurrentModificationException.
        iterator = data.iterator();
    }

    @Override
    public boolean hasNext()
    {
        return iterator.hasNext();
    }

    @Override
    public QuestionsThatAreShowOnCensus next()
    {
        return iterator.next();
    }

    @Override
    public void remove()
    {
        // Removes the element from the snapshot list only; the database is not touched.
        iterator.remove();
    }
}
