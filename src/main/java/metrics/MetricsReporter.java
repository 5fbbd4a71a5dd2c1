/*
 * Sends metrics events through one shared client. The companion lazily builds a single
 * MetricsClient from the application context and returns that client's reporter. report hands each
 * event to the controller as an asynchronous ReportMetricsAction running in the controller's
 * scope, and returns a ResultTask that carries the outcome.
 */
package metrics;

import android.content.Context;

import client.MetricsClient;
import client.MetricsClientController;
import client.ReportMetricsAction;
import app.concurrent.AsyncKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import app.task.ResultTask;

public final class MetricsReporter {
    public static final MetricsReporterCompanion Companion = new MetricsReporterCompanion(null);
    private final MetricsClientController metricsClientController;

    public MetricsReporter(MetricsClientController metricsClientController) {
        Intrinsics.checkNotNullParameter(metricsClientController, "metricsClientController");
        this.metricsClientController = metricsClientController;
    }

    public final ResultTask report(MetricsEvent metricsEvent) {
        Intrinsics.checkNotNullParameter(metricsEvent, "metricsEvent");
        MetricsClientController controller = this.metricsClientController;
        controller.getClass();
        Intrinsics.checkNotNullParameter(metricsEvent, "metricsEvent");
        // Returns at once; the action runs later in controller.scope, so any failure shows up only
        // through the returned task.
        return AsyncKt.async(controller.scope, null, new ReportMetricsAction(controller, metricsEvent), 1, null);
    }

    public static final class MetricsReporterCompanion {
        public MetricsReporterCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final MetricsReporter getInstance(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            MetricsClient.MetricsClientCompanion companion = MetricsClient.Companion;
            Intrinsics.checkNotNullParameter(context, "context");
            MetricsClient client;
            // Lazily creates the shared client under the companion lock.
            synchronized (companion) {
                client = MetricsClient.instance;
                if (client == null) {
                    // Using the application context keeps the shared client from holding a
                    // short-lived context such as an activity.
                    Context applicationContext = context.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "context.applicationContext");
                    client = new MetricsClient(applicationContext);
                    MetricsClient.instance = client;
                }
            }
            // After the first call, every call returns the reporter of the same client, whichever
            // context is passed.
            return client.reporter;
        }

        private MetricsReporterCompanion() {
        }
    }
}
