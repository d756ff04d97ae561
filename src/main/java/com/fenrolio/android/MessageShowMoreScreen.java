/*
 * Shows the full body of one stored message as a scrolling list of text chunks, with the send time
 * under the last chunk, plus the participants bar and menu actions shared with MessageScreen.
 * onCreate reads the message id and, on an IO thread, loads the message and builds its
 * conversation, then asks the UI thread to rebuild the menu and draw the participants bar.
 * bindTextChunks continues on that IO thread, reading the raw body in fixed-size pieces and
 * handing each to the UI thread, which alone changes the adapter's backing list. The conversation
 * field is set in the background and read by the menu handlers.
 */
package com.fenrolio.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.fenrolio.android.common.PMDUtils;
import com.fenrolio.android.data.Conversation;
import com.fenrolio.android.data.PMDMessage;
import com.fenrolio.android.database.DatabaseHelper;
import com.fenrolio.android.databinding.ActivityMessageShowMoreScreenBinding;
import com.fenrolio.android.datacaches.ConversationCache;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;
import com.fenrolio.android.util.Threading;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

public class MessageShowMoreScreen extends AppCompatActivity {

	private static final String INTENT_DATA_MESSAGE_ID = "message-id";
	private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "MessageShowMoreScreen");

	/**
	 * Null until the background load sets it; invalidateOptionsMenu runs afterwards so the menu is
	 * rebuilt with the loaded conversation.
	 */
	private Conversation conversation;


	public static Intent newIntent(Context context, long messageId) {
		Intent i = new Intent(context, MessageShowMoreScreen.class);
		i.putExtra(INTENT_DATA_MESSAGE_ID, messageId);

		return i;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to be called before content is added, which is why it comes ahead of
		// setContentView.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getSupportActionBar().show();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		ActivityMessageShowMoreScreenBinding binding = ActivityMessageShowMoreScreenBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		long messageId = getIntent().getLongExtra(INTENT_DATA_MESSAGE_ID, -1);

		// newIntent always stores an id, and -1 is the default for a missing extra; with no id
		// there is nothing to load, so the screen closes.
		if (messageId != -1) {
			Threading.runIoWork(() -> {
				PMDMessage message = DatabaseHelper.get().getMessages().getByLocalId(this, messageId);
				conversation = ConversationCache.toConversation(message, null, this);
				conversation.buildConversationParticipants(this);

				Threading.runOnUiThread(() -> {
					invalidateOptionsMenu();
					MessageScreen.buildConversationParticipantsBar(
							conversation,
							true,
							v -> MessageScreen.displayParticipants(conversation.getGroupConvoOrRegularConvoIdString(), this),
							this);
				});

				// format the message creation time
				String timeString = PMDUtils.convertDateString(new LocalDateTime(
						message.getCreateTime()),
						DateTimeFormat.forPattern("hh:mma")
				);

				bindTextChunks(message.getBodyRaw(this), binding, timeString);
			});
		} else {
			finish();
		}
	}

	private void bindTextChunks(byte[] messageBytes, ActivityMessageShowMoreScreenBinding binding, String timeString) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(messageBytes)));

		try {
			// Holds up to 51,200 chars (256 × 200) per read, so a 120,000-char body gives chunks
			// of 51,200, 51,200 and 17,600.
			char[] textBuffer = new char[256 * 200];
			List<Pair<String, String>> chunks = new ArrayList<>();
			TextChunkAdapter adapter = new TextChunkAdapter(this, chunks);
			// The adapter is attached before reading starts so chunks show as they arrive; the
			// chunks list is only changed inside UI-thread posts, keeping it in step with the
			// adapter.
			Threading.runOnUiThread(() -> binding.textListView.setAdapter(adapter));

			while (true) {
				// Counts chars, not bytes; the reader decodes with the platform default charset.
				int bytesRead = reader.read(textBuffer);

				if (bytesRead == -1) {
					break;
				}

				// Copies the chars out before the next read overwrites the shared buffer; the
				// posted lambda captures this copy, not the buffer.
				String chunk = String.valueOf(textBuffer, 0, bytesRead);

				Threading.runOnUiThread(() -> {
					chunks.add(new Pair<>(chunk, null));
					adapter.notifyDataSetChanged();
				});
			}

			// Posted after the loop, so it attaches the time to whichever chunk is last; an empty
			// body leaves no chunks and shows no time, but the spinner is still hidden.
			Threading.runOnUiThread(() -> {
				int index = chunks.size() - 1;
				if (index >= 0) {
					String text = chunks.get(index).first;

					chunks.set(index, new Pair<>(text, timeString));
					adapter.notifyDataSetChanged();
				}

				binding.progressSpinner.setVisibility(View.GONE);
			});

		} catch (IOException e) {
			// On a read error this post is skipped, so the spinner stays visible and any chunks
			// already posted remain.
			logger.error("error reading raw message body", e);
		} finally {
			IOUtils.closeQuietly(reader);
		}

	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MessageScreen.handleOnCreateOptionsMenu(menu, conversation, this);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			// respond to the action bar's Up/Home button
			getOnBackPressedDispatcher().onBackPressed();
			return true;
		} else if (itemId == R.id.actionBarOptionParticipants) {
			MessageScreen.displayParticipants(conversation.getGroupConvoOrRegularConvoIdString(), this);
			return true;
		} else if (itemId == R.id.video_call_icon || itemId == R.id.voice_call_icon) {
			MessageScreen.handleVideoOrVoiceMenuClick(item, conversation, this);
			return true;
		} else if (itemId == R.id.pending_participant_warning) {
			MessageScreen.handlePendingParticipantWarning(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each row is a Pair of chunk text and an optional time string; only a non-null second value
	 * shows the datestamp.
	 */
	private static class TextChunkAdapter extends ArrayAdapter<Pair<String, String>> {
		public TextChunkAdapter(Context context, List<Pair<String, String>> chunks) {
			super(context, 0, chunks);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Rows are recycled, which is why the datestamp visibility is set on both branches
			// below; otherwise a reused row could keep the time from the last chunk.
			if (convertView == null) {
				view = LayoutInflater.from(getContext())
						.inflate(R.layout.message_show_more_text_chunk, parent, false);
			} else {
				view = convertView;
			}

			TextView body = view.findViewById(R.id.message_body_text_chunk);
			TextView timeAndDate = view.findViewById(R.id.message_datestamp);

			Pair<String, String> item = getItem(position);
			body.setText(item.first);

			if (item.second != null) {
				timeAndDate.setText(item.second);
				timeAndDate.setVisibility(View.VISIBLE);
			} else {
				timeAndDate.setVisibility(View.GONE);
			}

			return view;
		}
	}
}
