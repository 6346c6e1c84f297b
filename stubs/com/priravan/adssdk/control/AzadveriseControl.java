// Stand-in for the com.priravan ad SDK's control (not served by any registry): shows no ad.
package com.priravan.adssdk.control;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AzadveriseControl {
	private static final AzadveriseControl instance = new AzadveriseControl();

	public static AzadveriseControl getInstance() {
		return instance;
	}

	/** No ad is loaded: the views meant to hold the text-link ad are hidden. */
	public void azInitTextLink(Activity activity, LinearLayout container, TextView textView, ImageView imageView) {
		container.setVisibility(View.GONE);
		textView.setVisibility(View.GONE);
		imageView.setVisibility(View.GONE);
	}
}
