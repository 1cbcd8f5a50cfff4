package com.zaltetec.cards.churches;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText(getTextId());
		setContentView(text);
	}

	int getTextId() {
		return R.string.about_text;
	}
}
