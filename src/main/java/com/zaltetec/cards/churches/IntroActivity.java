package com.zaltetec.cards.churches;

public class IntroActivity extends AboutActivity {
	@Override
	int getTextId() {
		return R.string.intro_text;
	}
}
