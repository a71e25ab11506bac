/*
 * Shows the bundled help page from the app's assets in a WebView. onCreateView inflates the layout
 * and keeps the WebView. onActivityCreated, which the framework calls afterwards, loads the asset
 * page and attaches a client that logs each navigation.
 */
package app.help;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import co.seqvence.seqvence2.free.R;

public class HelpFragment extends Fragment {
	
	private WebView webView;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		webView.loadUrl("file:///android_asset/help/help.html");
		webView.setWebViewClient(new UrlLoggingWebViewClient());

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		
		View rootView = inflater.inflate(R.layout.fragment_help, container, false);
		webView = (WebView) rootView.findViewById(R.id.webViewHelp);
		return rootView;
    
	}
}
