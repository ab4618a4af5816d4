// Stand-in for the shrunk preference library code: the default SharedPreferences and their file
// name, handed on to the platform's PreferenceManager.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

@SuppressWarnings("deprecation")
public class E_2 {
  public static SharedPreferences a(Context context) {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  public static String b(Context context) {
    return PreferenceManager.getDefaultSharedPreferencesName(context);
  }
}
