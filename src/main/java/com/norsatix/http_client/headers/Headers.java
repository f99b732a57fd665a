/*
 * Keeps an ordered list of HTTP header name/value pairs, allowing repeated names, and converts it
 * to and from OkHttp header objects and string maps. Lookups by name ignore case and scan the list
 * in insertion order, so the earliest added match wins in getFirstHeaderValue. replaceAll,
 * removeByName and getByName all build on the same case-insensitive scan, while asMap compares
 * names exactly. Instances are mutable; shallowCopy gives a new list that shares the same Header
 * objects.
 */
package com.norsatix.http_client.headers;

import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * HTTPヘッダー群
 */
public class Headers implements Iterable<Header> {

    /**
     * ヘッダーリスト
     */
    private List<Header> headers;

    public Headers() {
        this(new ArrayList<Header>());
    }

    /**
     * Wraps the given list as it is; getByName uses this to return its matches as a Headers.
     */
    private Headers(final List<Header> headers) {
        this.headers = headers;
    }

    public static Headers from(final com.squareup.okhttp.Headers okHttpHeaders) {
        final Headers result = new Headers();

        // The index loop keeps OkHttp's order, including repeated names.
        for (int i = 0; i < okHttpHeaders.size(); i++) {
            result.addHeader(okHttpHeaders.name(i), okHttpHeaders.value(i));
        }

        return result;
    }

    public static Headers fromMap(final Map<String, String> map) {
        final Headers headers = new Headers();

        if (map == null) {
            return headers; //空Headersを返す
        }

        //マップ内部のキーを列挙
        for (final String key : map.keySet()) {
            // Order follows the map's key iteration, so for a HashMap it is not defined.
            headers.addHeader(key, map.get(key));
        }

        return headers;
    }


    public void addHeader(String name, String value) {
        addHeader(new Header(name, value));
    }

    public void addHeader(Header header) {
        headers.add(header);
    }

    /**
     * For each incoming header, every existing header with that name in any case is dropped before
     * the new one is appended. If the argument holds two headers with one name, the second pass
     * removes the first: incoming [A:1, a:2] leaves just a:2. Returns this for chaining.
     */
    public Headers replaceAll(final Headers headers) {

        //同じ名前のヘッダーを全て削除した後、追加する
        for (Header itemHeader : headers) {
            removeByName(itemHeader.getName());
            addHeader(itemHeader.getName(), itemHeader.getValue());
        }

        return this;
    }


    /**
     * ヘッダーを名前で検索して全て削除
     * @param name
     */
    public void removeByName(String name) {
        // getByName builds a separate list, so removing from headers here does not disturb the
        // loop.
        for (Header itemHeader : getByName(name)) {
            headers.remove(itemHeader);
        }
    }

    /**
     *  ヘッダーを名前で検索
     * @param name
     * @return name と合致したHeaderをHeadersで返す
     */
    public Headers getByName(String name) {
        final List<Header> result = new ArrayList<Header>();

        for (Header itemHeader : this) {
            // name must not be null, since equalsIgnoreCase is called on it.
            if (name.equalsIgnoreCase(itemHeader.getName())) {
                result.add(itemHeader);
            }
        }

        return new Headers(result);
    }

    /**
     * @param name
     * @return nameと合致するヘッダー値を返す. ない場合はnull
     */

    public String getFirstHeaderValue(String name) {

        for (Header header : this) {
            if (name.equalsIgnoreCase(header.getName())) {
                //値を返す
                return header.getValue();
            }
        }

        //一致するものがなければnull
        return null;
    }

    /**
     * @param name
     * @return nameと合致するヘッダー値をLongで返す. ない場合や数値でない場合はnull
     */

    public Long getFirstHeaderValueAsLong(String name) {

        String value = getFirstHeaderValue(name);
        // A missing header and an unparseable value both give null: "42" gives 42L, while "abc" is
        // logged as a warning and gives null.
        if (value == null) return null;

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Log.w("EXGATE_LIB_HTTP_CLIENT", e);
        }

        return null;
    }

    /**
     * @return Map型に変換
     */
    public Map<String, String> asMap() {
        Map<String, String> result = new HashMap<String, String>();
        for (Header header : headers) {
            // Names are compared case-sensitively here, unlike the lookups: "Content-Type" and
            // "content-type" both become keys, while an exact repeat keeps its first value.
            if (result.containsKey(header.getName())) {
                //キーが重複したら無視
                continue;
            }
            result.put(header.getName(), header.getValue());
        }
        return result;
    }


    public com.squareup.okhttp.Headers createOkHttpHeaders() {
        com.squareup.okhttp.Headers.Builder builder = new com.squareup.okhttp.Headers.Builder();
        for (Header header : this) {
            builder.add(header.getName(), header.getValue());
        }
        return builder.build();
    }


    /**
     * @return ヘッダーにより求められたコンテントタイプ
     */
    public ContentType getContentType() {
        // The lookup ignores case, so any capitalization matches; when the header is absent, null
        // is passed to ContentType.
        String contentTypeString = getFirstHeaderValue("content-type");
        return new ContentType(contentTypeString);
    }


    /**
     * 自体のコピー
     * @return コピーしたヘッダー
     */
    public Headers shallowCopy() {
        // A new list holding the same Header objects, so later adds or removes on either instance
        // do not affect the other.
        Headers result = new Headers();

        for (Header header : this) {
            result.addHeader(header);
        }

        return result;
    }


    @Override
    public Iterator<Header> iterator() {
        return headers.iterator();
    }
}
