package com.quanolor.event.utils.format;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.quanolor.event.R;

/**
 * The wording of post statuses: the verb phrase after the author's name, in the tense the post's
 * time has against now, and the "with ..." line of tagged friends.
 */
public class StatusText {

    /**
     * A status stays in the present tense for this long after its time.
     */
    private static final long PRESENT_PERIOD = 60 * 60 * 1000;

    private final int[] kinds;
    private final String[] past;
    private final String[] present;
    private final String[] future;
    private final long now;

    public StatusText(Resources res, long now) {
        this.now = now;
        kinds = res.getIntArray(R.array.post_status_order_ids);
        past = res.getStringArray(R.array.post_status_past);
        present = res.getStringArray(R.array.post_status_present);
        future = res.getStringArray(R.array.post_status_future);
    }

    /**
     * Null for kinds without a phrase (plain status, check-in, events).
     */
    public String getStatusText(int kind, long time) {
        for (int i = 0; i < kinds.length; i++) {
            if (kinds[i] == kind) {
                final String[] tense = time > now ? future : (now - time < PRESENT_PERIOD ? present : past);
                return i < tense.length && !TextUtils.isEmpty(tense[i]) ? tense[i] : null;
            }
        }
        return null;
    }

    /**
     * "with A", "with A and B", "with A, B and 3 more". The viewer's own name takes ownerColorId,
     * mutual friends mutualColorId, other names withColorId and the joining words signColorId.
     */
    public static Spannable getWithValues(Context context, String user1, boolean mutual1, boolean owner1, String user2,
            boolean mutual2, boolean owner2, int moreCount, int withColorId, int signColorId, int mutualColorId,
            int ownerColorId) {
        final Resources res = context.getResources();
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        final int sign = res.getColor(signColorId);
        final String and = " " + res.getString(R.string.stream_and) + " ";

        append(sb, res.getString(R.string.post_status_with) + " ", sign);
        append(sb, user1, res.getColor(owner1 ? ownerColorId : mutual1 ? mutualColorId : withColorId));
        if (!TextUtils.isEmpty(user2)) {
            append(sb, moreCount > 0 ? ", " : and, sign);
            append(sb, user2, res.getColor(owner2 ? ownerColorId : mutual2 ? mutualColorId : withColorId));
        }
        if (moreCount > 0) {
            append(sb, and + res.getString(R.string.stream_others, moreCount), sign);
        }
        return sb;
    }

    private static void append(SpannableStringBuilder sb, String text, int color) {
        final int start = sb.length();
        sb.append(text);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
