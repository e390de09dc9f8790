/*
 * Static analytics agent that turns app calls into info records: events, activity durations and
 * errors. When the preference switch is on (it defaults to on), checkLogs saves each record to a
 * cache file on one background handler thread. In debug mode, records go to DebugTracking instead
 * of the file. A repeating alarm broadcasts a per-package action, and on each broadcast the cached
 * file is posted to the server. onResume and onPause bracket activity time, and a resume after a
 * long enough gap triggers a flush. init must run before stop or setInterval, which use the alarm
 * fields it sets.
 */
package us.melretix.bearing;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import us.melretix.bearing.analytics.ActivityInfo;
import us.melretix.bearing.analytics.BLog;
import us.melretix.bearing.analytics.ErrorInfo;
import us.melretix.bearing.analytics.EventInfo;
import us.melretix.bearing.analytics._Info;
import us.melretix.bearing.common.CheckActive;
import us.melretix.bearing.common.Constants;
import us.melretix.bearing.common.DebugTracking;
import us.melretix.bearing.common.FileUtility;
import us.melretix.bearing.common.PostInfoToServer;
import us.melretix.bearing.common.SaveInfoToFile;
import us.melretix.bearing.common.Tracking;

public final class BearingAgent {
	private static final String LogTag = BearingAgent.class
			.getCanonicalName();
	/**
	 * Runs on each alarm broadcast; it is registered in init and unregistered in stop, or as soon
	 * as the switch is found off.
	 */
	private static final BroadcastReceiver IntervalPostReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			checkLogsPost(context);

		}

	};
	private static String mIntervalPostAction;
	private static SharedPreferences mPreferences;
	private static AlarmManager alarmManager;
	private static PendingIntent pendingIntent;
	/**
	 * Guards unregisterReceiver, which Android rejects for a receiver that is not registered.
	 */
	private static boolean mReceiverRegistered;
	/**
	 * One looper thread, so posted saves, uploads and checks run one at a time in the order
	 * posted.
	 */
	private final static HandlerThread mHandlerThread = new HandlerThread(
			"bearing_agent", 1);
	static Handler mHandler;
	static {
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
	}

	/**
	 * Read again on every event, so a change applies to the next call without re-init.
	 */
	public static void setDebugMode(final Context context,
			final boolean debugMode) {
		context.getSharedPreferences(Constants.PreferencePrefs, Context.MODE_PRIVATE)
				.edit().putBoolean("debug", debugMode).commit();
	}

	private static boolean isDebugMode(final Context mContext) {
		return mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE).getBoolean("debug", false);
	}

	public static void init(final Context mContext) {
		BLog.d(LogTag, "init");
		// Includes the package name, so only this app's broadcast matches the receiver's filter.
		mIntervalPostAction = mContext.getPackageName() + ".action.IntervalPost";
		alarmManager = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		final Intent intervalIntent = new Intent(mIntervalPostAction);
		// Request code 0 and the same intent let the cancel calls elsewhere match this
		// PendingIntent.
		pendingIntent = PendingIntent.getBroadcast(mContext, 0, intervalIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		mContext.registerReceiver(IntervalPostReceiver, new IntentFilter(
				mIntervalPostAction));
		mReceiverRegistered = true;
		startIntervalPost(mContext);
	}

	private static void startIntervalPost(final Context mContext) {
		// Clears the earlier schedule before re-arming with the stored interval.
		alarmManager.cancel(pendingIntent);
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);
		// The interval is in seconds, defaulting to 60; for example, 120 gives a 120000 ms repeat.
		// The first firing is due immediately, since the trigger time is now.
		final int mInterval = mPreferences.getInt("_interval", 60);
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime(), mInterval * 1000, pendingIntent);
		// When the active switch is off, the alarm and receiver are torn down right after being
		// set up; the receiver only once, as a later setInterval finds it gone.
		if (!isActive(mContext)) {
			BLog.d(LogTag, "服务端关闭统计,定时也over了");
			alarmManager.cancel(pendingIntent);
			if (mReceiverRegistered) {
				mContext.unregisterReceiver(IntervalPostReceiver);
				mReceiverRegistered = false;
			}
		}
	}

	public static void stop(final Context mContext) {
		BLog.d(LogTag, "stop");
		alarmManager.cancel(pendingIntent);
		// Skipped when the switch being off has already unregistered the receiver.
		if (mReceiverRegistered) {
			mContext.unregisterReceiver(IntervalPostReceiver);
			mReceiverRegistered = false;
		}
		BLog.d(LogTag, "over");
	}

	/**
	 * Values below 60 are logged and not stored, but the alarm is still restarted with the last
	 * stored interval; for example, 30 leaves the earlier 60 in effect.
	 */
	public static void setInterval(final Context mContext, final int interval) {
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);

		if (interval < 60) {
			BLog.e(LogTag, "the interval => 60 secs");
		} else {
			mPreferences.edit().putInt("_interval", interval).commit();
		}
		startIntervalPost(mContext);
	}

	public static void onEvent(final Context mContext, final String category) {
		BLog.d(LogTag, "onEvent");
		final EventInfo mEventInfo = new EventInfo();
		mEventInfo.event_key = category.trim();
		if (isDebugMode(mContext)) {
			debugTrackingPost(mContext, mEventInfo);
		} else {
			checkLogs(mContext, mEventInfo);
		}

	}

	/**
	 * Holds pending starts by trimmed key; a second onEventStart with the same key replaces the
	 * earlier start time.
	 */
	private static HashMap<String, EventInfo> mEventMap = new HashMap<String, EventInfo>();

	public static void onEventStart(final Context mContext, final String event) {
		final EventInfo mEventInfo = new EventInfo();
		mEventInfo.event_key = event.trim();
		mEventInfo.started_at = System.currentTimeMillis();
		mEventMap.put(event.trim(), mEventInfo);
	}

	public static void onEventEnd(final Context mContext, final String event) {
		if (mEventMap.containsKey(event.trim())) {
			EventInfo mEventInfo = mEventMap.get(event.trim());
			// The elapsed milliseconds since onEventStart are formatted by Tracking.getTime.
			mEventInfo.duration = Tracking.getTime(System.currentTimeMillis()
					- mEventInfo.started_at);
			if (isDebugMode(mContext)) {
				debugTrackingPost(mContext, mEventInfo);
			} else {
				checkLogs(mContext, mEventInfo);
			}
			// Removed after reporting, so a repeated end without a new start takes the error
			// branch.
			mEventMap.remove(event.trim());
		} else {
			BLog.e(LogTag, String.format(
					"结束事件[%s]没对应的开始事件,请检查", event.trim()));
		}

	}

	public static void onPeriodEvent(final Context mContext, final String key,
			final String started_at, final String ended_at) {
		// Duration is derived from the two strings by Tracking.getDuration and stored as its
		// decimal string.
		final long duration = Tracking.getDuration(started_at, ended_at);
		final EventInfo mPeriodEvent = new EventInfo();
		mPeriodEvent.event_key = key.trim();
		mPeriodEvent.duration = String.valueOf(duration);
		if (isDebugMode(mContext)) {
			debugTrackingPost(mContext, mPeriodEvent);
		} else {
			checkLogs(mContext, mPeriodEvent);
		}

	}

	/**
	 * Package-private so the result listeners can reach it. Records are dropped while the switch
	 * is off, and otherwise saved on the handler thread.
	 */
	static void checkLogs(final Context mContext, final _Info info) {

		if (isActive(mContext)) {
			mHandler.post(new SaveInfoToFile(mContext, info));
		}

	}

	/**
	 * Needs the switch on, a network and an existing cache file. The upload is queued behind any
	 * saves already posted to the same thread.
	 */
	private static void checkLogsPost(final Context mContext) {
		if (isActive(mContext)) {
			if (Tracking.isNetworkAvailable(mContext)) {
				BLog.d(LogTag, "网络是在线状态.");
				final File mFile = FileUtility.build(mContext, Constants.CacheFileNamePrefix_String
						+ mContext.getPackageName());
				if (mFile.exists()) {
					mHandler.post(new PostInfoToServer(mContext, mFile,
							"http://stats.example/api/v2/"));
				}
			}
		}
	}

	private static ActivityInfo mActivityInfo = null;
	private static long start_time;
	private static long end_time;

	public static void onResume(final Context mContext) {
		BLog.d(LogTag, "onResume");

		// Order matters here. checkActivityDuration reads "__duration" before
		// resetActivityDuration zeroes it. The reset also stamps "__timestamp", which the next
		// "use" event carries.
		if (isOverCheckTime(mContext)) {
			BLog.d(LogTag, "超时");
			trackingInstallationInfo(mContext);
			checkActivityDuration(mContext);
			checkLogsPost(mContext);
			resetActivityDuration(mContext);
		}
		// onPause clears this, so each resume and pause pair gets a fresh record named after the
		// current activity.
		if (null == mActivityInfo) {
			mActivityInfo = new ActivityInfo();
			mActivityInfo.event_key = Tracking.getActivityName(mContext);
		}
		start_time = System.currentTimeMillis();

	}

	private static void checkActivityDuration(final Context mContext) {
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);
		final long curDuration = mPreferences.getLong("__duration", 0);
		final String curTimestamp = mPreferences.getString("__timestamp", "");

		// A zero total means no time was accumulated since the last reset, so no "use" event is
		// sent.
		if (curDuration > 0) {
			final EventInfo mCurUsageInfo = new EventInfo();
			mCurUsageInfo.event_key = "use";
			mCurUsageInfo.t = curTimestamp;
			mCurUsageInfo.duration = String.valueOf(curDuration);
			if (isDebugMode(mContext)) {
				debugTrackingPost(mContext, mCurUsageInfo);
			} else {
				checkLogs(mContext, mCurUsageInfo);
			}
		}
	}

	public static void onPause(final Context mContext) {
		BLog.d(LogTag, "onPause");
		end_time = System.currentTimeMillis();
		if (mActivityInfo != null) {
			mActivityInfo.duration = Tracking.getTime(end_time - start_time);
		}

		// Adds whole seconds to the stored total. For example, start 10000 and end 75500 add 65,
		// because the division truncates 65.5.
		updateActivityDuration(mContext);
		if (isDebugMode(mContext)) {
			debugTrackingPost(mContext, mActivityInfo);
		} else {
			checkLogs(mContext, mActivityInfo);
		}

		if (mActivityInfo != null) {
			mActivityInfo = null;
		}
		// Stamped on each pause, so isOverCheckTime measures the time since the last pause.
		updateCheckTime(mContext);
	}

	private static boolean isOverCheckTime(final Context mContext) {
		final long preTime = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE).getLong(Constants.PreferenceKeyCheckTime, 0);
		// With no stored time, preTime is 0, so the first check is always over. The offset is
		// compared in milliseconds.
		final long timeOffset = System.currentTimeMillis() - preTime;
		BLog.d(LogTag, String.format("时间检查: %s 分钟", timeOffset / 1000 / 60));
		return timeOffset > Constants.CheckTimeDuration;
	}

	private static void updateActivityDuration(final Context mContext) {
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);
		final long curActivityDuration = (end_time - start_time) / 1000;

		final long curAppDuration = mPreferences.getLong("__duration", 0);
		mContext.getSharedPreferences(Constants.PreferencePrefs, Context.MODE_PRIVATE)
				.edit()
				.putLong("__duration", curActivityDuration + curAppDuration)
				.commit();

	}

	private static void resetActivityDuration(final Context mContext) {
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);
		mPreferences.edit().putLong("__duration", 0)
				.putString("__timestamp", Tracking.getTimeNow()).commit();
	}

	private static void updateCheckTime(final Context mContext) {
		BLog.d(LogTag, "updateCheckTime");
		mPreferences = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE);
		mPreferences.edit()
				.putLong(Constants.PreferenceKeyCheckTime, System.currentTimeMillis())
				.commit();
	}

	/**
	 * Frames are joined with no separator. Unlike the event methods, this always goes through
	 * checkLogs, even in debug mode.
	 */
	public static void onError(final Context mContext,
			final String errorDescription, final Exception exception) {
		BLog.d(LogTag, "onError");
		final ErrorInfo mErrorInfo = new ErrorInfo();
		final StringBuilder sb = new StringBuilder();
		for (final StackTraceElement element : exception.getStackTrace()) {
			sb.append(element.toString());
		}
		mErrorInfo.callstack = sb.toString();
		mErrorInfo.title = errorDescription;
		mErrorInfo.exception = exception.toString();
		checkLogs(mContext, mErrorInfo);
	}

	public static void setReportUncaughtExceptions(final Context mContext) {
		// The previous handler is kept so the crash is still passed on after the record is saved.
		final Thread.UncaughtExceptionHandler defaultHandler = Thread
				.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(final Thread thread,
					final Throwable ex) {

				// Marks the crash time as the last check, as a pause would.
				updateCheckTime(mContext);

				final ErrorInfo mErrorInfo = new ErrorInfo();
				final StringWriter writer = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(writer);
				ex.printStackTrace(printWriter);
				mErrorInfo.callstack = writer.toString();
				mErrorInfo.title = ex.getMessage();
				mErrorInfo.exception = ex.toString();
				// Saved on this thread, not queued, as the handler below may end the process.
				if (isActive(mContext)) {
					new SaveInfoToFile(mContext, mErrorInfo).run();
				}
				defaultHandler.uncaughtException(thread, ex);
			}
		});
	}

	private static void debugTrackingPost(final Context mContext,
			final _Info mInfo) {
		// If any of the four values is missing, all are reloaded from Tracking, which replaces a
		// Channel given to setChannel.
		if (Constants.Application_Id == null
				|| Constants.Client_Key == null
				|| Constants.Channel == null || Constants.UDID == null) {
			Constants.Application_Id = Tracking.getApplicationId(mContext);
			Constants.Client_Key = Tracking.getClientKey(mContext);
			Constants.Channel = Tracking.getChannel(mContext);
			Constants.UDID = Tracking.getUDID(mContext);
		}
		mHandler.post(new DebugTracking(mInfo));
	}

	private static void trackingInstallationInfo(final Context mContext) {
		// CheckActive runs on the handler thread and hands its boolean to ActiveResultListener.
		mHandler.post(new CheckActive(mContext,
				new ActiveResultListener(mContext)));
	}

	public static String getDeviceToken(final Context mContext) {
		return Tracking.getDeviceToken(mContext);
	}

	public static void setChannel(final String channel) {
		BLog.d(LogTag, "渠道:" + channel);
		Constants.Channel = channel;
	}

	/**
	 * Defaults to true, so tracking stays on until the preference is stored as false.
	 */
	private static boolean isActive(final Context mContext) {
		final boolean usage = mContext.getSharedPreferences(Constants.PreferencePrefs,
				Context.MODE_PRIVATE).getBoolean(Constants.PreferenceKeyCheckActive, true);
		BLog.d(LogTag, "统计开关" + usage);
		return usage;
	}

}
