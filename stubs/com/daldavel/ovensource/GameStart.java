/*
 * Submits one score, loads one ranking through HubRankingControl and stops the server. It then
 * prints each row, whether the footer is shown, and what the engine shadow recorded.
 */
package com.daldavel.ovensource;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.daldavel.hub.R;
import com.daldavel.ovenbreak.normal.freefull.google.cn.android.common.OvenBreakX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game's ranking under Robolectric, playing the part of the engine (not part of this
 * project): mvn -B test -Dtest=GameStart [-Dscore=88000] [-Dranking=total|internal|friends]
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
	static final String UID = "1000027";
	static final String USERNAME = "haruto";

	@Test
	public void start() throws Exception {
		RankingServer server = RankingServer.start();
		HubRankingControl.HUB_RANKING_SERVER_HTTP = server.url();
		OvenBreakX activity = Robolectric.buildActivity(OvenBreakX.class).setup().get();
		HubRankingControl control = HubRankingControl.getInstance();

		control.gamescoreupdate(UID, "device", "session", Integer.getInteger("score", 88000), 0, USERNAME, 1);
		shadowOf(Looper.getMainLooper()).idle();
		String ranking = System.getProperty("ranking", "total");
		if (ranking.equals("internal")) {
			control.getinternalranking(UID, 0, 12, USERNAME);
		} else if (ranking.equals("friends")) {
			control.gethubfriendsranking(0, UID, 0, 12, USERNAME);
		} else {
			control.gettotalranking(UID, 0, 12, USERNAME);
		}
		shadowOf(Looper.getMainLooper()).idle();
		server.stop();

		System.out.println("ranking: " + ranking);
		ListView list = activity.findViewById(R.id.RankingResultTable);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; rows != null && i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof RecvRankingData) {
				RecvRankingData row = (RecvRankingData) rows.getItem(i);
				System.out.printf("%4s  %-10s %8s  %s%s%n", row.rank, row.nickname, row.score, row.country,
						row.mystate == 1 ? "  <- you" : "");
			}
		}
		System.out.println("\"more\" footer: " + (list.getFooterViewsCount() > 0 ? "shown" : "none"));
		System.out.println("engine got hubscoreupdate " + ShadowJniJsource.scoreupdates
				+ ", gethubuserimage " + ShadowJniJsource.imagerequests
				+ ", hubimageinfosave " + ShadowJniJsource.imagesaves);
	}
}
