/*
 * Static helpers for an Android SDK: they look up resource ids by name in the app's own package,
 * send GET and form POST requests over HttpURLConnection, and read device, package and signature
 * data. Both request methods go through Open, which escapes the URL and sets timeouts, and then
 * through ReadBody, which reads the whole reply as UTF-8 and disconnects. Any failure on that path
 * is logged and turned into a null result. The other methods are separate one-shot lookups or
 * activity launches on the given Context.
 */
package com.quadanor.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * @Description:公共方法：资源查找、HTTP请求、设备与应用信息
 */
public class Comm {

	/**
	 * @功能描述:按名称获取资源ID（应用包名下）
	 */
	public static int getResIDByName(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource of that name and type exists, so callers must
		// treat 0 as not found; the lookup is always in the app's own package.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * The wrappers below fix the resource type; for example getStringResIDByName(ctx,
	 * "regtype1003") finds the string resource named regtype1003.
	 */
	public static int getStringResIDByName(Context context, String name) {
		return getResIDByName(context, name, "string");
	}

	public static int getLayoutResIDByName(Context context, String name) {
		return getResIDByName(context, name, "layout");
	}

	public static int getIdResIDByName(Context context, String name) {
		return getResIDByName(context, name, "id");
	}

	/**
	 * @功能描述:GET请求，返回内容；请求失败时返回null
	 */
	public static String HTTPClient_GET(Context context, String url) {
		// Any exception from escaping, connecting or reading is logged and becomes null, including
		// the IOException that getInputStream raises for an HTTP error status, so callers cannot
		// tell one failure from another.
		try {
			return ReadBody(Open(url));
		} catch (Exception e) {
			Log.e("Comm", "GMLog_ GET error:" + e.getMessage());
			return null;
		}
	}

	/**
	 * @功能描述:POST请求（表单，UTF-8），返回内容；请求失败时返回null
	 */
	public static String HTTPClient_POST(Context context, String url, List<BasicNameValuePair> params) {
		try {
			// Builds an application/x-www-form-urlencoded body in list order, joining pairs with
			// '&'; for example the pair ("a b", null) becomes "a+b=", because URLEncoder turns
			// spaces into '+' and a null value is sent as empty.
			StringBuilder form = new StringBuilder();
			for (BasicNameValuePair param : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = param.getValue() == null ? "" : param.getValue();
				form.append(URLEncoder.encode(param.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
			}
			// The body is built before connecting, so an encoding error fails before any network
			// work; setDoOutput must come before getOutputStream, which opens the connection.
			HttpURLConnection conn = Open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The stream is closed before ReadBody, so the whole body is sent before the reply is
			// read.
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			return ReadBody(conn);
		} catch (Exception e) {
			Log.e("Comm", "GMLog_ POST error:" + e.getMessage());
			return null;
		}
	}

	private static HttpURLConnection Open(String url) throws Exception {
		// Every request URL is escaped before parsing; the 15000 ms timeouts apply separately to
		// connecting and to each read, not to the whole request.
		HttpURLConnection conn = (HttpURLConnection) new URL(Escape(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(15000);
		return conn;
	}

	/**
	 * @功能描述:URL的UTF-8字节中空格、控制字符和非ASCII字节转为%XX，其余字符（含已有的%XX）不变
	 */
	private static String Escape(String url) throws Exception {
		StringBuilder escaped = new StringBuilder();
		// Works on UTF-8 bytes rather than chars, so one non-ASCII character becomes several
		// escapes: "a é" gives "a%20%C3%A9". The '%' byte (0x25) is printable and left alone, so
		// text that is already escaped is not escaped twice.
		for (byte b : url.getBytes("UTF-8")) {
			// Masking with 0xFF maps the signed byte to 0..255; without it, bytes from 0x80 up
			// would be negative and would pass the c <= 0x20 test with a wrong hex value.
			int c = b & 0xFF;
			if (c <= 0x20 || c >= 0x7F) {
				escaped.append(String.format("%%%02X", c));
			} else {
				escaped.append((char) c);
			}
		}
		return escaped.toString();
	}

	private static String ReadBody(HttpURLConnection conn) throws Exception {
		// The finally disconnects whether or not reading succeeds, so each connection serves
		// exactly one request.
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read returns -1; the body is decoded only once all
			// bytes are in, so a multi-byte UTF-8 character split across chunks stays intact.
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * @功能描述:检测网络是否连接
	 */
	public static boolean checkNetworkState(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo gives null, which is reported as not
		// connected.
		return info != null && info.isConnected();
	}

	/**
	 * @功能描述:设备ID（ANDROID_ID）
	 */
	public static String getAdID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getAppVersionName(Context context) {
		try {
			// An unknown package name gives "" rather than an exception; CrashHandler writes this
			// value into each crash record.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static int getAppVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * @功能描述:使用默认浏览器打开地址
	 */
	public static void OpenDefaultBrowser(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		context.startActivity(intent);
	}

	/**
	 * @功能描述:启动已安装的应用
	 */
	public static void StartApp(Context context, String packageName) {
		// getLaunchIntentForPackage returns null when the package is not installed or has no
		// launcher activity, so that case is only logged and nothing starts.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent == null) {
			Log.e("Comm", "GMLog_ app not installed:" + packageName);
			return;
		}
		context.startActivity(intent);
	}

	/**
	 * @功能描述:签名的KeyHash（Facebook后台所需）
	 */
	public static String PrintKeyHash(Context context) {
		// Builds one entry per signing certificate, concatenated; on any error the hashes built so
		// far are returned, which may be an empty string.
		StringBuilder KeyHash = new StringBuilder();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures != null) {
				for (Signature signature : info.signatures) {
					// "SHA" is the SHA-1 digest; Base64.DEFAULT ends each encoded hash with a
					// newline, so several signatures come out one per line.
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					KeyHash.append(Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			}
		} catch (Exception e) {
			Log.e("Comm", "GMLog_ KeyHash error:" + e.getMessage());
		}
		return KeyHash.toString();
	}

	/**
	 * @功能描述:注册类型的文字（字符串 regtype+RegType）
	 */
	public static String getRegTypeText(Context context, int RegType) {
		// For RegType 1003 this reads the string resource regtype1003; an unknown type gives id 0,
		// for which getString throws Resources.NotFoundException.
		return context.getString(getStringResIDByName(context, "regtype" + RegType));
	}
}
