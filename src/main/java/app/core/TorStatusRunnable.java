/*
 * Runs one of the Tor status jobs chosen by the task id, posted either to the main handler or to
 * TorManager's executor. Job 2 is the polling loop on the main thread: while the service is bound
 * and starting, it queues job 3 on the executor and reposts itself every 500 ms. Job 3 parses
 * bootstrap progress and, once that reaches 100, queues job 0, which reads the SOCKS port and
 * marks Tor ON. Jobs 0 and 3 end with notifyListeners, which posts job 1 to run the callbacks on
 * the main thread.
 */
package app.core;

import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;
import org.torproject.jni.TorService;

public final class TorStatusRunnable implements Runnable {
    public final int taskId;

    public TorStatusRunnable(int taskId) {
        this.taskId = taskId;
    }

    // 0: read the SOCKS port, 1: notify listeners, 2: keep polling, 3: poll bootstrap progress,
    // any other: nothing (a no-op listener)
    @Override
    public final void run() {
        switch (this.taskId) {
            case 0:
                int port = -1;
                try {
                    TorService torService = TorManager.torService;
                    if (torService != null) {
                        // A missing service or any exception leaves port at -1, so the state is
                        // unchanged but listeners are still notified.
                        port = torService.getSocksPort();
                    }
                } catch (Exception unused) {
                }
                if (port > 0) {
                    TorManager.socksPort = port;
                    // A usable port counts as bootstrap complete, so progress is forced to 100
                    // whatever value was last parsed.
                    TorManager.bootstrapProgress = 100;
                    TorManager.status = TorState.ON;
                }
                TorManager.notifyListeners();
                return;
            case 1:
                Iterator it = TorManager.listeners.iterator();
                // Iterates a snapshot of the copy-on-write set, so a callback that adds or removes
                // a listener does not change this pass.
                while (it.hasNext()) {
                    ((Function0) it.next()).invoke();
                }
                return;
            case 2:
                // The loop ends when bound is false or status reaches ERROR or OFF; once status is
                // ON, it queues one last progress read and stops rescheduling.
                if (TorManager.bound && TorManager.status != TorState.ERROR && TorManager.status != TorState.OFF) {
                    TorManager.executor.execute(new TorStatusRunnable(3));
                    if (TorManager.status != TorState.ON) {
                        TorManager.mainHandler.postDelayed(new TorStatusRunnable(2), 500);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                try {
                    TorService torService = TorManager.torService;
                    // With no service the reply is an empty string, which matches nothing and
                    // leaves progress unchanged.
                    String info = torService != null ? torService.getInfo("status/bootstrap-phase") : null;
                    if (info == null) {
                        info = "";
                    }
                    // Example: a reply containing PROGRESS=45 sets bootstrapProgress to 45; digits
                    // too long for an int make toIntOrNull return null, and they are ignored.
                    Pattern compile = Pattern.compile("PROGRESS=(\\d+)");
                    Matcher matcher = compile.matcher(info);
                    Matcher progressMatch = matcher.find(0) ? matcher : null;
                    if (progressMatch != null) {
                        String str = progressMatch.group(1);
                        if (str != null) {
                            Integer progress = StringsKt.toIntOrNull(str);
                            if (progress != null) {
                                TorManager.bootstrapProgress = progress.intValue();
                            }
                        }
                    }
                    Pattern compile2 = Pattern.compile("SUMMARY=\"([^\"]*)\"");
                    Matcher matcher2 = compile2.matcher(info);
                    Matcher summaryMatch = matcher2.find(0) ? matcher2 : null;
                    if (summaryMatch != null) {
                        String str2 = summaryMatch.group(1);
                    }
                    // Reaching 100 queues the port read instead of setting ON here, because ON
                    // also requires a valid port.
                    if (TorManager.bootstrapProgress >= 100 && TorManager.status != TorState.ON) {
                        TorManager.executor.execute(new TorStatusRunnable(0));
                    }
                } catch (Exception unused2) {
                }
                // Listeners are notified even when the query threw.
                TorManager.notifyListeners();
                return;
            default:
                return;
        }
    }
}
