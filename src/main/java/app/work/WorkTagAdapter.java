/*
 * Holds a source object and an optional helper whose types depend on the constructor used, and
 * each method casts them to the type it needs: a Room database for tag queries, a Processor with a
 * TaskExecutor for stopping work, or a Spannable built up by emoji handling. A method may only be
 * called on an instance built for its role, since the casts assume it.
 */
package app.work;

import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;

import androidx.emoji2.text.TypefaceEmojiRasterizer;
import androidx.emoji2.text.TypefaceEmojiSpan;
import androidx.room.RoomSQLiteQuery;
import androidx.work.impl.Processor;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;
import androidx.work.impl.utils.StopWorkRunnable;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;

// Serves three roles depending on the constructor: emoji span collector,
// work tag queries and stopping work through a processor.
public final class WorkTagAdapter {
    /**
     * Mutable only for the emoji role, where it starts null and is created the first time a span
     * is added.
     */
    public Object source;

    public final Object helper;

    public WorkTagAdapter(WorkDatabase_Impl workDatabase_Impl) {
        this.source = workDatabase_Impl;
        this.helper = null;
    }

    public WorkTagAdapter(Processor processor, TaskExecutor workTaskExecutor) {
        this.source = processor;
        this.helper = workTaskExecutor;
    }

    /**
     * Returns the accumulated Spannable, or null if no emoji span was ever added.
     */
    public final Object getResult() {
        return (Spannable) this.source;
    }

    public ArrayList getTagsForWorkSpec(String workSpecId) {
        // Binds a single argument; a null id is bound as SQL NULL, which equals nothing, so the
        // result is an empty list.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        if (workSpecId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, workSpecId);
        }
        WorkDatabase workDatabase = (WorkDatabase_Impl) this.source;
        workDatabase.assertNotSuspendingTransaction();
        Cursor cursor = workDatabase.query(query, null);
        try {
            // Capacity is sized to the row count; DISTINCT returns each tag once, and a NULL tag
            // becomes a null element.
            ArrayList tags = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                tags.add(cursor.isNull(0) ? null : cursor.getString(0));
            }
            return tags;
        } finally {
            // Runs even on failure, closing the cursor and releasing the pooled query.
            cursor.close();
            query.release();
        }
    }

    /**
     * Emoji that the system should render itself get no span. Every other emoji range from start
     * to end, end exclusive, receives a TypefaceEmojiSpan on one shared copy of the text; the
     * method returns true in both cases.
     */
    public final boolean handleEmoji(CharSequence charSequence, int start, int end, TypefaceEmojiRasterizer emojiInfo) {
        if (emojiInfo.isPreferredSystemRender()) {
            return true;
        }
        if (this.source == null) {
            // The text is copied once on the first span, so the caller's CharSequence is never
            // modified and later spans go onto the same copy.
            this.source = new SpannableString(charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence));
        }
        ((Spannable) this.source).setSpan(new TypefaceEmojiSpan(emojiInfo), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return true;
    }

    public WorkTagAdapter(Object source, Object helper) {
        this.source = source;
        this.helper = helper;
    }

    public void stopWork(StartStopToken token, int reason) {
        // Builds a StopWorkRunnable for the token with the given reason and runs it on the
        // executor's task thread rather than the caller's.
        StopWorkRunnable stopWorkTask = new StopWorkRunnable((Processor) this.source, token, false, reason);
        ((TaskExecutor) this.helper).executeOnTaskThread(stopWorkTask);
    }
}
