/*
 * Checks the device clock against a time server, trying the configured URLs in turn and reporting
 * through a callback. checkTime() builds the URL list and starts at index 0. A failed request
 * sleeps, then recurses with the next index, and reaching the list size ends in onFail. A
 * successful reply is parsed as seconds and stored as the server offset, and the answering domain
 * is saved. The size of the skew then chooses onWrongTime or onCorrectTime.
 */
package com.velmevik.main.managers;

import android.util.Log;

import com.velmevik.IPTVApplication;
import com.velmevik.R;
import com.velmevik.main.L;
import com.velmevik.main.Project;
import com.velmevik.main.Utils;
import com.velmevik.main.time.AnyPlayer2Time;

import java.util.Date;
import java.util.List;

public class TimeManager {
	private static final String LOG_TAG = "TimeManager";

    public interface ITimeManagerCallback {
		void onCorrectTime();
		void onWrongTime(String xMsg);
	    void onFail(String xMsg);						// при возникновении ошибок в работе
	}
	/**
	 * Told the outcome through onCorrectTime, onWrongTime or onFail.
	 */
	ITimeManagerCallback callback;

    public TimeManager(ITimeManagerCallback callback) {
    	this.callback = callback;
    }

	/**
	 * Entry point: the setting key, a default address and a tag go to the config manager to build
	 * the candidate list, and an empty or null list fails at once.
	 */
	public void checkTime() {
		final List<String> urls = Project.getProject().getConfigManager().getUrls("time_domain_current", "http://time-server.example/api/android/time", "Time");
		if(urls == null || urls.isEmpty()) {
			L.log(LOG_TAG, "checkTime(): Error! : urls size = 0 : -> return", "Time", Log.INFO);
			callback.onFail("urls = null");
			return;
		}
		
		checkTime(urls, 0);
	}

	/**
	 * Tries urls[index]. With three URLs that all fail, indexes 0, 1 and 2 are tried and index 3
	 * ends in onFail.
	 */
	public void checkTime(final List<String> urls, final int index) {
		if(urls == null || urls.isEmpty() || index == urls.size()) {
			L.log(LOG_TAG, "checkTime(): Error! : index = list size = " + index, "Time", Log.INFO);
			callback.onFail("index = list size");
			return;
		}
		
		try {
			final String url = urls.get(index);
		
			L.log(LOG_TAG, "checkTime(): Start : index = " + index + " : TIME : url = " + url, "Time");
			
	        Project.getProject().getServerManager().runRequestTime(url, (xSender, xTimeString, xEx) -> {
				if(xEx != null) {
	            	L.log(LOG_TAG, "checkTime(): Error! : ex = " + xEx.getMessage() + " : " + index + " -> " + (index + 1) + " : -> checkTime()", "Time", Log.INFO);
					Utils.sleepForAPI("checkTime()");
					checkTime(urls, index + 1);
					return;
				}
				
				// A null reply fails outright and does not move on to the next URL.
				if(xTimeString == null) {
	            	L.log(LOG_TAG, "checkTime(): Error! : timeStr = null", "Time", Log.INFO);
				    callback.onFail("timeStr = null");
				    return;
				}

				// The reply is seconds since the epoch, e.g. 1000 becomes 1,000,000 ms; a
				// non-numeric string makes parseLong throw NumberFormatException.
				final long utcServerDtMs = Long.parseLong(xTimeString) * 1000;
				AnyPlayer2Time.saveServerOffset(utcServerDtMs);
				final String serverDtStr = Utils.getStringFromDateTime(new Date(utcServerDtMs), "dd.MM.yyyy HH:mm:ss");
				L.log(LOG_TAG, "checkTime(): End : server dt = " + xTimeString + " = " + serverDtStr, "Time", Log.VERBOSE);
				final Date dt = new Date();
				final long utcUserDtMs = dt.getTime();
				// Skew in either direction, e.g. device 10:00 against server 11:30 gives 5,400,000
				// ms, above the one-hour threshold.
				final long deltaDt = TimeSkewPolicy.absoluteDifferenceMs(utcUserDtMs, utcServerDtMs);
				// Saved before the skew decision, so the domain is kept whether or not the clock
				// is off; the next checkTime() reads this same key.
				Project.getProject().getDBManager().setSettingsValue("time_domain_current", Utils.getDomainFromUrl(url)); // сохранить тот домен, с которого нам удалось получить время
				
				if(TimeSkewPolicy.needsCorrectionPrompt(deltaDt)) {
					// Drops the last three characters so the message shows dd.MM.yyyy HH:mm
					// instead of dd.MM.yyyy HH:mm:ss; strings shorter than 10 become a single
					// space.
					String serverDtStrMini = (Utils.isEmpty(serverDtStr) == false) && (serverDtStr.length() >= 10) ? serverDtStr.substring(0, serverDtStr.length() - 3) : " ";
					String userDtStr = Utils.getStringFromDateTime(dt, "dd.MM.yyyy HH:mm:ss");
					String userDtStrMini = (Utils.isEmpty(userDtStr) == false) && (userDtStr.length() >= 10) ? userDtStr.substring(0, userDtStr.length() - 3) : " ";

					String msg = Utils.getString("%s: %s   |   %s: %s", IPTVApplication.getStringUI(R.string.anyplayer2_wrong_time_device), userDtStrMini, IPTVApplication.getStringUI(R.string.anyplayer2_wrong_time_correct), serverDtStrMini);
					callback.onWrongTime(msg);
				} else callback.onCorrectTime();
	        });
		} catch(Exception ex) {
			L.log(LOG_TAG, "checkTime(): Error! : Exception : ex = " + ex.getMessage(), "Time", Log.INFO);
			callback.onFail("ex = " + ex.getMessage());
		}
	}  //end checkTime

}
