/*
 * Shows FAQ answer HTML in a web view and offers a video link. The page comes from the "html_code"
 * intent extra. Subclasses supply the video address.
 */
package de.veldalin.bosch.baudoku.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import de.veldalin.bosch.baudoku.R;
import de.veldalin.bosch.baudoku.activity.DefaultSherlockFragmentActivity;

public abstract class FaqContent extends DefaultSherlockFragmentActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		WebView webView = (WebView) findViewById(R.id.webView);
		// Show the HTML code in the web view
		webView.loadDataWithBaseURL("", getIntent().getStringExtra("html_code"), "text/html", "UTF-8", "");
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.construction_documents_faq_content;
	}
	
	@Override
	public String getActivityTitle()
    {
	    return getString(R.string.help_section);
    }
	
	/**
	 * Opens the subclass's video link with ACTION_VIEW, so the system picks the app that shows it;
	 * startActivity throws if no app can handle the URI.
	 */
	public void onPlayVideoClicked(View view)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getVideoLink())));
	}
	
	protected abstract String getVideoLink();
}
