package app.work;

import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;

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

    public final Object a() {
        return (Spannable) this.source;
    }

    public ArrayList getTagsForWorkSpec(String str) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1);
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        WorkDatabase workDatabase = (WorkDatabase_Impl) this.source;
        workDatabase.assertNotSuspendingTransaction();
        Cursor cursor = workDatabase.query(query, null);
        try {
            ArrayList arrayList = new ArrayList(cursor.getCount());
            while (cursor.moveToNext()) {
                arrayList.add(cursor.isNull(0) ? null : cursor.getString(0));
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    public final boolean c(CharSequence charSequence, int i, int i2, TypefaceEmojiRasterizer emojiInfo) {
        if (emojiInfo.isPreferredSystemRender()) {
            return true;
        }
        if (((Spannable) this.source) == null) {
            this.source = new SpannableString(charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence));
        }
        ((Spannable) this.source).setSpan(new TypefaceEmojiSpan(emojiInfo), i, i2, 33);
        return true;
    }

    public WorkTagAdapter(Object obj, Object obj2) {
        this.source = obj;
        this.helper = obj2;
    }

    public void stopWork(StartStopToken workSpecId, int i) {
        StopWorkRunnable stopWorkTask = new StopWorkRunnable((Processor) this.source, workSpecId, false, i);
        ((TaskExecutor) this.helper).executeOnTaskThread(stopWorkTask);
    }
}
