/*
 * Reads a whole asset file into a UTF-8 string, copying it through a 1 KB buffer. Any IOException,
 * including a missing asset, is rethrown unchecked.
 */
package com.norsatix.exgate.lib.api.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceUtils {

    /**
     * assets のファイルを UTF-8 の文字列として返す。
     */
    public static String getAssetAsString(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // The loop runs until read reports end of stream with -1, and try-with-resources
            // closes the stream afterwards.
            while ((len = in.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
