package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class TorStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action;
        String stringExtra;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        if (action != null) {
            int hashCode = action.hashCode();
            TorState torState = TorState.ERROR;
            if (hashCode != -1778204543) {
                if (hashCode == 1112387705 && action.equals("org.torproject.android.intent.action.STATUS") && (stringExtra = intent.getStringExtra("org.torproject.android.intent.extra.STATUS")) != null) {
                    switch (stringExtra.hashCode()) {
                        case 78159:
                            if (!stringExtra.equals("OFF")) {
                                break;
                            } else {
                                TorState torState2 = TorManager.status;
                                if (!(TorManager.status == torState)) {
                                    TorManager.status = TorState.OFF;
                                    TorManager.socksPort = -1;
                                    break;
                                }
                            }
                        case 2527:
                            if (!stringExtra.equals("ON")) {
                                break;
                            } else {
                                TorManager.executor.execute(new TorStatusRunnable(0));
                                break;
                            }
                        case -1796691852:
                            if (!stringExtra.equals("STOPPING")) {
                                break;
                            } else {
                                TorState torState22 = TorManager.status;
                                if (!(TorManager.status == torState)) {
                                    TorManager.status = TorState.OFF;
                                    TorManager.socksPort = -1;
                                    break;
                                }
                            }
                        case 2099433536:
                            if (!stringExtra.equals("STARTING")) {
                                break;
                            } else {
                                TorState torState3 = TorManager.status;
                                if (TorManager.status != TorState.ON) {
                                    TorManager.status = TorState.STARTING;
                                    break;
                                }
                            }
                    }
                }
            } else if (action.equals("org.torproject.android.intent.action.ERROR")) {
                TorState torState4 = TorManager.status;
                TorManager.status = torState;
                intent.getStringExtra("android.intent.extra.TEXT");
            }
        }
        TorManager.notifyListeners();
    }
}
