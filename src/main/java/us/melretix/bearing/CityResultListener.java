/*
 * Final step of the city lookup: it stores the city in Constants.Location, then queues the
 * installation info for saving, so the location is set before that record is saved.
 */
package us.melretix.bearing;

import android.content.Context;

import us.melretix.bearing.analytics.InstallationInfo;
import us.melretix.bearing.common.Constants;
import us.melretix.bearing.common.IP2City;

class CityResultListener implements IP2City.CityListener {
	private final Context mContext;
	private final InstallationInfo info;

	CityResultListener(Context context, InstallationInfo info) {
		mContext = context;
		this.info = info;
	}

	@Override
	public void onCityResult(final String city) {
		Constants.Location = city;
		BearingAgent.checkLogs(mContext, info);
	}

}
