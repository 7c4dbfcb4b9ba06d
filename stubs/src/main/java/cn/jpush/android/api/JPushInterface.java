// Stand-in for the JPush SDK: no push service is reached. It keeps the alias and whether push is
// stopped in the app's SharedPreferences, so both can be read back. It names the broadcast actions and
// the extra that the app's receiver reads, with the SDK's values.
package cn.jpush.android.api;

import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;

public class JPushInterface {
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	private static final String PREFS = "jpush_stand_in";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * Empty body, unlike the real JPush init, which starts the SDK's push service; here nothing is
	 * started, and the other methods work without this call.
	 */
	public static void init(Context context) {
	}

	// Tags are not kept; a null alias leaves the stored one as it was.
	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		if (alias != null) {
			prefs(context).edit().putString("alias", alias).commit();
		}
	}

	public static String getAlias(Context context) {
		return prefs(context).getString("alias", "");
	}

	public static void stopPush(Context context) {
		prefs(context).edit().putBoolean("stopped", true).commit();
	}

	public static void resumePush(Context context) {
		prefs(context).edit().putBoolean("stopped", false).commit();
	}

	public static boolean isPushStopped(Context context) {
		return prefs(context).getBoolean("stopped", false);
	}
}
