/*
 * Shows a welcome screen. onCreate loads an HTML message from a raw resource into a WebView with a
 * black background. It wires two buttons to click listeners that the constructor creates, each
 * given this activity. createIntent builds an Intent that targets this screen from the application
 * context.
 */
package yuku.perekammp3lic.ac;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import yuku.afw.App;
import yuku.perekammp3.R;
import yuku.perekammp3.ac.base.BaseActivity;

public class AlisActivity extends BaseActivity {
	private WebView webView;
	TextView regcodeView;
	private View verifyButton;
	private View openPlayButton;


	/**
	 * The listeners are built here so they already exist when onCreate attaches them to the
	 * buttons.
	 */
	public AlisActivity() {
		this.verifyListener = new VerifyClickListener(this);
		this.openPlayListener = new OpenPlayClickListener(this);
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alis);

		webView = (WebView) findViewById(R.id.webView);
		regcodeView = (TextView) findViewById(R.id.tRegcode);
		verifyButton = findViewById(R.id.bVerify);
		openPlayButton = findViewById(R.id.bOpenGooglePlay);

		webView.setBackgroundColor(0xFF000000);

		try {
			final String htmlMsg = new String(readRaw(R.raw.alis_welcome_message), "utf-8");
			webView.loadDataWithBaseURL(null, htmlMsg, "text/html", "utf-8", null);
		} catch (Exception e) {
			// A failure reading or decoding the message ends onCreate with an unchecked exception.
			throw new RuntimeException(e);
		}
		
		verifyButton.setOnClickListener(this.verifyListener);
		openPlayButton.setOnClickListener(this.openPlayListener);
	}

	private byte[] readRaw(int rawId) throws IOException {
		final InputStream input = this.getResources().openRawResource(rawId);
		// The buffer is sized by available() and filled by a single read call.
		final byte[] buf = new byte[input.available()];

		input.read(buf);

		input.close();

		return buf;
	}
	
	public static Intent createIntent() {
		return new Intent(App.context, AlisActivity.class);
	}

	private VerifyClickListener verifyListener;
	private OpenPlayClickListener openPlayListener;
}
