/*
 * Receives the result of the active check queued by BearingAgent.onResume and reports installation
 * info only when active. With a usable Baidu key, it first resolves the city on the agent's
 * handler thread; otherwise it queues the info for saving at once.
 */
package us.melretix.bearing;

import android.content.Context;

import us.melretix.bearing.analytics.InstallationInfo;
import us.melretix.bearing.common.CheckActive;
import us.melretix.bearing.common.Constants;
import us.melretix.bearing.common.IP2City;
import us.melretix.bearing.common.Tracking;

class ActiveResultListener implements CheckActive.OnResult{
	private final Context mContext;

	ActiveResultListener(Context context) {
		mContext = context;
	}

	@Override
	public void result(boolean isActive) {
		// An inactive result reports nothing.
		if (isActive) {
			final InstallationInfo info = Tracking.getInstallation(mContext);
			if (IP2City.checkBaiduKey(mContext)) {
				Constants.Baidu_AK = IP2City.getBaiduKey(mContext);
				BearingAgent.mHandler.post(new IP2City(
						new CityResultListener(mContext, info)));
			} else {
				BearingAgent.checkLogs(mContext, info);
			}
		}
	}

}
