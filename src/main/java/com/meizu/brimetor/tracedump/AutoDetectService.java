/*
 * Watches accessibility events for janky window transitions and scrolls, and asks TraceDumpManager
 * to dump a trace when a jank count reaches the threshold from TraceDumpPrefs. Both paths run only
 * while auto mode is on and no dump is in progress. A window-state change posts WindowJankTask,
 * which parses the window animator frame info from dumpsys on its second run, 900 ms later. A
 * scroll starts ScrollJankTask, which polls every 50 ms and reads frame timestamps during the
 * scroll and once it ends. The counters and flags below are shared between the event callback and
 * these posted tasks.
 */
package com.meizu.brimetor.tracedump;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import app.brimetor.CommonUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class AutoDetectService extends AccessibilityService {
	private static final String TAG = "TraceDump";

	/**
	 * Start of the current scroll's frame window on the frame timestamp scale: the event time in
	 * milliseconds minus 200, times 1,000,000.
	 */
	long scrollWindowStart = 0;
	/**
	 * Set by each accepted scroll event and cleared by ScrollJankTask; a task run that finds it
	 * clear counts toward ending the scroll.
	 */
	boolean scrolling = false;
	long lastScrollEventTime = 0;
	int jankCount = 0;
	ScrollJankTask scrollTask = null;
	Context context = this;
	/**
	 * Never positive: it is decremented for each frame pair whose timestamps do not increase, and
	 * after each collect it is added to jankCount and reset to 0.
	 */
	int minusJank = 0;
	int checkCount = 0;
	long scrollEventTime = 0;
	boolean scrollActive = false;
	/**
	 * Newest frame timestamp already examined; collectFrameJank only walks frame pairs whose older
	 * frame is at or after it.
	 */
	long lastFrameTime = 0;
	long windowEventTime = 0;
	long lastWindowEventTime = 0;
	/**
	 * True from the moment a window check is posted until WindowJankTask's second run; window
	 * events are not acted on meanwhile.
	 */
	boolean windowCheckRunning = false;
	WindowJankTask windowTask = null;
	int windowCheckCount = 0;
	int windowJankCount = 0;

	/**
	 * May be null; the event handler then logs the problem and posts nothing, so no task runs.
	 */
	private Handler workHandler = TraceDumpManager.getInstance().getHandler();


	/**
	 * Turns each value into a multiple of 17,000,000 by integer division. In jack mode it returns
	 * the first multiple at or above the window threshold, and otherwise the last value's
	 * multiple. In the other mode it sums the positive multiples, so 10, 40 and 70 million give 0
	 * + 2 + 4 = 6.
	 */
	private int countJankFrames(ArrayList<Long> frameTimes) {
		boolean dumpByJack = Boolean.parseBoolean(TraceDumpPrefs.getJackMode(this));
		int jankTime = 0;
		if(dumpByJack){
			for (long jankFrameTime:frameTimes){
				jankTime = (int)(jankFrameTime/17000000L);
				if (TraceDumpManager.debugEnabled) {
					Log.i(TAG, "[5][Window changed]continuous jank frame time =" +jankFrameTime+ ",realFrameNum="+ frameTimes.size());
				}
				if (jankTime >= Integer.parseInt(TraceDumpPrefs.getWinJankThreshold(this))){
					return jankTime;
				}
			}
		}else{
			for (long jankFrameTime:frameTimes){
				long tempJankFrames= jankFrameTime/17000000L;
				if(tempJankFrames > 0){
					jankTime = jankTime + (int)tempJankFrames;
					if (TraceDumpManager.debugEnabled) {
						Log.i(TAG, "[5][Window changed]accumulate jank frame time =" +jankFrameTime+ ",realFrameNum="+ frameTimes.size());
					}
				}

			}
		}
		return jankTime;
	}

	/**
	 * Walks timestamps from newest to oldest and keeps each adjacent pair that missed frames,
	 * where missed = ceil(gap / 22,100,000) − 1. A 50,000,000 gap gives ceil(2.26) − 1 = 2, and a
	 * 16,000,000 gap gives 0. A gap of zero or less gives a negative value, which lowers minusJank
	 * instead. Returns 0 without moving lastFrameTime when no timestamps are read.
	 */
	public int collectFrameJank() {
		ArrayList<Long> tmpFrameTimes = new ArrayList<Long>();
		ArrayList<Long> frameTimes = TraceDumpManager.getInstance().readFrameLatencies(this);

		if (frameTimes.size() < 1) {
			if (TraceDumpManager.debugEnabled) {
				Log.e(TAG, "[View scrolled]warning: get frame stats failed, will try again.");
			}
			return 0;
		}

		int last = frameTimes.size() - 1;
		for (int i = last; i > 0; i--) {
			// The walk stops at the first pair reaching back before lastFrameTime, so only frames
			// newer than the last read are counted.
			if (frameTimes.get(i - 1) < lastFrameTime) {
				break;
			}

			int durationMissed = (int)(Math.ceil(
					(float)(frameTimes.get(i) - frameTimes.get(i - 1)) / (1.3 * 1.7E07)) - 1.0);

			if (durationMissed > 0) {
				// Both timestamps of a janky pair are kept, newer first, for
				// TraceDumpManager.countJankFrames to evaluate.
				tmpFrameTimes.add(frameTimes.get(i));
				tmpFrameTimes.add(frameTimes.get(i - 1));
			}
			if (durationMissed < 0) {
				minusJank--;
			}
		}

		int cnt = 0;
		// The manager is consulted when any pair missed frames or a scroll window start has been
		// set.
		if (tmpFrameTimes.size() != 0 || scrollWindowStart != 0) {
			cnt = TraceDumpManager.getInstance().countJankFrames(tmpFrameTimes, scrollWindowStart, this);
		}
		// Moving lastFrameTime to the newest timestamp keeps the next call from counting the same
		// pairs again.
		lastFrameTime = frameTimes.get(last);
		return cnt;
	}

	/**
	 * Runs dumpsys for the window animator frame info and parses the comma-separated rows after
	 * the header. It returns the jank count of one animation's frames, or 0 when the output is
	 * malformed, incomplete or unreadable.
	 */
	public int dumpWindowJank() {
		Process proc = null;
		try {
			ArrayList<Long> frameTimes = new ArrayList<Long>();
			ArrayList<Boolean> startflag = new ArrayList<Boolean>();
			Runtime runtime = Runtime.getRuntime();
			proc = runtime.exec("dumpsys window -c animator frameinfo");
			InputStreamReader isr = new InputStreamReader(proc.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String line;
			long animatorDuration;
			boolean isBegin = false;
			boolean isEnd = false;
			int animatorStartNum = 0;
			int animatorDoneNum = 0;
			boolean occurDone = false;
			int doneIndex =-1;

			while ((line = br.readLine()) != null) {
				if (isBegin) {
					String[] strings = line.split(",");
					// Any row without exactly six fields aborts the whole parse with 0.
					if (strings.length != 6) {
						Log.e(TAG, "the win frame data is error. The error string is" + line);
						return 0;
					}
					// Fields follow the header: index 2 is FrameTime, index 3 is FrameInterVal
					// (held in animatorDuration), and indexes 4 and 5 are the start and done
					// flags.
					boolean isAnimatorStart = Boolean.parseBoolean(strings[4]);
					boolean isAnimatorDone = Boolean.parseBoolean(strings[5]);
					long binderFrameTime = Long.parseLong(strings[2]);
					animatorDuration = Long.parseLong(strings[3]);

					if (isAnimatorDone) {
						animatorDoneNum++;
						occurDone = true;
					}
					if (isAnimatorStart) {
					   animatorStartNum++;
					}
					// Once a start flag has been seen, an interval of at least 300,000,000 ends
					// collection. With no start flag seen, an interval above 600,000,000 ends
					// collection after a done flag, and before any done flag it gives up with 0.
					if(animatorStartNum > 0 && animatorDuration >= 300000000L ){
						isEnd = true;
					}
					if (animatorDuration > 600000000L && !isEnd) {
						if(occurDone){
							isEnd = true;
						}else{
							return 0;
						}
					}

					// Rows are collected from the first done row on, that row included, up to but
					// not including the row that ends collection.
					if (occurDone && !isEnd) {
						frameTimes.add(binderFrameTime);
						startflag.add(isAnimatorStart);
					}
					if(isEnd){
                        // doneIndex is the index of the last collected row flagged as a start (−1
                        // if none). That row and all later rows are removed, so five frames with
                        // that flag at index 3 keep indexes 0 to 2.
                        doneIndex = startflag.lastIndexOf(true);
                        if (TraceDumpManager.debugEnabled) {
                            Log.d(TAG, "[3][Window changed]" + "FrameAll="+frameTimes.size()+",animatorStartFirstIndex="+doneIndex);
                        }
                        if(doneIndex>-1){
                            int frameCount = frameTimes.size();
                            for (int i=0;i<frameCount-doneIndex;i++){
                            	frameTimes.remove(doneIndex);
                            }
                        }
                        if (TraceDumpManager.debugEnabled) {
                            Log.d(TAG, "[4][Window changed]"+"countAnimatorStart=" + animatorStartNum + ",countAnimatorDone=" + animatorDoneNum + ",realFrameNum="+ frameTimes.size());
                        }
						if(frameTimes.isEmpty()){
							Log.e(TAG, "[Window changed]frameTimes is empty");
							if(!occurDone){
								Log.e(TAG, "[Window changed]win has not done!");
							}
							return 0;
						}else {
							return countJankFrames(frameTimes);
						}
					}
				}
				// Rows are parsed only after this exact header line; output without it runs out
				// with no result.
				if ("RealFrameTime,BinderTime,FrameTime,FrameInterVal,AnimatorStart,AnimatorDone".equals(line)) {
					isBegin = true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Also closes the process's streams, on every return.
			if (proc != null) {
				proc.destroy();
			}
		}
		// Reached when the output ends before any end condition or when reading fails.
		Log.i(TAG, "dumpsys window -c animator frameinfo is failed, please check framework code!");

		return 0;
	}

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		String packageName;
		String activityName;
		int eventType = event.getEventType();

		switch (eventType) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				if (event.getPackageName() == null || event.getClassName() == null) {
					if (TraceDumpManager.debugEnabled) {
						Log.d(TAG, "Accessibility Event packageName or className is null");
					}
					return;
				}

				packageName = event.getPackageName().toString();
				activityName = event.getClassName().toString();

				if (TraceDumpManager.debugEnabled) {
					Log.d(TAG, "[1][Window changed]packageName==" + packageName + ", activityName==" + activityName
							+ ", CommonUtils.isDumping = " + TraceDumpManager.dumping);
				}

				// No new check starts while a dump is running or auto mode is off.
				if (TraceDumpManager.dumping || !TraceDumpPrefs.isAutoModeOn(this)){
					break;
				}

				windowEventTime = event.getEventTime();

				// Event times are in milliseconds. Events within 300 ms of the last started check
				// are dropped, because lastWindowEventTime moves only when a check is posted.
				if (windowEventTime - lastWindowEventTime < 300){
					break;
				}

				if (!windowCheckRunning) {
			    	windowCheckRunning = true;
					if (windowTask == null) {
						windowTask = new WindowJankTask();
					}
					if (workHandler != null) {
						workHandler.post(windowTask);
					} else {
						Log.e(TAG, "get workHander on failed in TYPE_WINDOW_STATE_CHANGED");
					}
					lastWindowEventTime = windowEventTime;
					if (TraceDumpManager.debugEnabled) {
						Log.d(TAG, "[2][Window changed]window end!");
					}
				}
				break;
			case AccessibilityEvent.TYPE_VIEW_SCROLLED:
				if (TraceDumpManager.debugEnabled) {
					Log.d(TAG, "[1][View scrolled]TYPE_VIEW_SCROLLED, enableAutoDetect:" + TraceDumpPrefs.isAutoModeOn(this) + ",ignoreEventTime=" + lastScrollEventTime + ",scrollEventTime=" + event.getEventTime()
							+ ", CommonUtils.isDumping = " + TraceDumpManager.dumping);
				}

				if (TraceDumpManager.dumping || !TraceDumpPrefs.isAutoModeOn(this)) {
					break;
				}
				scrollEventTime = event.getEventTime();

				// lastScrollEventTime moves only when a scroll begins, so events in the first 250
				// ms after a start are dropped and do not keep the scroll alive.
				if (scrollEventTime - lastScrollEventTime < 250) {
					break;
				}
				scrolling = true;

				if (TraceDumpManager.debugEnabled) {
					Log.d(TAG, "[2][View scrolled]scrolling=" + scrollActive);
				}
				if (!scrollActive) {
					scrollActive = true;
					// Multiplying by 1,000,000 puts event milliseconds on the frame timestamp
					// scale, so frames are examined from 100 ms before the first scroll event.
					lastFrameTime = (scrollEventTime - 100) * 1000000L;
					scrollWindowStart = (scrollEventTime - 200) * 1000000L;
					if (TraceDumpManager.debugEnabled) {
						Log.d(TAG, "[3][View scrolled]scroll begin");
					}
					if (scrollTask == null) {
						scrollTask = new ScrollJankTask();
					}
					if (workHandler != null) {
						// With no delay, the first run finds scrolling set and keeps polling.
						workHandler.postDelayed(scrollTask, 0);
					} else {
						Log.e(TAG, "get workHander on failed in TYPE_VIEW_SCROLLED");
					}
					lastScrollEventTime = scrollEventTime;
				}
				break;
			default:
				break;
		}
	}

	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();

		if (TraceDumpManager.debugEnabled) {
			Log.d(TAG, "[0]onServiceConnected");
		}
	}

	@Override
	public void onInterrupt() {
	}

	/**
	 * Runs twice per window check. The first run reposts itself 900 ms later and returns because
	 * windowCheckRunning is still set; the second run clears the flag and counter and does the
	 * analysis. When CommonUtil.isROrLater() is true, a count at the threshold is only logged;
	 * otherwise dumpTrace is called with 1.
	 */
	private class WindowJankTask implements Runnable {

		@Override
		public void run() {
			if (++windowCheckCount > 1){
				windowCheckRunning = false;
				windowCheckCount = 0;
			} else {
				workHandler.postDelayed(this, 900);
			}

			if (windowCheckRunning) {
				return;
			}

			windowJankCount = dumpWindowJank();

			if (TraceDumpManager.debugEnabled) {
				Log.i(TAG, "[6][Window changed]windowJankCount=" + windowJankCount + ",winJankThreshold=" + TraceDumpPrefs.getWinJankThreshold(context));
			}

			if (windowJankCount >= Integer.parseInt(TraceDumpPrefs.getWinJankThreshold(context))) {
			    if (CommonUtil.isROrLater()){
			        Log.i(TAG, "[Window changed]window Systrace dump begin! Cancel window sliding function in Android R ");
                }else {
                    Log.i(TAG, "[Window changed]window Systrace dump begin! ");
                    TraceDumpManager.getInstance().dumpTrace(context, 1);
                }
			}
		}
	}

	/**
	 * Polls every 50 ms. A run that finds scrolling set clears it and resets checkCount, and the
	 * second run in a row without it ends the scroll. A scroll therefore ends two quiet polls, 100
	 * ms, after the last run that saw an event.
	 */
	private class ScrollJankTask implements Runnable {

		@Override
		public void run() {
			if (scrolling) {
				scrolling = false;
				checkCount = 0;

				workHandler.postDelayed(this, 50);
			} else {
				if (++checkCount > 1) {
					checkCount = 0;
					scrollActive = false;
				} else {
					workHandler.postDelayed(this, 50);
				}
			}

			if (scrollActive) {
				// Mid-scroll, frames are read only once the latest scroll event is more than
				// 1,000,000,000 past lastFrameTime. For example, an event at 5,000 ms with
				// lastFrameTime at 3,900,000,000 gives 1,100,000,000 and triggers a read.
				if (scrollEventTime * 1000000L - lastFrameTime > 1000000000L) {

					jankCount += collectFrameJank();

					if (minusJank < 0) {
						jankCount += minusJank;
						minusJank = 0;
					}
				}
			} else {
				if (TraceDumpManager.debugEnabled) {
					Log.d(TAG, "[4][View scrolled]scroll end");
				}

				jankCount += collectFrameJank();

				if (minusJank < 0) {
					jankCount += minusJank;
					minusJank = 0;
				}

				if (TraceDumpManager.debugEnabled) {
					Log.d(TAG, "[8][View scrolled]jankCount = " + jankCount + ", jankThreshold=" + TraceDumpPrefs.getJankThreshold(context) + ",minusJank="
							+ minusJank + ",realScrolling=" + TraceDumpManager.jankState);
				}

				// A dump also requires TraceDumpManager.jankState to be above −1; the call passes
				// 2.
				if (jankCount >= Integer.parseInt(TraceDumpPrefs.getJankThreshold(context)) && TraceDumpManager.jankState > -1) {
					Log.i(TAG, "[View scrolled] systrace dump begin!");
					TraceDumpManager.getInstance().dumpTrace(context, 2);
				}

				// Resetting here makes the next scroll start from zero counts and a cleared
				// jankState.
				jankCount = 0;
				scrollEventTime = 0;
				lastFrameTime = 0;
				TraceDumpManager.jankState = 0;
			}

		}
	}
}
