package com.daldavel.ovensource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.daldavel.hub.R;
import com.daldavel.ovenbreak.normal.freefull.google.cn.android.common.OvenBreakX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startHoldsHiddenListAndProgressBarAndIsHandedToTheControl() {
		OvenBreakX activity = Robolectric.buildActivity(OvenBreakX.class).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.RankingResultTable).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.RankingResultProgressBar).getVisibility());
		assertSame(activity, HubRankingControl.activity);
	}
}
