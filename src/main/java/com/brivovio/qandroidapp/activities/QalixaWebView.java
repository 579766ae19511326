/*
 * Shows one web page inside the app, with the title and URL taken from the "Title" and "Url"
 * intent extras. A WebViewClient shows a spinner dialog while each page loads and dismisses it
 * when the page finishes. The URL is loaded in onStart. The activity finishes itself on pause, so
 * it does not stay alive after the user leaves it.
 */
package com.brivovio.qandroidapp.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brivovio.qandroidapp.R;

public class QalixaWebView extends QCoreActivity {

    private String url;
    private WebView myWebView;
    private ProgressDialog progressDialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_webview);

        Intent i = getIntent();
        String title = i.getStringExtra("Title");
        url =  i.getStringExtra("Url");

        QActionBar qActionBar = new QActionBar(this, QActionBar.Department.Off, QActionBar.OptionAction.Off, QActionBar.UpAction.On);
        qActionBar.setTitle(title);

        myWebView = (WebView) findViewById(R.id.webView1);
        // This dialog is dismissed and replaced on every page start.
        progressDialog = new ProgressDialog(this);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // JavaScript and built-in zoom are enabled, and pages open zoomed out.
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Dismissing first keeps a single spinner on screen when a new page starts before
                // the previous one has finished.
                progressDialog.dismiss();
                progressDialog = new ProgressDialog(QalixaWebView.this, R.style.MyTheme);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                progressDialog.dismiss();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        myWebView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing before finish keeps the dialog from staying attached to the closing activity.
        progressDialog.dismiss();
        finish();
    }
}
