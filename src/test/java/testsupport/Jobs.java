package testsupport;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Robolectric's job scheduler keeps the jobs but drops the work of JobScheduler.enqueue, which is
 * how JobIntentService queues its intents; this one keeps them too (tests: @Config(shadows = Jobs.class)).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    private static final List<Intent> WORK = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (WORK) {
            WORK.add(work.getIntent());
        }
        return super.enqueue(job, work);
    }

    /** The intents queued since the last call, in order; the list is emptied. */
    public static List<Intent> take() {
        synchronized (WORK) {
            List<Intent> work = new ArrayList<>(WORK);
            WORK.clear();
            return work;
        }
    }

    /** The actions of the intents queued since the last call. */
    public static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : take()) {
            actions.add(intent.getAction() != null ? intent.getAction().replace("com.lorverex.billsapp.services.action.", "")
                    : intent.getComponent().getShortClassName());
        }
        return actions;
    }
}
