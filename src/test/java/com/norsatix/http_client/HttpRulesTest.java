/*
 * Tests the HTTP client's rules for headers, content types and redirects under Robolectric.
 * Responses are built from OkHttp objects with a chosen status and an optional Location. Requests
 * are checked through the OkHttp request they produce, so each assertion tests what would actually
 * be sent.
 */
package com.norsatix.http_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norsatix.http_client.headers.ContentType;
import com.norsatix.http_client.headers.Headers;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import okio.Buffer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Headers, ContentType and redirects, which the app's HTTP calls and the local proxy rest on. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

  @Test
  public void headersLookUpIgnoringCaseAndReplaceByName() {
    Headers headers = Headers.fromMap(Map.of("Content-Length", "12"));
    headers.addHeader("X-A", "1");
    // A second value under the same name in other case is added alongside, yet lookup still
    // returns the first value, "1".
    headers.addHeader("x-a", "2");
    assertEquals("1", headers.getFirstHeaderValue("X-A"));
    assertEquals(Long.valueOf(12), headers.getFirstHeaderValueAsLong("content-length"));
    headers.addHeader("X-N", "1.5");
    // A value that is not a whole number, such as 1.5, gives null rather than a number.
    assertNull(headers.getFirstHeaderValueAsLong("x-n"));

    Headers custom = new Headers();
    custom.addHeader("X-A", "3");
    // replaceAll drops every existing header, in any case, whose name the custom set has, so both
    // X-A values give way to the single "3".
    headers.replaceAll(custom);
    assertEquals(1, headers.getByName("x-a").asMap().size());
    assertEquals("3", headers.getFirstHeaderValue("x-a"));
  }

  @Test
  public void contentTypeGivesTypeAndCharsetWithUtf8Fallback() {
    ContentType type = new ContentType("text/html; charset=Shift_JIS");
    assertEquals("text/html", type.getMimeType());
    assertEquals("Shift_JIS", type.getCharset().name());
    assertEquals(StandardCharsets.UTF_8, new ContentType("text/plain").getCharset());
    // An unknown charset name falls back to UTF-8 rather than failing.
    assertEquals(StandardCharsets.UTF_8, new ContentType("text/plain; charset=no-such").getCharset());
    assertNull(new ContentType(null).getMimeType());
  }

  private Response response(int code, String location) throws Exception {
    com.squareup.okhttp.Response.Builder builder = new com.squareup.okhttp.Response.Builder()
        .request(new com.squareup.okhttp.Request.Builder().url("http://h/").build())
        .protocol(com.squareup.okhttp.Protocol.HTTP_1_1).code(code);
    if (location != null) {
      builder.header("Location", location);
    }
    return Response.from(builder.build());
  }

  private String method(Request request) throws Exception {
    return request.createOkHttpRequest(new Headers()).method();
  }

  @Test
  public void redirectsResolveTheLocationAndKeepTheMethodOnlyFor307And308() throws Exception {
    Request post = new Request("http://h:8080/a/b/c?q=1", "POST", new Body("x=1", StandardCharsets.UTF_8));
    post.addHeader("Content-Type", "application/x-www-form-urlencoded");
    post.addHeader("Content-Length", "3");
    post.addHeader("X-Keep", "k");

    Request absolute = Request.createRedirectRequest(post, response(302, "https://other/x"), 302);
    assertEquals("https://other/x", absolute.getUrl());
    com.squareup.okhttp.Request get = absolute.createOkHttpRequest(new Headers());
    assertEquals("GET", get.method());
    // Turning the POST into a GET drops the body's Content-Type, while an unrelated header is
    // carried over.
    assertNull(get.header("content-type"));
    assertEquals("k", get.header("x-keep"));

    // A Location starting with / replaces the whole path but keeps scheme, host and port. A
    // relative "d" replaces only the last segment, "c".
    assertEquals("http://h:8080/root", Request.createRedirectRequest(post, response(301, "/root"), 301).getUrl());
    assertEquals("http://h:8080/a/b/d", Request.createRedirectRequest(post, response(303, "d"), 303).getUrl());

    // Reading the body once here shows that the 307 redirect still carries the full body "x=1"
    // afterwards.
    post.createOkHttpRequest(new Headers()).body().writeTo(new Buffer()); // the first send reads the body
    Request kept = Request.createRedirectRequest(post, response(307, "d"), 307);
    com.squareup.okhttp.Request repost = kept.createOkHttpRequest(new Headers());
    assertEquals("POST", repost.method());
    Buffer body = new Buffer();
    repost.body().writeTo(body);
    assertEquals("x=1", body.readUtf8());

    // A redirect with no Location header yields null.
    assertNull(Request.createRedirectRequest(post, response(302, null), 302));
  }
}
