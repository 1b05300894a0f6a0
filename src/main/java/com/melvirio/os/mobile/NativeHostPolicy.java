/*
 * Static checks on the URLs and requests the app handles: whether a URL is the bundled page, the
 * normalized origin of the private host, the form of request ids and API routes, and whether an
 * outside link is HTTPS. Every URL check goes through parse, so null, unparseable and opaque URIs
 * all fail the same way.
 */
package com.melvirio.os.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class NativeHostPolicy {
  /**
   * 1 to 64 letters, digits, "_" or "-": "req_1-A" passes and "req 1" fails.
   */
  private static final Pattern REQUEST_ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
  /**
   * Unreserved and sub-delimiter characters only, so no whitespace, backslash, colon or fragment
   * gets through.
   */
  private static final Pattern ROUTE = Pattern.compile("/v1/[A-Za-z0-9._~%!$&'()*+,;=@/?-]{0,2044}");
  /**
   * Compared case-sensitively, so "get" is refused.
   */
  private static final Set<String> METHODS =
    new HashSet<>(Arrays.asList("GET", "POST", "PUT", "PATCH", "DELETE"));

  private NativeHostPolicy() {}

  /**
   * The bundled page only: https://localhost on the default port, with no path or one from "/".
   */
  static boolean localPage(String url) {
    var uri = parse(url);
    return (
      uri != null &&
      "https".equals(uri.getScheme()) &&
      uri.getRawUserInfo() == null &&
      "localhost".equals(uri.getHost()) &&
      uri.getPort() == -1 &&
      (uri.getRawPath().isEmpty() || uri.getRawPath().startsWith("/"))
    );
  }

  /**
   * The private host's origin as https://host[:port], with a lower-case host and no default port
   * or trailing slash.
   */
  static String origin(String value) {
    var uri = parse(value);
    if (
      uri == null ||
      !"https".equalsIgnoreCase(uri.getScheme()) ||
      uri.getHost() == null ||
      uri.getRawUserInfo() != null ||
      !(uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath())) ||
      uri.getRawQuery() != null ||
      uri.getRawFragment() != null
    ) {
      throw new IllegalArgumentException(
        "Enter your private host as an HTTPS address, like https://computer.example.ts.net."
      );
    }
    var host = uri.getHost().toLowerCase(Locale.ROOT);
    var port = uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort();
    return "https://" + host + port;
  }

  static boolean requestId(String id) {
    return id != null && REQUEST_ID.matcher(id).matches();
  }

  /**
   * The host's API only: a path under /v1/ that no "..", "//" or encoded dot can lead out of.
   */
  static boolean route(String method, String path) {
    // The path is lower-cased before the last test, so "%2E" is caught as well as "%2e".
    return (
      METHODS.contains(method) &&
      path != null &&
      ROUTE.matcher(path).matches() &&
      !path.contains("..") &&
      !path.contains("//") &&
      !path.toLowerCase(Locale.ROOT).contains("%2e")
    );
  }

  static boolean externalHttps(String url) {
    var uri = parse(url);
    return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
  }

  private static URI parse(String url) {
    if (url == null) return null;
    try {
      var uri = new URI(url);
      return uri.getRawPath() == null ? null : uri;
    } catch (URISyntaxException invalid) {
      return null;
    }
  }
}
