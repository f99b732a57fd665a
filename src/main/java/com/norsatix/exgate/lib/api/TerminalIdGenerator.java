/*
 * Derives a device terminal ID from the platform's ANDROID_ID, read through the context's content
 * resolver. It prefixes a library constant and hashes the result with Hash.SHA1 into 40 lowercase
 * hex characters.
 */
package com.norsatix.exgate.lib.api;

import android.content.Context;
import android.provider.Settings;

import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.keys.OGConst;

/**
 * この端末のターミナル ID を生成する。
 */
public class TerminalIdGenerator {

    private Context context;

    private TerminalIdGenerator(Context context) {
        this.context = context;
    }

    public static TerminalIdGenerator createInstance(Context context) {
        return new TerminalIdGenerator(context);
    }

    /**
     * @return 端末固有のターミナル ID。端末が ID を返さない場合は null
     */
    public String generate() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return null;
        }
        // The null check above matters because string concatenation would otherwise turn a missing
        // ID into the text "null" and hash that.
        return Hash.SHA1(OGConst.TERMINAL_ID_CRYPT_PREFIX + androidId);
    }
}
