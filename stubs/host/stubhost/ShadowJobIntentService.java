// Stands in for the system's JobScheduler delivery of JobIntentService work: Robolectric's
// JobScheduler keeps the job but drops its work item, so the work is handed over as a started
// service instead, which the host runs (Host.runStartedServices in the tests).
package stubhost;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(className = "androidx.core.app.JobIntentService", isInAndroidSdk = false)
public class ShadowJobIntentService extends ShadowService {
    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        context.startService(new Intent(work).setComponent(component));
    }
}
