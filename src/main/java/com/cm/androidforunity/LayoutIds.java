package com.cm.androidforunity;

import com.selvevik.bubblepoporigin.R;

public final class LayoutIds {
    /**
     * The layout ids that aapt gives src/main/res/layout.
     */
    private LayoutIds() {
    }

    public static int act_webview = R.layout.act_webview;
}
