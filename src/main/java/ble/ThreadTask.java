package ble;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import org.apache.tika.parser.AbstractExternalProcessParser;
import org.apache.tika.utils.ProcessUtils;

public final class ThreadTask implements Runnable {
    public final int kind;

    public ThreadTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any kind above 2 takes the last branch.
        switch (kind) {
            case 0:
                // Runs the single shared instance from ScanConstants.
                ScanConstants.SENTINEL.execute();
                return;
            case 1:
                // only reads the field; nothing else to do
                int ignored = AlarmManagerSchedulerBroadcastReceiver.a;
                return;
            case 2:
                AbstractExternalProcessParser.a();
                return;
            default:
                ProcessUtils.a();
                return;
        }
    }
}
