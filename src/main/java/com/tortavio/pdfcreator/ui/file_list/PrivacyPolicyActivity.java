/*
 * Shows the privacy policy in a WebView that fills the activity. The text asset index.txt is
 * preferred: when it can be read, a placeholder line is removed and the rest is loaded as HTML.
 * When reading fails, the bundled index.html asset is loaded by URL instead.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PrivacyPolicyActivity extends AppCompatActivity {
    private static final String TAG = "PrivacyPolicyActivity";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        String privacyPolicy = loadAssetTextAsString(this, "index.txt");
        // null means the asset could not be opened or read.
        if (privacyPolicy == null) {
            webView.loadUrl("file:///android_asset/index.html");

        } else {
            privacyPolicy = privacyPolicy.replace("Your stats id: STATS_ID", "");
            webView.loadDataWithBaseURL(null, privacyPolicy, "text/html", "utf-8", null);
        }

        setContentView(webView);
    }


    /**
     * Reads a whole asset as text, joining lines with '\n' and adding none after the last line.
     * readLine drops line endings, so "\r\n" becomes "\n". Returns null on any IOException,
     * including a missing asset.
     */
    private String loadAssetTextAsString(Context context, String name) {
        BufferedReader in = null;
        try {
            StringBuilder buf = new StringBuilder();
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
            Log.e(TAG, "Error opening asset " + name);
        } finally {
            // in stays null when open throws, so there is nothing to close in that case.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing asset " + name);
                }
            }
        }

        return null;
    }
}
