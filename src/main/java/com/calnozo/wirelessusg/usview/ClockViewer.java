/*
 * Shows a clock page: a date-and-time line refreshed every second, depth and gain labels held at
 * placeholders, a title and a page counter. onAttachActivity inflates the layout, looks up the
 * views and starts the clock, so the other methods that touch these views need it to have run
 * first. A Timer thread ticks each second and posts a message to timeHandler, which calls
 * updateClock on the handler's thread. stopClock cancels the timer, and each startClock call
 * replaces any running one.
 */
package com.calnozo.wirelessusg.usview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import app.common.DicomPayload;
import app.common.LayoutIds;
import app.common.StringIds;
import app.common.ViewIds;

public class ClockViewer extends BaseViewer
{
	TextView dateText;

	TextView gainText;

	TextView depthText;

     Handler timeHandler;
     private Timer clockTimer;
 	/**
 	 * Identifies clock-refresh messages; as a final field set from a constant it can serve as a
 	 * case label in the handler's switch.
 	 */
 	private final int refreshMessageId=100001;
	public synchronized static ClockViewer create(Activity innerActivity)
	{
		return new ClockViewer(innerActivity);
	}


	@Override
	protected void onPanelVisibilityChanged(boolean dimmed)
	{
		super.onPanelVisibilityChanged(dimmed);

		// Maps the flag to a 0–10 level: dimmed gives 10, which applyTextAlpha turns into full
		// opacity, otherwise 0, fully transparent.
		int i = 0;
		if (dimmed)
		{
			i = 10;
		}

		applyTextAlpha(i);

	}

	protected void applyTextAlpha(int i)
	{
		// Integer arithmetic scales the 0–10 level to 0–255, e.g. 10 gives 2550/10 = 255 and 5
		// gives 1275/10 = 127.
		float alpha = (i*0xff)/10;

		dateText.setTextColor(Color.argb((int)alpha, 255, 255, 255));
		gainText.setTextColor(Color.argb((int)alpha, 255,255,255));
		depthText.setTextColor(Color.argb((int)alpha, 255,255,255));

		// The four free-text views follow the level only when infoAlwaysVisible is set; otherwise
		// they go fully transparent whatever the level. Only the top view is null-checked, and its
		// presence gates the other three.
		if(infoAlwaysVisible)
		{
			TextView freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextTop);
			if(freeTxt!=null)
			{
				freeTxt.setTextColor(Color.argb((int)alpha, 255,255,255));
				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextMiddle);
				freeTxt.setTextColor(Color.argb((int)alpha, 255,255,255));
				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextBottom);
				freeTxt.setTextColor(Color.argb((int)alpha, 255,255,255));

				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextExtra);
				freeTxt.setTextColor(Color.argb((int)alpha, 255,255,255));
			}
		}
		else
		{
			TextView freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextTop);
			if(freeTxt!=null)
			{
				freeTxt.setTextColor(Color.argb(0, 255,255,255));
				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextMiddle);
				freeTxt.setTextColor(Color.argb(0, 255,255,255));
				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextBottom);
				freeTxt.setTextColor(Color.argb(0, 255,255,255));

				freeTxt =(TextView) infoPanel.findViewById(ViewIds.freeTextExtra);
				freeTxt.setTextColor(Color.argb(0, 255,255,255));
			}
		}
	}

	protected ClockViewer(Activity innerActivity)
	{
		super(innerActivity);
		// A Handler built without a Looper argument binds to the constructing thread's Looper, so
		// updateClock runs there and can change views.
		timeHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case refreshMessageId:
						updateClock();
						break;
				}
			}
		};
	}
	public  void startClock()
	{
//		并不停循环刷新，刷新前等一秒
		if (clockTimer != null)
		{
			clockTimer.cancel();
		}
		Timer timer = new Timer();
		clockTimer = timer;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Runs on the Timer's background thread, so it only posts a message instead of
				// touching views.
				Message message = new Message();
				message.what = refreshMessageId;
				timeHandler.sendMessage(message);
			}
		};

		// The first tick comes after one second, then one every second. Each call cancels the
		// previous Timer before starting a new one, so ticks do not multiply.
		timer.schedule(task, 1000,1000);
	}
	public void stopClock()
	{
		if (clockTimer != null)
		{
			clockTimer.cancel();
			clockTimer = null;
		}
	}
	public void updateClock()
	{
		// Pattern gives a four-digit year, month and day, then 24-hour hours, minutes and seconds.
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String str = format.format(date);
		dateText.setText(str);
	}

	@Override
	public void onFrameUpdate(DicomPayload payload){
	}

	@Override
	public void onAttachActivity(Activity innerActivity)
	{
		super.onAttachActivity(innerActivity);

		rootView = activity.getLayoutInflater().inflate(LayoutIds.clockLayout,
				null);
		dateText= (TextView) rootView.findViewById(ViewIds.clockDate);
		depthText = (TextView) rootView.findViewById(ViewIds.clockDepth);
		gainText= (TextView) rootView.findViewById(ViewIds.clockGain);
		infoPanel = (LinearLayout) rootView.findViewById(ViewIds.clockInfoPanel);

		titleText = (TextView) rootView.findViewById(ViewIds.clockTitle);
		pageText = (TextView)rootView.findViewById(ViewIds.clockPage);
		toolbarLayout = (LinearLayout) rootView.findViewById(ViewIds.clockBottomPanel);

		// The first tick lands one second later, so dateText keeps its layout text until then.
		startClock();
		depthText.setText("D: --");
		gainText.setText("GN: --");

		String ss = rootView.getResources().getString(StringIds.titleLabel);
		titleText.setText(ss);
		pageText.setText("0/0");
	}

}
