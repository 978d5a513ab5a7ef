package app.work;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkDatabase_Impl;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import androidx.work.impl.utils.StopWorkRunnable;
import androidx.work.impl.utils.taskexecutor.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkTagAdapterTest {
    public static class IdleWorker extends Worker {
        public IdleWorker(Context context, WorkerParameters params) {
            super(context, params);
        }

        @Override
        public Result doWork() {
            return Result.success();
        }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @Test
    public void tagsComeFromTheDatabaseAndStopWorkGoesToTheTaskExecutor() throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(IdleWorker.class)
                .addTag("alpha").addTag("beta")
                .setInitialDelay(1, TimeUnit.HOURS)
                .build();
        WorkManager.getInstance(context).enqueue(request).getResult().get();
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);

        WorkTagAdapter tags = new WorkTagAdapter((WorkDatabase_Impl) workManager.getWorkDatabase());
        ArrayList found = tags.getTagsForWorkSpec(request.getStringId());
        assertTrue(found.containsAll(Arrays.asList("alpha", "beta")));
        // WorkManager adds the worker's class name as a third tag of every request
        assertEquals(request.getTags(), new HashSet<Object>(found));
        assertTrue(tags.getTagsForWorkSpec("no-such-id").isEmpty());

        final List<Runnable> handed = new ArrayList<>();
        TaskExecutor recorder = new TaskExecutor() {
            @Override
            public Executor getMainThreadExecutor() {
                return Runnable::run;
            }

            @Override
            public void executeOnTaskThread(Runnable runnable) {
                handed.add(runnable);
            }

            @Override
            public SerialExecutor getSerialTaskExecutor() {
                throw new UnsupportedOperationException();
            }
        };
        StartStopToken token = new StartStopToken(new WorkGenerationalId(request.getStringId(), 0));
        new WorkTagAdapter(workManager.getProcessor(), recorder).stopWork(token, 0);
        assertEquals(1, handed.size());
        assertTrue(handed.get(0) instanceof StopWorkRunnable);
    }
}
