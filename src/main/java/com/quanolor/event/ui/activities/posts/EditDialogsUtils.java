/*
 * Builds two action menus for a post, each an AlertDialog listing the entries of a string array.
 * In one, the tapped item either opens the comment editor or sends a delete command for the given
 * local id. In the other, any tapped item sends an abuse report for the given id.
 */
package com.quanolor.event.ui.activities.posts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.network.commands.events.ReportAbuseCommand;
import com.quanolor.event.network.commands.events.UpdatePostCommand;
import com.quanolor.event.ui.activities.PostCommentActivity;

public class EditDialogsUtils {
    public static void showEditCommentDialog(final Context context,
                                             final long localCommentId,
                                             final ResultReceiver deleteReceiver) {
        // context must be an Activity, because the edit item casts it in order to start the
        // editor; any other Context throws ClassCastException when that item is tapped.
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_edit_items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Position 0 edits and position 1 deletes; any other position in the array
                        // does nothing.
                        switch (which) {
                            case 0:
                                PostCommentActivity.startEdit((Activity) context,
                                        localCommentId,
                                        16);
                                break;
                            case 1:
                                // send delete command
                                new UpdatePostCommand(
                                        localCommentId,
                                        "", //important. it is delete post command
                                        "",
                                        true,
                                        deleteReceiver
                                ).start(context);
                                break;
                        }
                    }
                }
        );
        builder.show();
    }

    public static void showReportAbuseDialog(final Context context, final long localId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.post_actions);
        builder.setItems(R.array.post_report_abuse_items,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is ignored: every entry in the array sends the same
                        // report for localId, with null as the second argument.
                        new ReportAbuseCommand(
                                localId,
                                null
                        ).start(context);
                    }
                }
        );
        builder.show();
    }
}
