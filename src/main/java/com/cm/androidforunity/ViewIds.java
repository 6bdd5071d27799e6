package com.cm.androidforunity;

import com.selvevik.bubblepoporigin.R;

public final class ViewIds {
    /**
     * The view ids that aapt gives the layouts' @+id entries.
     */
    private ViewIds() {
    }

    public static int webview = R.id.webview;
}
