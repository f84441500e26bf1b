/*
 * Talks to the sync service over form-encoded HTTP POSTs and checks the service address the user
 * types in. Each request method builds a form body and goes through requestPost. requestPost sends
 * the token as the telnovex cookie when one is given, turns HTTP 401 into LoginExpiredException
 * and any other non-2xx status into IllegalStateException, and returns the body text. JSON replies
 * succeed only with code "1", and loginRejected decides which failure messages mean the session is
 * gone. closeAppSessions and clearWebCookies close screens, remove other home-rooted tasks and
 * expire the WebView login cookie.
 */
package com.telnovex.sync;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class SyncAuthClient {
	/**
	 * Returned by normalizeServiceUrl when the input is null or empty after trimming.
	 */
	static final String DEFAULT_BASE_URL = "https://sync-service.example";

	private SyncAuthClient() {
	}

	/**
	 * The username is URL-encoded and the password is sent only as its lowercase hex MD5 digest.
	 * The token travels in the body here, so requestPost gets an empty token and sets no cookie.
	 * Success needs code "1" and a non-empty data.token; otherwise IllegalStateException carries
	 * the server message or a fixed fallback.
	 */
	static String requestToken(String baseUrl, String username,
			String password) throws Exception {
		String body = "userna=" + URLEncoder.encode(username, "UTF-8")
				+ "&passwd=" + md5(password) + "&device=TELNOVEX_SYNC";
		JSONObject json = new JSONObject(
				requestPost(baseUrl + "/doLogin", body, ""));
		if (!"1".equals(json.optString("code"))) {
			throw new IllegalStateException(
					json.optString("msg", "登录失败"));
		}
		JSONObject data = json.optJSONObject("data");
		String token = data == null ? "" : data.optString("token");
		if (token.isEmpty()) {
			throw new IllegalStateException("服务端未返回登录令牌");
		}
		return token;
	}

	/**
	 * Returns data.userna, or an empty string when data is absent. Only messages recognised by
	 * loginRejected raise LoginExpiredException, so callers can drop the session. A 401 from
	 * requestPost does the same, while any other non-"1" code is reported as a temporary failure.
	 */
	static String requestLoginCheck(String baseUrl, String token) throws Exception {
		String body = "token=" + URLEncoder.encode(token, "UTF-8");
		JSONObject json = new JSONObject(
				requestPost(baseUrl + "/loginCheck", body, ""));
		if (!"1".equals(json.optString("code"))) {
			String message = json.optString("msg");
			if (loginRejected(message)) {
				throw new LoginExpiredException(message);
			}
			// 其他失败只视为暂时无法验证，不当作登录失效。
			throw new IllegalStateException("暂时无法验证登录状态");
		}
		JSONObject data = json.optJSONObject("data");
		return data == null ? "" : data.optString("userna");
	}

	static void requestSignOut(String baseUrl, String token) throws Exception {
		// With no address or token there is nothing to sign out of. The reply body is read but
		// discarded, so only transport and HTTP status errors reach the caller.
		if (baseUrl == null || baseUrl.isEmpty()
				|| token == null || token.isEmpty()) {
			return;
		}
		requestPost(baseUrl + "/signOut", "", token);
	}

	/**
	 * Sends target with the token as a cookie and builds a browserLogin URL from the returned
	 * ticket, URL-encoded. A recognised rejection replaces the server message with a fixed expiry
	 * message. getString throws when data is missing.
	 */
	static String requestBrowserTicket(String baseUrl, String target,
			String token) throws Exception {
		JSONObject json = new JSONObject(requestPost(
				baseUrl + "/browserLoginTicket",
				"target=" + URLEncoder.encode(target, "UTF-8"), token));
		if (!"1".equals(json.optString("code"))) {
			String message = json.optString("msg", "网页打开失败");
			if (loginRejected(message)) {
				throw new LoginExpiredException("登录已失效，请重新登录");
			}
			throw new IllegalStateException(message);
		}
		return baseUrl + "/browserLogin?ticket="
				+ URLEncoder.encode(json.getString("data"), "UTF-8");
	}

	static String requestPost(String url, String body, String token)
			throws Exception {
		// Connect and read each time out after 10 s. The finally block disconnects even when a
		// status check or the body write throws.
		HttpURLConnection connection =
				(HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("POST");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			if (token != null && !token.isEmpty()) {
				connection.setRequestProperty("Cookie", "telnovex=" + token);
			}
			setClientHeaders(connection);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// The status is read only after the body is written. 401 is tested before the general
			// range so that expiry stays distinct from other errors.
			int status = connection.getResponseCode();
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new LoginExpiredException("登录已失效");
			}
			if (status < 200 || status >= 300) {
				throw new IllegalStateException("服务请求失败：HTTP " + status);
			}
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream(),
							StandardCharsets.UTF_8))) {
				StringBuilder builder = new StringBuilder();
				// Lines are joined without separators, so any newlines in the response are
				// dropped.
				for (String line; (line = reader.readLine()) != null; ) {
					builder.append(line);
				}
				return builder.toString();
			}
		} finally {
			connection.disconnect();
		}
	}

	static void setClientHeaders(HttpURLConnection connection) {
		connection.setRequestProperty("User-Agent", "TelnovexSync-Android/1.0");
		connection.setRequestProperty("Accept-Language", "zh-CN");
	}

	/**
	 * 只有明确表示账号身份失效的消息才视为登录被拒绝。
	 */
	static boolean loginRejected(String message) {
		// Exact, case-sensitive matches against four fixed messages; null or any other wording
		// counts as not rejected.
		return "请先登录".equals(message)
				|| "请重新登录".equals(message)
				|| "账户已销户或禁用".equals(message)
				|| "设备环境变化,请重新登录".equals(message);
	}

	static String normalizeServiceUrl(String value) {
		String url = value == null ? "" : value.trim().replaceAll("/+$", "");
		if (url.isEmpty()) {
			return DEFAULT_BASE_URL;
		}
		if (url.regionMatches(true, 0, "https://", 0, 8)
				|| url.regionMatches(true, 0, "http://", 0, 7)) {
			String scheme = url.regionMatches(true, 0, "https://", 0, 8)
					? "https://" : "http://";
			if (Uri.parse(url).getHost() == null) {
				throw new IllegalArgumentException("请填写有效的服务地址");
			}
			// 只修正协议大小写。
			return scheme + url.substring(scheme.length());
		}
		String host = url;
		String port = "";
		int separator = url.lastIndexOf(':');
		// Host and port are split only when there is exactly one colon. With several colons the
		// whole string stays the host and fails the four-part check.
		if (separator >= 0 && url.indexOf(':') == separator) {
			host = url.substring(0, separator);
			port = url.substring(separator + 1);
		}
		// A limit of -1 keeps empty trailing parts, so "1.2.3." yields four parts with one empty,
		// which the pattern rejects.
		String[] parts = host.split("\\.", -1);
		if (parts.length != 4) {
			throw new IllegalArgumentException("请输入完整 IPv4 地址，或填写 http:// / https:// 服务地址");
		}
		for (String part : parts) {
			try {
				// Allows 0 or one to three digits without a leading zero, so "01" and "1234" fail;
				// the range check then rejects values such as 256.
				if (!part.matches("0|[1-9]\\d{0,2}")) {
					throw new NumberFormatException();
				}
				int number = Integer.parseInt(part);
				if (number < 0 || number > 255 || part.isEmpty()) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("请输入有效的 IPv4 地址");
			}
		}
		if (!port.isEmpty()) {
			try {
				int number = Integer.parseInt(port);
				if (number < 1 || number > 65535) {
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("端口范围应为 1 到 65535");
			}
		} else if (separator >= 0) {
			throw new IllegalArgumentException("请输入有效端口");
		}
		return "http://" + url;
	}

	/**
	 * 关闭各页面，结束除当前任务外以首页为根的任务，并清除网页 Cookie。
	 */
	static void closeAppSessions(Context context, int ownTaskId) {
		EntriesActivity.closeLive();
		WebToolActivity.closeLive();
		SyncActivity.closeLive();
		ActivityManager manager =
				context.getSystemService(ActivityManager.class);
		if (manager != null) {
			ComponentName homeActivity =
					new ComponentName(context, EntriesActivity.class);
			// Tasks are matched by persistentId against ownTaskId; tasks rooted at other
			// activities are left alone.
			for (ActivityManager.AppTask task : manager.getAppTasks()) {
				ActivityManager.RecentTaskInfo info = task.getTaskInfo();
				if (info.persistentId != ownTaskId
						&& homeActivity.equals(info.baseActivity)) {
					task.finishAndRemoveTask();
				}
			}
		}
		// Runs even when ActivityManager is unavailable.
		clearWebCookies(context);
	}

	/**
	 * 清除服务地址下 WebView 保存的登录 Cookie。
	 */
	static void clearWebCookies(Context context) {
		// Uses the stored address as saved, without normalizing it; an empty one skips clearing.
		String baseUrl = SyncPreferences.getBaseUrl(context);
		if (baseUrl.isEmpty()) {
			return;
		}
		CookieManager manager = CookieManager.getInstance();
		// 以 Max-Age=0 覆盖登录 Cookie，写入完成后落盘。
		manager.setCookie(baseUrl, "telnovex=; Max-Age=0; Path=/", ignored -> manager.flush());
	}

	private static String md5(String value) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5")
				.digest(value.getBytes(StandardCharsets.UTF_8));
		StringBuilder builder = new StringBuilder();
		// Each byte is masked to 0–255 and written as two lowercase hex digits, giving 32
		// characters for the 16-byte digest.
		for (byte item : digest) {
			builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
		}
		return builder.toString();
	}

	/**
	 * Checked exception that marks a rejected session, kept separate from the
	 * IllegalStateException used for other failures.
	 */
	static class LoginExpiredException extends Exception {
		LoginExpiredException(String message) {
			super(message);
		}
	}
}
