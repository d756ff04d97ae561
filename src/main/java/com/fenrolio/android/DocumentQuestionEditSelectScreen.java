/*
 * Activity that lets the user pick the answer to one document question from a list and returns it
 * to the caller. onCreate reads the document and question from a DocumentQuestionIntentHelper,
 * builds the list through createAdapter, and for questions other than yes/no wires a search box to
 * the adapter's filter. Tapping a row goes to tryToSaveAndClose, which always finishes with
 * RESULT_OK but puts the answer, ids and colour into the result only when the answer changed.
 */
package com.fenrolio.android;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DocumentQuestionEditSelectScreen extends PMDListActivity {

  /**
   * First row of non yes/no lists. Picking it clears the answer, which is saved as an empty answer.
   */
  private static final String BLANK_TABLE_ROW_OPTION = " - ";

  private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "DocumentQuestionEditSelectScreen");

  /**
   * The caller must add document and question data, since onCreate expects both to be present.
   */
  static DocumentQuestionIntentHelper<DocumentQuestionIntentHelper> newIntent(Context context) {
    return new DocumentQuestionIntentHelper<>(context, DocumentQuestionEditSelectScreen.class);
  }

  private UIDocumentData documentData;
  private UIQuestionData questionData;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.document_question_edit_select);

    DocumentQuestionIntentHelper helper = new DocumentQuestionIntentHelper(getIntent());

    documentData = helper.getUiDocumentData();
    questionData = helper.getUiQuestionData();
    final TextView label = findViewById(R.id.document_question_label);
    if (label != null) {
      label.setText(questionData.getLabel());
    }
    final ListView listView = getListView();
    // The list's own text filter is off; filtering is driven only by the search box.
    listView.setTextFilterEnabled(false);

    // createAdapter also installs the adapter on the list, so it runs before any filtering can
    // happen.
    final ArrayAdapter<String> adapter = createAdapter();
    final View searchContainer = findViewById(R.id.searchContainer);
    // Type 1 is a yes/no question, which has no search field
    if (questionData.getType() == TemplateAndDocumentLayout.TYPE_CHECKBOX) {
      searchContainer.setVisibility(View.GONE);
    } else {

      searchContainer.setVisibility(View.VISIBLE);

      final EditText searchEditText = findViewById(R.id.searchEditText);
      final ImageButton searchClearButton = findViewById(R.id.searchClearButton);

      // Clears the text and the filter together; filtering on an empty string restores every
      // option.
      searchClearButton.setOnClickListener((v)->{
        searchEditText.setText("");
        adapter.getFilter().filter("");
      });

      searchEditText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
          String input = s.toString();
          // Whitespace-only input counts as empty, so "  " shows the full list instead of matching
          // spaces.
          if (StringUtils.isBlank(input)) {
            adapter.getFilter().filter("");
          } else {
            adapter.getFilter().filter(input);
          }
        }
      });
    }

    // Keeps the soft keyboard hidden when the screen opens, even when a search box is shown.
    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  /**
   * Yes/no questions get fixed Yes and No rows. Other questions get the blank row first, then the
   * option values, e.g. options Red and Blue give [" - ", "Red", "Blue"]; the capacity covers the
   * options plus that row.
   */
  private List<String> createAnswerValues() {
    List<String> answerValues;
    if (questionData.getType() == TemplateAndDocumentLayout.TYPE_CHECKBOX) {
      answerValues = new ArrayList<>(Arrays.asList("Yes", "No"));
    } else {
      answerValues = new ArrayList<>(questionData.getAnswerOptions().values().size() + 1);
      answerValues.add(BLANK_TABLE_ROW_OPTION);
      answerValues.addAll(questionData.getAnswerOptions().values());
    }
    return answerValues;
  }

  private ArrayAdapter<String> createAdapter() {
    final List<String> answerValues = createAnswerValues();
    // ArrayAdapter keeps and changes the list it is given, so clear() in publishResults empties
    // answerValues. This copy keeps the full set that every filter starts from.
    final List<String> originalAnswerValues = new ArrayList<>(answerValues);

    final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
      this, android.R.layout.simple_list_item_1, answerValues) {
      @Override
      public Filter getFilter() {
        // Each getFilter call builds a new Filter, but all of them read the same
        // originalAnswerValues.
        return new Filter() {

          @Override
          protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            List<String> filteredResults = new ArrayList<>();
            if (charSequence != null && charSequence.length() != 0) {
              // Matching is a case-insensitive substring test on the trimmed query: " re" becomes
              // "re" and keeps Red and Green. The blank row can match as well, e.g. for "-".
              String query = charSequence.toString().toLowerCase().trim();

              for (String s : originalAnswerValues) {
                if (s.toLowerCase().contains(query)) {
                  filteredResults.add(s);
                }
              }
            } else {
              filteredResults.addAll(originalAnswerValues);
            }
            filterResults.values = filteredResults;
            filterResults.count = filteredResults.size();
            return filterResults;
          }

          @Override
          protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Replaces the adapter's contents with the filtered values, kept in their original
            // order.
            clear();
            @SuppressWarnings("unchecked")
            List<String> filteredResults = (List<String>) filterResults.values;

            addAll(filteredResults);
            notifyDataSetChanged();
          }
        };
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        Context context = DocumentQuestionEditSelectScreen.this;

        ListView lv = (ListView) parent;
        View view = super.getView(position, convertView, parent);

        // Rows are recycled through convertView, so the background is reset to white before the
        // answer row is tinted; otherwise a reused view would keep the grey.
        view.setBackgroundColor(Color.WHITE);

        // Highlights the row whose text equals the saved answer, using the item currently at that
        // position in the list.
        if ((questionData.getAnswer() != null) && questionData.getAnswer().equals(lv.getItemAtPosition(position))) {
          view.setBackgroundColor(ContextCompat.getColor(context, R.color.Pmd_GreyTone_S20));
        }


        TextView textView = view.findViewById(android.R.id.text1);

        if (textView != null) {

          // The text colour is reset first for the same recycling reason, then replaced by the
          // option's colour when it has one.
          textView.setTextColor(ContextCompat.getColor(context, R.color.Pmd_Text_DarkNavy));

          if (questionData.getType() != TemplateAndDocumentLayout.TYPE_CHECKBOX) {
            // Colours are only looked up for option rows. The blank row keeps the dark navy text.
            String answerValue = getItem(position);
            if (!BLANK_TABLE_ROW_OPTION.equals(answerValue)) {
              String answerChoiceColor = questionData.getAnswerChoiceColor(answerValue);
              if (!StringUtils.isBlank(answerChoiceColor)) {
                  // The stored colour string goes through Color.parseColor, e.g. "#FF0000".
                  int color = Color.parseColor(answerChoiceColor);
                  textView.setTextColor(color);
              }
            }
          }
        }
        return view;
      }
    };
    setListAdapter(adapter);
    return adapter;
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);
    // Reads from the list's current, possibly filtered, items, so the position refers to the row
    // on screen.
    final String answerValue = (String) l.getItemAtPosition(position);

    // The blank row maps to an empty answer: a null one would never be saved.
    String newAnswerKey = answerValue.equals(BLANK_TABLE_ROW_OPTION) ? "" : answerValue;
    tryToSaveAndClose(newAnswerKey);
  }

  private void tryToSaveAndClose(String newValue) {

    final DocumentQuestionResultIntentHelper helper = new DocumentQuestionResultIntentHelper();

    // A null current answer counts as changed; otherwise only a different value is written.
    // Tapping the row that already holds the answer returns an intent with no extras.
    if (questionData.getAnswer() == null || !questionData.getAnswer().equals(newValue)) {
       helper
         .withIsDirty()
         .withTemplateId(documentData.getTemplateId())
         .withQuestionId(questionData.getQuestionId())
         .withAnswer(newValue).withColor(PMDUtils.notNull(questionData.getAnswerChoiceColor(newValue)));
    }

    // RESULT_OK is returned either way; only the dirty flag and the extras show the caller that
    // the answer changed.
    setResult(RESULT_OK, helper.getIntent());
    finish();
  }

  @Override
  public void handleDownloadedChangesToDatatype(List<Integer> datatypes, boolean wasSuccessful) {
  }
}
