package com.dtf.face.ui.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The guide page. Its script calls dtfBridge.agree() when the user accepts; that reaches the
 * loading screen as message MSG_AGREE through the handler set by setHandler.
 */
public class PelsafenWebView extends WebView {
    public static final int MSG_AGREE = 930;
    public Handler handler;

    public PelsafenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new Bridge(), "dtfBridge");
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public final class Bridge {
        @JavascriptInterface
        public void agree() {
            Handler target = handler;
            if (target != null) {
                target.sendEmptyMessage(MSG_AGREE);
            }
        }
    }
}
