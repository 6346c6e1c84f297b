/*
 * Shows a screen with two buttons and passes a layout, a text view and an image view to
 * AzadveriseControl's azInitTextLink. Both buttons open SecActivity, and clicks on any other view
 * do nothing.
 */
package com.priravan.ads.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priravan.adssdk.control.AzadveriseControl;

import yuku.perekammp3.R;

public class FirstActivity extends Activity implements View.OnClickListener{
	
	private Button btn_banner,Btn_pop;
	private TextView mTextView;
	private ImageView mImageView;
	private LinearLayout layout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.abs__action_bar_home);
		
		layout=(LinearLayout) findViewById(R.id.wrap_content);
		mTextView=(TextView) findViewById(R.id.normal);
		mImageView=(ImageView) findViewById(R.id.listMode);
		btn_banner=(Button) findViewById(R.id.tabMode);
		Btn_pop=(Button) findViewById(R.id.useLogo);
		btn_banner.setOnClickListener(this);
		Btn_pop.setOnClickListener(this);
		
		// The layout is hidden before it is handed to azInitTextLink below.
		layout.setVisibility(View.GONE);
	    AzadveriseControl.getInstance().azInitTextLink(this, layout, mTextView, mImageView);

	
	}
	@Override
	public void onClick(View v) {
		// Both button ids start the same SecActivity with an empty intent; the default branch
		// ignores every other view id.
		switch (v.getId()) {
		case R.id.tabMode:
			Intent intent= new Intent(this,SecActivity.class);
			startActivity(intent);
			break;
		case R.id.useLogo:
			Intent intent1= new Intent(this,SecActivity.class);
			startActivity(intent1);
			break;
		default:
			break;
		}
	}
}
