/*
 * Makes a link that, when tapped, starts a confirmation screen instead of opening the URL
 * directly. It builds a VIEW intent for the stored URL and hands it to
 * AlertDialogActivity.createAskIntent along with the leaving message and the open and stay button
 * texts.
 */
package yuku.perekammp3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import yuku.perekammp3.ac.AlertDialogActivity;

final class UrlClickSpan extends ClickableSpan {
	final String url;
	
	UrlClickSpan(String url) {
		this.url = url;
	}
	
	@Override public void onClick(View widget) {
		final Context context = widget.getContext();
		
		String leavingMessage = context.getString(R.string.bridge_leaving_message);
		String openText = context.getString(R.string.bridge_open_link);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Tags the view intent with this app's package as the browser application id.
		viewIntent.putExtra("com.android.browser.application_id", context.getPackageName());
		Intent askIntent = AlertDialogActivity.createAskIntent(null, leavingMessage, openText, context.getString(R.string.bridge_stay_here), viewIntent);
		context.startActivity(new Intent(askIntent));
	}
}
