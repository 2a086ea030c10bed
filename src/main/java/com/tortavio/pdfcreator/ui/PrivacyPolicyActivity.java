/*
 * Shows a privacy policy in a WebView chosen by the device language. Hindi and German each have
 * their own text asset, and any other language gets English. The chosen asset is read into a
 * string, a stats-id line in any of three language variants is removed, and the result is loaded
 * as HTML. If the asset cannot be read, a bundled English HTML page is loaded instead.
 */
package com.tortavio.pdfcreator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class PrivacyPolicyActivity extends AppCompatActivity {

    private static final String TAG = "PrivacyPolicyActivity";

    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        WebView webview = new WebView(this);
        webview.getSettings().setJavaScriptEnabled(true);
        String assetTextString;
        // getLanguage returns just the language code, so a device set to "de_AT" still picks the
        // German asset.
        if (Locale.getDefault().getLanguage().equals("hi")) {
            assetTextString = loadAssetTextAsString(this, "index.txt");
        } else if (Locale.getDefault().getLanguage().equals("de")) {
            assetTextString = loadAssetTextAsString(this, "index_de.txt");
        } else {
            assetTextString = loadAssetTextAsString(this, "index_en.txt");
        }
        // The string is null only when opening or reading the asset threw an IOException.
        if (assetTextString == null) {
            webview.loadUrl("file:///android_asset/index_en.html");
        } else {
            // A null base URL means relative links in the HTML are not resolved against any
            // location. All three replacements run on every language, so only a line that is
            // actually present is removed.
            webview.loadDataWithBaseURL(null,
                    assetTextString
                            .replace("Your stats id: STATS_ID", "")
                            .replace("\u0906\u092a\u0915\u0947 \u0906\u0902\u0915\u0921\u093c\u0947 \u0906\u0908.\u0921\u0940.: STATS_ID", "")
                            .replace("Ihre Statistik-ID: STATS_ID", ""),
                            "text/HTML", "UTF-8", null);
        }
        setContentView(webview);
    }

    /**
     * Joins the lines with '\n' and adds no trailing newline. For example, a file holding
     * "a\r\nb\n" gives "a\nb", because readLine drops each line terminator. An empty file gives
     * "".
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
            // The reader uses the platform default charset, which is UTF-8 on Android.
            InputStream is = context.getAssets().open(name);
            in = new BufferedReader(new InputStreamReader(is));

            String str;
            boolean isFirst = true;
            while ((str = in.readLine()) != null) {
                if (isFirst)
                    isFirst = false;
                else
                    buf.append('\n');
                buf.append(str);
            }
            return buf.toString();
        } catch (IOException e) {
            Log.e("", "", e);
        } finally {
            if (in != null) {
                try {
                    // Closing the BufferedReader also closes the asset stream underneath it.
                    in.close();
                } catch (IOException e) {
                    Log.e("", "", e);
                }
            }
        }
        // Reached only after an IOException, whose stack trace has already been logged.
        return null;
    }
}
