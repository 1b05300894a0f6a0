/*
 * Drives the host calls of a HostPage activity against a MockWebServer that speaks HTTPS, since
 * configure refuses an http origin. The calls covered are configure, connection, forget, request
 * and cancel. A Set-Cookie on pairing must come back on later requests and be gone after revoke or
 * a change of origin. Requests the rules forbid must fail before they reach the server. Each test
 * configures the origin before its first request, and taken() reads what the server actually
 * received.
 */
package com.melvirio.os.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivateHostTest {
  private final MockWebServer host = new MockWebServer();
  private HostPage page;
  private String origin;

  @Before public void start() throws Exception {
    host.useHttps(HostPage.serverCertificates().sslSocketFactory(), false);
    host.start();
    // The normalised form that configure is expected to report back, with a lowercase scheme and
    // host and no trailing slash.
    origin = "https://localhost:" + host.getPort();
    page = HostPage.start();
  }

  @After public void stop() throws Exception {
    page.controller.pause().stop().destroy();
    host.shutdown();
  }

  @Test public void configuresRemembersAndForgetsTheHost() throws Exception {
    var configured = page.call("configure", "origin", "HTTPS://LocalHost:" + host.getPort() + "/");
    assertEquals(origin, configured.getJSONObject("data").getString("origin"));
    assertEquals(origin, page.call("connection").getJSONObject("data").getString("origin"));
    assertEquals("INVALID_INPUT", HostPage.code(page.call("configure", "origin", "http://localhost")));
    assertTrue(page.call("forget").getBoolean("ok"));
    // Once the host is forgotten, connection still succeeds but reports an empty origin.
    assertEquals("", page.call("connection").getJSONObject("data").getString("origin"));
  }

  @Test public void pairingSavesTheSessionAndRevokeWipesIt() throws Exception {
    page.call("configure", "origin", origin);
    host.enqueue(json("{\"paired\":true}").addHeader("Set-Cookie", "sid=abc123; Max-Age=3600; Secure; HttpOnly"));
    var paired = page.call("request", "id", "pair", "method", "POST", "path", "/v1/pair/exchange", "body", "{\"code\":\"ABCD\"}");
    assertEquals(200, paired.getJSONObject("data").getInt("status"));
    assertTrue(paired.getJSONObject("data").getJSONObject("data").getBoolean("paired"));
    var exchange = taken();
    assertEquals("{\"code\":\"ABCD\"}", exchange.getBody().readUtf8());
    assertEquals(origin, exchange.getHeader("Origin"));
    // The pairing exchange goes out before any session exists, so it carries no Cookie.
    assertNull(exchange.getHeader("Cookie"));

    // Only the name=value pair returns; Max-Age, Secure and HttpOnly are attributes, not part of
    // the Cookie header.
    assertEquals("sid=abc123", cookieOfNextRequest());

    host.enqueue(new MockResponse().setResponseCode(204));
    page.call("request", "id", "revoke", "method", "POST", "path", "/v1/session/revoke");
    // Revoke itself still sends the session cookie, and the empty origin on the next line shows
    // that revoke also forgets the host.
    assertEquals("sid=abc123", taken().getHeader("Cookie"));
    assertEquals("", page.call("connection").getJSONObject("data").getString("origin"));
    page.call("configure", "origin", origin);
    // Configuring the same origin again after revoke does not bring the old cookie back.
    assertNull(cookieOfNextRequest());
  }

  @Test public void aChangedOriginDropsTheSession() throws Exception {
    page.call("configure", "origin", origin);
    host.enqueue(json("{}").addHeader("Set-Cookie", "sid=abc123; Max-Age=3600"));
    page.call("request", "id", "pair", "method", "POST", "path", "/v1/pair/exchange");
    taken();
    page.call("configure", "origin", "https://127.0.0.1:" + host.getPort());
    page.call("configure", "origin", origin);
    assertNull(cookieOfNextRequest());
  }

  @Test public void cancelsARunningRequestAndRefusesItsDuplicate() throws Exception {
    page.call("configure", "origin", origin);
    // NO_RESPONSE holds the request open, so it is still running when the duplicate and the cancel
    // arrive.
    host.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    // send does not wait; its handle is given to page.reply once the cancel has run.
    var running = page.send("request", "id", "slow", "path", "/v1/slow");
    // Waiting until the server sees the request makes sure it is in flight before the duplicate is
    // sent.
    assertEquals("/v1/slow", host.takeRequest(10, TimeUnit.SECONDS).getPath());
    assertEquals("DUPLICATE_REQUEST", HostPage.code(page.call("request", "id", "slow", "path", "/v1/slow")));
    assertTrue(page.call("cancel", "id", "slow").getBoolean("ok"));
    assertEquals("CANCELLED", HostPage.code(page.reply(running)));
  }

  @Test public void refusesRequestsTheHostRulesForbid() throws Exception {
    // Without a configured origin, a request fails with NO_HOST.
    assertEquals("NO_HOST", HostPage.code(page.call("request", "id", "a", "path", "/v1/me")));
    page.call("configure", "origin", origin);
    // The path starts with /v1/ but climbs out through a dot segment, and it is refused all the
    // same.
    assertEquals("UNSUPPORTED_REQUEST", HostPage.code(page.call("request", "id", "a", "path", "/v1/../admin")));
    assertEquals("UNSUPPORTED_REQUEST", HostPage.code(page.call("request", "id", "a", "method", "TRACE", "path", "/v1/me")));
    // A body must be a string holding exactly one JSON value, on a request that names a method.
    // The number 5, a body with no method, and "{} x" with trailing text all fail.
    assertEquals("INVALID_BODY", HostPage.code(page.call("request", "id", "a", "method", "POST", "path", "/v1/me", "body", 5)));
    assertEquals("INVALID_BODY", HostPage.code(page.call("request", "id", "a", "path", "/v1/me", "body", "{}")));
    assertEquals("INVALID_BODY", HostPage.code(page.call("request", "id", "a", "method", "POST", "path", "/v1/me", "body", "{} x")));
  }

  @Test public void refusesRedirectsAndInvalidResponses() throws Exception {
    page.call("configure", "origin", origin);
    // The redirect is reported as HOST_REDIRECT rather than followed to another host.
    host.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", "https://elsewhere.example/"));
    assertEquals("HOST_REDIRECT", HostPage.code(page.call("request", "id", "r", "path", "/v1/me")));
    // Only a JSON object is accepted: an HTML body and the JSON array [1] both give
    // INVALID_RESPONSE.
    host.enqueue(new MockResponse().setBody("<html>").addHeader("Content-Type", "text/html"));
    assertEquals("INVALID_RESPONSE", HostPage.code(page.call("request", "id", "h", "path", "/v1/me")));
    host.enqueue(json("[1]"));
    assertEquals("INVALID_RESPONSE", HostPage.code(page.call("request", "id", "j", "path", "/v1/me")));
    // A pairing reply with a token field is refused, and the null cookie below shows that its
    // Set-Cookie is not kept either.
    host.enqueue(json("{\"token\":\"t\"}").addHeader("Set-Cookie", "sid=abc; Max-Age=60"));
    assertEquals("INVALID_RESPONSE", HostPage.code(page.call("request", "id", "t", "method", "POST", "path", "/v1/pair/exchange")));
    // Drains the four requests that reached the server, so the probe's taken() reads the probe and
    // not an old request.
    for (int i = 0; i < 4; i++) taken();
    assertNull(cookieOfNextRequest());
  }

  /** The Cookie header (or null) of a request sent now; each such request has an id of its own. */
  private String cookieOfNextRequest() throws Exception {
    // Uses up one queued {} response and one recorded request.
    host.enqueue(json("{}"));
    page.call("request", "id", "me-" + System.nanoTime(), "path", "/v1/me");
    return taken().getHeader("Cookie");
  }

  private RecordedRequest taken() throws InterruptedException {
    // The ten-second limit makes a request that never arrives fail the test instead of hanging it.
    var request = host.takeRequest(10, TimeUnit.SECONDS);
    if (request == null) throw new AssertionError("The host got no request.");
    return request;
  }

  private static MockResponse json(String body) {
    // The charset parameter shows that a Content-Type with parameters after application/json is
    // accepted.
    return new MockResponse().setBody(body).addHeader("Content-Type", "application/json; charset=utf-8");
  }
}
