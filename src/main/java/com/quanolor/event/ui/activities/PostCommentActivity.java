/*
 * Collects comment text and hands it to a network command, then closes with RESULT_OK or stays
 * open so the user can try again. In edit mode, onCreate fills the field from the stored post row
 * without blocking the UI thread. onClick checks the text, shows a blocking progress dialog and
 * starts UpdatePostCommand or CreatePostWithAttachmentsCommand2. Both commands report to the one
 * shared ResultReceiver, which dismisses the dialog and decides the outcome. The progress field is
 * non-null while a send is pending, and that is what blocks a second send.
 */
package com.quanolor.event.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quanolor.event.R;
import com.quanolor.event.network.ServiceCommand;
import com.quanolor.event.network.commands.events.CreatePostCommand;
import com.quanolor.event.network.commands.events.CreatePostWithAttachmentsCommand2;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.store.GlomperStore;
import com.quanolor.event.ui.activities.streams.QuickAsyncQueryHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a new comment on a post, or edits one of the user's comments. A comment is a text post
 * whose original_id is the local id of the commented post; CreatePostWithAttachmentsCommand2 saves
 * it and bumps the parent's comments_count. The screen returns RESULT_OK once the command reports
 * 4096 and stays open with a message otherwise.
 */
public class PostCommentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Each launcher puts only one of these extras, so the extra that is present selects create or
     * edit mode in onCreate.
     */
    private static final String EXTRA_POST_ID = "post_id";
    private static final String EXTRA_COMMENT_ID = "comment_id";

    /**
     * Local id of the post being commented on. It is 0 when the extra is absent, as in edit mode.
     */
    private long postId;
    /**
     * Local id of the comment being edited. It is -1 when the extra is absent, and any value above
     * 0 selects edit mode.
     */
    private long commentId;
    private EditText text;
    /**
     * Set in onClick just before a command starts, and cleared only by the receiver.
     */
    private ProgressDialog progress;

    public static void startForResult(Activity activity, long postId, long remotePostId, int requestCode) {
        Intent intent = new Intent(activity, PostCommentActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startEdit(Activity activity, long localCommentId, int requestCode) {
        Intent intent = new Intent(activity, PostCommentActivity.class);
        intent.putExtra(EXTRA_COMMENT_ID, localCommentId);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Built when the activity is built, so its Handler is bound to the main thread and results
     * arrive where views and finish can be used.
     */
    private final ResultReceiver receiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (progress != null) {
                progress.dismiss();
                progress = null;
            }
            // On failure the typed text is kept, and because progress is null again the user can
            // tap save once more.
            if (resultCode == ServiceCommand.RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(PostCommentActivity.this, R.string.post_send_fail_hint, Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_comment_activity);
        text = (EditText) findViewById(R.id.post_text);
        findViewById(R.id.create_post_save_button).setOnClickListener(this);
        // Set as the default, so leaving by Back, or any way other than a successful send, reports
        // cancellation to the caller.
        setResult(RESULT_CANCELED);
        postId = getIntent().getLongExtra(EXTRA_POST_ID, 0);
        commentId = getIntent().getLongExtra(EXTRA_COMMENT_ID, -1);
        // Edit mode starts from the stored text of the comment.
        if (commentId > 0) {
            // The query runs asynchronously, so the field may still be empty for a moment after
            // the screen opens.
            new QuickAsyncQueryHandler(getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    if (cursor.moveToFirst()) {
                        // Column 0 is text, the only column in the projection. If the row is
                        // missing, the field stays empty.
                        text.setText(cursor.getString(0));
                    }
                    cursor.close();
                }
            }.startQuery(0, null, GlomperStore.contentUri("stream/posts"), new String[] {"text"}, "_id = ?",
                    new String[] {String.valueOf(commentId)}, null);
        }
    }

    @Override
    public void onClick(View v) {
        final String comment = text.getText().toString().trim();
        // The text is trimmed first, so input made only of whitespace counts as empty and nothing
        // is sent.
        if (TextUtils.isEmpty(comment)) {
            Toast.makeText(this, R.string.post_comment_empty_hint, Toast.LENGTH_SHORT).show();
            return;
        }
        // This runs after the empty check. A tap while a send is pending starts no second command.
        if (progress != null) {
            return;
        }
        // The dialog is indeterminate and not cancelable, so it stays up until the receiver
        // dismisses it.
        progress = ProgressDialog.show(this, "", getString(R.string.post_sending), true, false);
        if (commentId > 0) {
            // Edit mode replaces the text of the existing comment in place. The receiver treats
            // its result the same way as a create.
            new UpdatePostCommand(commentId, "", comment, false, receiver).start(getApplicationContext());
        } else {
            CreatePostCommand.Builder builder = new CreatePostCommand.Builder();
            builder.setText(comment);
            builder.setKind(getResources().getInteger(R.integer.status_status));
            // The builder gives the JSON of a status-kind post. Only original_id, added next,
            // turns it into a comment on postId.
            JSONObject post = builder.create(false, this);
            try {
                post.put("original_id", postId);
            } catch (JSONException e) {
                log.e(e, "PostCommentActivity: cannot reply to %d", postId);
            }
            // The command gets an empty Uri array, so the comment goes out with no attachments.
            new CreatePostWithAttachmentsCommand2(post, new Uri[0], receiver).start(getApplicationContext());
        }
    }
}
