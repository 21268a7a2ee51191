package jp.co.obrifen.bocar.ray.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class BOCUtils {
	
	/**
	 * Weather codes of the feed that carry no precipitation: clear, partly cloudy, cloudy,
	 * overcast, mist, fog and freezing fog.
	 */
	private static final int[] DRY_WEATHER_CODES = { 113, 116, 119, 122, 143, 248, 260 };
	
	private BOCUtils() {
	}
	
	public static boolean isNetworkActive(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	/**
	 * 0 (clear) or 1 (rain) from data.current_condition[0].weatherCode of the feed's reply. An error
	 * reply lacks it and throws JSONException.
	 */
	public static int getWeatherState(JSONObject response) throws JSONException {
		int code = response.getJSONObject("data").getJSONArray("current_condition").getJSONObject(0).getInt("weatherCode");
		for (int dry : DRY_WEATHER_CODES) {
			if (code == dry)
				return 0;
		}
		return 1;
	}
}
