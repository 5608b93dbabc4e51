// Stand-in for the maker's JS bridge builder: build() sets the two clients on the WebView and adds
// the plugins' JavaScript interface "JsBridge"; release() destroys the plugins and removes it.
package ms.jsbridge;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chaos.library.PluginManager;

public class JsBridgeBuilder {
    public static final String INTERFACE_NAME = "JsBridge";
    private WebView webView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private Activity activity;
    private PluginManager pluginManager;

    public JsBridgeBuilder setWebView(WebView webView) {
        this.webView = webView;
        return this;
    }

    public JsBridgeBuilder setWebViewClient(WebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        return this;
    }

    public JsBridgeBuilder setWebChromeClient(WebChromeClient webChromeClient) {
        this.webChromeClient = webChromeClient;
        return this;
    }

    public JsBridgeBuilder setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public void build() {
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        try {
            pluginManager = new PluginManager(activity, webView);
        } catch (Exception e) {
            throw new IllegalStateException("plugins could not be loaded", e);
        }
        webView.addJavascriptInterface(pluginManager, INTERFACE_NAME);
    }

    public void release() {
        pluginManager.destroy();
        webView.removeJavascriptInterface(INTERFACE_NAME);
    }
}
