package app.work;

import android.database.Cursor;
import android.text.Spannable;
import android.text.SpannableString;

import androidx.emoji2.text.o_2;
import androidx.emoji2.text.v_2;
import androidx.emoji2.text.w_2;
import androidx.emoji2.text.y_2;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import java.util.ArrayList;

import jobs.JobProcessor;
import jobs.WorkSpecKey;
import sqlite.SqlQuery;
import tasks.StopWorkTask;

// Serves three roles depending on the constructor: emoji span collector,
// work tag queries and stopping work through a processor.
public final class WorkTagAdapter implements o_2 {
    public Object source;

    public final Object helper;

    public WorkTagAdapter(WorkDatabase_Impl workDatabase_Impl) {
        this.source = workDatabase_Impl;
        this.helper = new DatabaseAdapter(workDatabase_Impl, 6);
        new DatabaseStatement(workDatabase_Impl, 20);
    }

    public WorkTagAdapter(JobProcessor processor, WorkExecutor workTaskExecutor) {
        this.source = processor;
        this.helper = workTaskExecutor;
    }

    @Override
    public final Object a() {
        return (y_2) this.source;
    }

    public ArrayList getTagsForWorkSpec(String str) {
        SqlQuery query = SqlQuery.obtain(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?");
        if (str == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, str);
        }
        WorkDatabase workDatabase = (WorkDatabase_Impl) this.source;
        workDatabase.b();
        Cursor cursor = workDatabase.m(query, null);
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

    @Override
    public final boolean c(CharSequence charSequence, int i, int i2, v_2 emojiInfo) {
        if ((emojiInfo.c & 4) > 0) {
            return true;
        }
        if (((y_2) this.source) == null) {
            this.source = new y_2(charSequence instanceof Spannable ? (Spannable) charSequence : new SpannableString(charSequence));
        }
        ((y_2) this.source).setSpan(new w_2(emojiInfo), i, i2, 33);
        return true;
    }

    public WorkTagAdapter(Object obj, Object obj2) {
        this.source = obj;
        this.helper = obj2;
    }

    public void stopWork(WorkSpecKey workSpecId, int i) {
        StopWorkTask stopWorkTask = new StopWorkTask((JobProcessor) this.source, workSpecId, false, i);
        ((WorkExecutor) this.helper).execute(stopWorkTask);
    }
}
