// Stand-in for the pay library's screen start parameters: a Parcelable, as WebScreenStartParams is.
package com.obvator.welritec.paylibnative.ui.common.startparams;

import android.os.Parcelable;

public interface StartParams extends Parcelable {
}
