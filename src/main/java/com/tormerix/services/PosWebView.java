/*
 * A WebView subclass that reapplies its settings and client on every onResume. It also exposes the
 * ServiceManager singleton to page scripts under the name "ServiceManager".
 */
package com.tormerix.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class PosWebView extends WebView {
	private Context context;
	private WebSettings settings = null;

	public PosWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void onResume() {
		super.onResume();
		
		// Settings are fetched once and cached, and later resumes reuse the same object.
		if(settings == null){
			settings = getSettings();
		}
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Let the WebView itself load the page instead of an external browser
			    return false;
			}
		});	
		// Page scripts are enabled here, which the interface added below relies on.
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(false);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowContentAccess(true);
		settings.setAppCacheEnabled(false);  //设置app缓存为不允许
		
		// Re-added on every resume under the same name, so scripts keep reaching the current
		// ServiceManager singleton.
		addJavascriptInterface(ServiceManager.getInstence(), "ServiceManager");
		
	}
	
}
