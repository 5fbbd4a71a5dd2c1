package gms.compat;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;

public class StatusPendingResult extends BasePendingResult {
    public StatusPendingResult(t2.e_2 apiClient) {
        super(apiClient);
    }

    /**
     * The given Status is itself returned as the result.
     */
    @Override
    protected final t2.j_2 c(Status status) {
        return status;
    }
}
