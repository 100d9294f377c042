/*
 * Opens the app's private SharedPreferences file named LizardsInPhone on each construction; a
 * public static field can hold one shared instance for other code to use.
 */
package app.common.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * アプリの設定.
 */
public class AppPreferences {
    /** 共有インスタンス. */
    public static AppPreferences instance;

    /** 設定の保存先. */
    public SharedPreferences sharedPrefs;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public AppPreferences(Context context) {
        sharedPrefs = context.getSharedPreferences("LizardsInPhone", Context.MODE_PRIVATE);
    }
}
