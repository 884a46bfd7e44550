/*
 * Hosts the ranking screen: it shows the ranking list layout, inflates the ranking_text view into
 * morelisttext, and hands itself to HubRankingControl, whose activity field the tests then read.
 */
package com.daldavel.ovenbreak.normal.freefull.google.cn.android.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.daldavel.ovensource.HubRankingControl;

public class OvenBreakX extends Activity {
	public static int hubuserimgstate = 0;	// 1: the engine has fetched a player's picture
	public View morelisttext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_list_view);
		morelisttext = getLayoutInflater().inflate(R.layout.ranking_text, null);
		HubRankingControl.getInstance().setActivity(this);
	}
}
