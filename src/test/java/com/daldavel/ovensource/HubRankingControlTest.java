/*
 * Drives the ranking screen end to end under Robolectric. Each test starts a local RankingServer,
 * points HubRankingControl's server address at it, builds OvenBreakX, calls a control method and
 * runs the main looper. It then checks the adapter's rows, the footer, dialogs and the calls that
 * ShadowJniJsource recorded. The load-more tests also poll with sleeps, because the test expects
 * that page to load off the main thread.
 */
package com.daldavel.ovensource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.daldavel.hub.R;
import com.daldavel.ovenbreak.normal.freefull.google.cn.android.common.OvenBreakX;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HubRankingControlTest {
	static final String HARUTO = "1000027";	// JP, 41000: 27th of the world
	RankingServer server;
	OvenBreakX activity;
	/**
	 * This is fetched once per test instance; static state it uses, such as the server address, is
	 * set again in start before each test.
	 */
	HubRankingControl control = HubRankingControl.getInstance();
	ListView list;

	@Before
	public void start() throws Exception {
		// The shadow's lists are static, so calls left over from an earlier test are cleared
		// first.
		ShadowJniJsource.reset();
		// A new server rereads stubs/players.tsv, so a score submitted in one test does not carry
		// into the next.
		server = RankingServer.start();
		// This is set before the activity is built, so every request in the test goes to this
		// server's free port.
		HubRankingControl.HUB_RANKING_SERVER_HTTP = server.url();
		activity = Robolectric.buildActivity(OvenBreakX.class).setup().get();
		list = activity.findViewById(R.id.RankingResultTable);
	}

	@After
	public void stop() {
		server.stop();
	}

	static void idle() {
		// Runs every task queued on the paused main looper, including work posted back after a
		// response.
		shadowOf(Looper.getMainLooper()).idle();
	}

	List<RecvRankingData> rows() {
		List<RecvRankingData> rows = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Skips the footer's item, which is not a RecvRankingData, so the adapter count can be
			// one more than the rows returned.
			if (adapter.getItem(i) instanceof RecvRankingData) rows.add((RecvRankingData) adapter.getItem(i));
		}
		return rows;
	}

	List<String> column(Function<RecvRankingData, String> field) {
		List<String> values = new ArrayList<>();
		for (RecvRankingData row : rows()) values.add(field.apply(row));
		return values;
	}

	View rowView(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	void clickMore() {
		// The footer is the last position whenever one is shown; without a footer, this clicks the
		// last row instead.
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(rowView(footer), footer, 0);
	}

	/** Clicks "more", waits for the page's last call to the engine, then runs what it posted. */
	void loadMore() throws InterruptedException {
		// Resets first so that the wait below counts only this page's calls.
		ShadowJniJsource.reset();
		clickMore();
		// Polls at most 500 times at 10 ms, about five seconds; if the calls never come, the test
		// goes on and fails on its assertions.
		for (int i = 0; i < 500 && ShadowJniJsource.scoreupdates.size() < 2; i++) Thread.sleep(10);
		idle();
	}

	@Test
	public void startHoldsHiddenListAndProgressBarAndIsHandedToTheControl() {
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.RankingResultProgressBar).getVisibility());
		assertSame(activity, HubRankingControl.activity);
	}

	@Test
	public void submittedBestScoreTakesItsPlaceInTheWorldRanking() {
		// 88000 beats haruto's 41000, so the server keeps it, and the engine is expected to get
		// back the last argument, 7.
		control.gamescoreupdate(HARUTO, "device", "session", 88000, 0, "haruto", 7);
		idle();
		assertEquals(Arrays.asList(7), ShadowJniJsource.scoreupdates);
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		idle();
		// With 88000, five rows score higher, so haruto is sixth with rank 6, inside the first 12
		// rows.
		RecvRankingData sixth = rows().get(5);
		assertEquals(Arrays.asList("haruto", "6", "88000", 1), Arrays.asList(sixth.nickname, sixth.rank, sixth.score, sixth.mystate));
		assertEquals("the own row is not added again when shown", 12, rows().size());
	}

	@Test
	public void worldRankingShowsTwelveRowsTheFooterAndTheOwnRowAfterThem() {
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		idle();
		assertEquals(View.VISIBLE, list.getVisibility());
		// Two players tie on 93000 and share rank 3, so the next is 5; after twelve rows, the own
		// row follows with rank 27.
		assertEquals(Arrays.asList("1", "2", "3", "3", "5", "6", "7", "8", "9", "10", "11", "12", "27"), column(r -> r.rank));
		assertEquals(Arrays.asList("98000", "95500", "93000", "93000"), column(r -> r.score).subList(0, 4));
		assertEquals(1, rows().get(12).mystate);
		assertEquals(1, list.getFooterViewsCount());
		assertEquals("27", ((TextView) rowView(12).findViewById(R.id.rankingid)).getText().toString());
	}

	@Test
	public void countryRankingHoldsOnlyThePlayersOfTheAskingPlayersCountry() {
		control.getinternalranking(HARUTO, 0, 12, "haruto");
		idle();
		// Only the ten JP players come back, fewer than the 12 asked, so no footer is added.
		assertEquals(Arrays.asList("sora", "yuna", "daiki", "sakura", "ren", "yui", "kaito", "mei", "haruto", "riku"),
				column(r -> r.nickname));
		for (int i = 0; i < rows().size(); i++) {
			assertEquals("JP", ((TextView) rowView(i).findViewById(R.id.flag)).getText().toString());
		}
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void friendsRankingHoldsThePlayerAndItsFriendsOnly() {
		control.gethubfriendsranking(0, HARUTO, 0, 12, "haruto");
		idle();
		// Haruto and its friends jiwoo, sakura and riku, ranked among themselves from 1.
		assertEquals(Arrays.asList("jiwoo", "sakura", "haruto", "riku"), column(r -> r.nickname));
		assertEquals(Arrays.asList("1", "2", "3", "4"), column(r -> r.rank));
	}

	@Test
	public void moreAppendsTheNextPageMovesTheOwnRowAndGoesWhenAPageIsShort() throws Exception {
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		idle();
		loadMore();
		List<String> ranks = column(r -> r.rank);
		// Two pages give 24 rows, and the own row moves to the end, making 25.
		assertEquals(25, ranks.size());
		assertEquals("a tie across the page boundary shares the rank", "12", ranks.get(12));
		assertEquals("doyun", rows().get(12).nickname);
		assertEquals("27", ranks.get(24));
		assertEquals(1, rows().get(24).mystate);
		assertEquals(1, list.getFooterViewsCount());

		loadMore();
		// The third page asks from offset 24 and gets only the remaining 6 of 30 players. Haruto's
		// rank 27 now falls inside the list at index 26, so nothing is appended, and the short
		// page drops the footer.
		assertEquals(30, rows().size());
		assertEquals(Arrays.asList("24", "24"), column(r -> r.rank).subList(23, 25));
		assertEquals("haruto", rows().get(26).nickname);
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void moreLeavesTheUiThreadFreeWhileThePageLoadsAndShowsTheDialogWhenItFails() throws Exception {
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		idle();
		AtomicBoolean answered = new AtomicBoolean();
		// A socket that accepts but never answers holds the request open for two seconds.
		try (ServerSocket silent = new ServerSocket(0)) {
			HubRankingControl.HUB_RANKING_SERVER_HTTP = "http://127.0.0.1:" + silent.getLocalPort() + "/game/ranking/main.php";
			Thread server = new Thread(() -> {
				try (Socket request = silent.accept()) {
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				answered.set(true);
			});
			server.start();
			clickMore();
			// If the click ran the request on this thread, it would block until the server thread
			// set answered.
			assertFalse("the click waited on the network", answered.get());
			server.join();
		}
		// Once the socket closes without a reply the load fails; this loop then waits up to five
		// seconds for the dialog.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(activity.getString(R.string.alert_dialog_hub_net_err),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Twelve rows are expected to remain, one fewer than the 13 shown before the click.
		assertEquals(12, rows().size());
	}

	@Test
	public void networkErrorShowsTheDialogAndHidesTheProgressBar() throws Exception {
		// Opening and closing the socket leaves a free port with nothing listening, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			HubRankingControl.HUB_RANKING_SERVER_HTTP = "http://127.0.0.1:" + closed.getLocalPort() + "/game/ranking/main.php";
		}
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Error", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.alert_dialog_hub_net_err), shadowOf(dialog).getMessage().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.RankingResultProgressBar).getVisibility());
		// The engine is expected to get 100 here, as it does on a refusal.
		assertEquals(Arrays.asList(100), ShadowJniJsource.scoreupdates);
	}

	@Test
	public void serverRefusalLeavesTheListUnfilled() {
		// Uid 999 is not in the player file, so the server answers with result 200 and unknown
		// uid.
		control.gettotalranking("999", 0, 12, "nobody");
		idle();
		assertNull(list.getAdapter());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.RankingResultProgressBar).getVisibility());
		assertEquals(Arrays.asList(100), ShadowJniJsource.scoreupdates);
	}

	@Test
	public void missingPictureIsAskedOfTheEngineAndShownExistingOneIsSavedAndEscapingNameIsRefused() {
		File picture = new File("/data/data/" + activity.getPackageName() + "/jiwoo.hub");
		// Deleted first, so the first load finds no picture and must ask the engine for one.
		picture.delete();
		control.gethubfriendsranking(0, HARUTO, 0, 12, "haruto");
		idle();
		// The shadow writes the file during that call, so the row drawn afterwards decodes it from
		// the same path.
		assertTrue(ShadowJniJsource.imagerequests.contains("jiwoo"));
		assertFalse(ShadowJniJsource.imagesaves.contains("jiwoo"));
		ImageView icon = rowView(0).findViewById(R.id.userhubicon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		assertEquals(picture.getPath(), shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath());

		ShadowJniJsource.reset();
		// The file now exists, so the expected call is the save, not a download.
		control.gethubfriendsranking(0, HARUTO, 0, 12, "haruto");
		idle();
		assertTrue(ShadowJniJsource.imagesaves.contains("jiwoo"));
		assertFalse(ShadowJniJsource.imagerequests.contains("jiwoo"));

		ShadowJniJsource.reset();
		// A name holding .. is expected to reach neither engine call.
		HubRankingControl.temphubusername = "../x";
		HubRankingControl.hubimgdownload("../x", 1L);
		assertEquals(Arrays.asList(), ShadowJniJsource.imagerequests);
		assertEquals(Arrays.asList(), ShadowJniJsource.imagesaves);
	}

	@Test
	public void progressBarShowsDuringTheRequestAndHidesAfter() {
		control.gettotalranking(HARUTO, 0, 12, "haruto");
		View bar = activity.findViewById(R.id.RankingResultProgressBar);
		// Runs only the first queued task, which is expected to show the bar before the response
		// is handled.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, bar.getVisibility());
		idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void ownRowIsNotAppendedWhenItsRankIsTheLastRowShown() {
		// Sakura, uid 1000012, ranks 12th, the last row of the page, so her row is marked in place
		// and nothing is appended.
		control.gettotalranking("1000012", 0, 12, "sakura");
		idle();
		assertEquals(12, rows().size());
		assertEquals(1, rows().get(11).mystate);
	}
}
