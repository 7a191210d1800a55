/*
 * Loads the page named by the "url" extra into the layout's WebView, with JavaScript enabled.
 * Every onCreate, a recreation included, starts the load again from that URL.
 */
package com.jalriren.tableup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Intent intent = getIntent();
        // VisitUsActivity puts the address here with the scheme already prefixed.
        String url = intent.getStringExtra("url");

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // keep the links the page opens inside this view
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
