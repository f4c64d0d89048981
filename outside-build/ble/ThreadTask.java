/*
 * Dispatches on a case number: case 1 reads a static field of
 * AlarmManagerSchedulerBroadcastReceiver, case 2 calls AbstractExternalProcessParser.a(), and any
 * other value calls ProcessUtils.a(), each returning right after.
 */
import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

import org.apache.tika.parser.AbstractExternalProcessParser;
import org.apache.tika.utils.ProcessUtils;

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
