// Stand-in for the vendor's loading animation view: no ad SDK is available here, so it is a plain
// empty view that the offer dialog's layout can hold and hide.
package com.inappertising.ads.searchbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class BoxLoaderView extends View {
    public BoxLoaderView(Context context) {
        super(context);
    }

    public BoxLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
