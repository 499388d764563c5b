/*
 * Hosts a web print dialog in a WebView and hands it the document named by the launching intent.
 * onCreate turns on JavaScript, installs the client and exposes the bridge as AndroidPrintDialog,
 * then loads the dialog page. When that page finishes loading, the client injects script that
 * builds the print document from the bridge's type, title, base64 content and encoding. The same
 * script forwards window messages to onPostMessage, which ends the activity on close. Scanner
 * links start a QR scan, and onActivityResult loads the scanned result into the same WebView if it
 * is an http or https URL.
 */
package com.brirato.brirato.activities.History;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.ui.main.MainActivity;
import app.core.main.history.listeners.PrintDialogOwner;

import com.brirato.brirato.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AppPrintDialogActivity extends MainActivity {
    /**
     * Shared by onCreate and onActivityResult, which loads a scanned URL into it; it is null until
     * onCreate runs.
     */
    public WebView webView;

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_print_layout);

        webView = (WebView) findViewById(R.id.id_webview);
        getIntent();

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PrintDialogWebViewClient(null));
        // The name must match the window.AndroidPrintDialog calls in the script injected by
        // onPageFinished, or those calls find no object.
        webView.addJavascriptInterface(new PrintDialogJsBridge(),"AndroidPrintDialog");
        webView.loadUrl("https://www.google.com/cloudprint/dialog.html");
    }

    private final class PrintDialogWebViewClient extends WebViewClient {
        public PrintDialogWebViewClient(PrintDialogOwner printDialogOwner){

        }

        @Override
        public void onPageFinished(WebView view, String url){
            // Only the dialog page gets the script; pages reached later through links or scans
            // load without it.
            if("https://www.google.com/cloudprint/dialog.html".equals(url)){
                view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument("
                        +"window.AndroidPrintDialog.getType(),"
                        +"window.AndroidPrintDialog.getTitle(),"
                        +"window.AndroidPrintDialog.getContent(),"
                        +"window.AndroidPrintDialog.getEncoding()))");

                // Without this listener, close messages never reach onPostMessage and the activity
                // stays open after the dialog closes.
                view.loadUrl("javascript:window.addEventListener('message',"
                        +"function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}, false)");
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            // Scanner links start the ZXing scan intent in QR mode, and the WebView does not load
            // them; if no app handles it, the link loads in the WebView instead.
            if(url.startsWith("http://zxing.appspot.com")){
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE","QR_CODE_MODE");
                try {
                    // 207: request code of the QR code scan (AppCompatActivity takes 16-bit codes only)
                    startActivityForResult(intent,207);
                    return true;
                }catch (ActivityNotFoundException e) {
                }
            }
            view.loadUrl(url);
            return false;
        }
    }

    final class PrintDialogJsBridge{
        public PrintDialogJsBridge() {}

        @JavascriptInterface
        public String getType() {
            // The MIME type of the launching intent; it is null if the intent carries none.
            return getIntent().getType();
        }

        @JavascriptInterface
        public String getTitle() {
            return getIntent().getStringExtra("title");
        }

        // The document named by the intent's data, base64 encoded; "" when it cannot be read.
        @JavascriptInterface
        public String getContent() {
            try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // read returns -1 at end of stream, which ends the loop; each pass copies only the
                // n bytes just read.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                // NO_WRAP keeps the result on one line with no inserted line breaks, matching the
                // "base64" that getEncoding reports.
                return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                // Any failure lands here, including a missing data URI or a stream that cannot be
                // opened.
                return "";
            }
        }

        @JavascriptInterface
        public String getEncoding() {
            return "base64";
        }

        // The dialog posts "cp-dialog-on-close" when the user closes it.
        @JavascriptInterface
        public void onPostMessage(String message) {
            if (message != null && message.startsWith("cp-dialog-on-close")) {
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.i("Result",resultCode+"  "+requestCode+"     "+data);
        // Only a successful scan under request code 207 with a web URL loads; a cancel, an empty
        // result or any other request shows the toast.
        if (requestCode == 207 && resultCode == RESULT_OK && data != null
                && isWebUrl(data.getStringExtra("SCAN_RESULT"))) {
            webView.loadUrl(data.getStringExtra("SCAN_RESULT"));
        } else {
            Toast.makeText(this,"No Printer Connected", Toast.LENGTH_SHORT).show();
        }
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }
}
