/*
 * Base for tasks built with an int argument. Subclasses must report, for a given client, whether
 * the task is supported and which features are available.
 */
package gms.compat;

import com.google.android.gms.common.Feature;

public abstract class FeatureGatedTask extends com.google.android.gms.common.api.internal.zai {
    public FeatureGatedTask(int i) {
        super(i);
    }

    public abstract boolean isSupported(com.google.android.gms.common.api.internal.zabq client);

    public abstract Feature[] getAvailableFeatures(com.google.android.gms.common.api.internal.zabq client);
}
