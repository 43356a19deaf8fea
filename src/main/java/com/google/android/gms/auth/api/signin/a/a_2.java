package com.google.android.gms.auth.api.signin.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

public final class a_2 {
    private static a_2 d;
    private static final Lock c = new ReentrantLock();
    private final Lock a = new ReentrantLock();
    private final SharedPreferences b;

    private a_2(Context context) {
        b = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    /**
     * Creates one process-wide instance under the static lock and keeps the application context.
     * Later calls return that instance and ignore their own context.
     */
    public static a_2 b(Context context) {
        Preconditions.checkNotNull(context);
        c.lock();
        try {
            if (d == null) {
                d = new a_2(context.getApplicationContext());
            }
            return d;
        } finally {
            c.unlock();
        }
    }

    private final GoogleSignInAccount c(String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        // Account JSON is stored under "googleSignInAccount:" plus the id. A missing or
        // unparseable entry gives null.
        String saved = d(e("googleSignInAccount", guid));
        if (saved != null) {
            try {
                return GoogleSignInAccount.zaa(saved);
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    private final String d(String key) {
        this.a.lock();
        try {
            String valueOf = this.b.getString(key, null);
            return valueOf;
        } finally {
            this.a.unlock();
        }
    }

    /**
     * Joins two parts with a colon: ("a", "b") gives "a:b".
     */
    private static String e(String str, String str2) {
        return new StringBuilder((String.valueOf(str).length() + ":".length()) + String.valueOf(str2).length()).append(str).append(":").append(str2).toString();
    }

    /**
     * The default key holds only an id. The account itself is read from the composed key.
     */
    public final GoogleSignInAccount a() {
        return c(d("defaultGoogleSignInAccount"));
    }
}
