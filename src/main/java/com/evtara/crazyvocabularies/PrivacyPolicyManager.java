/*
 * Decides whether the privacy policy must be shown by comparing the version date in the bundled
 * policy page's meta tag with the date last saved as agreed. getCurrentVersion parses the asset
 * with jsoup on every call, and both needsToShowPrivacyPolicy and saveAgreedVersion rely on it.
 * The agreed date is kept in its own preferences file, apart from the activity's app_settings.
 */
package com.evtara.crazyvocabularies;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class PrivacyPolicyManager {
    private static final String TAG = "PrivacyPolicyManager";
    private static final String PREF_NAME = "privacy_policy_pref";
    private static final String KEY_AGREED_VERSION = "agreed_version";
    private static final String PRIVACY_POLICY_FILE = "privacy_crazyvocabularies.html";
    private static final String META_VERSION = "privacy-policy-version";
    /**
     * Versions are compared as dates, not strings; both must parse as year-month-day, and a parse
     * failure forces the dialog.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private final Context context;
    private final SharedPreferences preferences;

    public PrivacyPolicyManager(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 检查是否需要显示隐私政策
     */
    public boolean needsToShowPrivacyPolicy() {
        String currentVersion = getCurrentVersion();
        String agreedVersion = getAgreedVersion();

        // A missing meta tag or no stored agreement forces the dialog, so an unreadable asset
        // shows it on every launch.
        if (TextUtils.isEmpty(currentVersion) || TextUtils.isEmpty(agreedVersion)) {
            return true;
        }

        try {
            Date currentDate = DATE_FORMAT.parse(currentVersion);
            // Equal dates return false, while a policy dated one day later than the stored
            // agreement returns true.
            Date agreedDate = DATE_FORMAT.parse(agreedVersion);
            // 如果当前版本比同意版本更新，则需要重新显示隐私政策
            return currentDate != null && agreedDate != null && currentDate.after(agreedDate);
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing dates", e);
            return true;
        }
    }

    /**
     * 从assets中读取当前版本日期
     */
    private String getCurrentVersion() {
        try {
            InputStream is = context.getAssets().open(PRIVACY_POLICY_FILE);
            Document doc = Jsoup.parse(is, "UTF-8", "");
            // A missing tag yields an empty string from jsoup's attr, which callers treat as no
            // version.
            return doc.select("meta[name=" + META_VERSION + "]").attr("content");
        } catch (IOException e) {
            Log.e(TAG, "Error reading privacy policy file", e);
            return "";
        }
    }

    /**
     * 获取用户已同意的版本日期
     */
    private String getAgreedVersion() {
        return preferences.getString(KEY_AGREED_VERSION, "");
    }

    /**
     * 保存用户同意的版本
     */
    public void saveAgreedVersion() {
        String currentVersion = getCurrentVersion();
        // When no version can be read nothing is stored, so the dialog comes back on the next
        // launch.
        if (!TextUtils.isEmpty(currentVersion)) {
            preferences.edit().putString(KEY_AGREED_VERSION, currentVersion).apply();
        }
    }
}
