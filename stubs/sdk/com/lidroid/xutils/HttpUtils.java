// Stand-in for the xUtils HTTP library: send posts the params as multipart/form-data over
// HttpURLConnection on a worker thread and calls back on the main thread: onStart, onLoading once
// the body is written, then onSuccess with the response body, or onFailure.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpUtils {
	private static final String BOUNDARY = "----HttpUtilsBoundary7MA4YWxkTrZu0gW";
	private int timeout;

	/**
	 * timeout: connect and read timeout in milliseconds.
	 */
	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Returns nothing here, whereas xUtils' send returns an HttpHandler through which the request
	 * can be cancelled.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		new Thread() {
			@Override
			public void run() {
				try {
					final byte[] body = multipartBody(params);
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
					connection.setRequestMethod(method.name());
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
					connection.setFixedLengthStreamingMode(body.length);
					OutputStream out = connection.getOutputStream();
					out.write(body);
					out.close();
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Called a single time with total equal to current, whereas xUtils
							// reports upload progress repeatedly as the body goes out.
							callBack.onLoading(body.length, body.length, true);
						}
					});
					final int code = connection.getResponseCode();
					if (code >= 300) {
						connection.disconnect();
						throw new IOException("HTTP " + code);
					}
					InputStream in = connection.getInputStream();
					final String result = new String(readAll(in), "UTF-8");
					in.close();
					connection.disconnect();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(result));
						}
					});
				} catch (final IOException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
						}
					});
				}
			}
		}.start();
	}

	private static byte[] multipartBody(RequestParams params) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Map.Entry<String, Object> entry : params.getBodyParams().entrySet()) {
			out.write(("--" + BOUNDARY + "\r\n").getBytes("UTF-8"));
			Object value = entry.getValue();
			if (value instanceof File) {
				File file = (File) value;
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\""
						+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
				InputStream in = new FileInputStream(file);
				out.write(readAll(in));
				in.close();
			} else {
				out.write(("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
						+ value).getBytes("UTF-8"));
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return out.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		return out.toByteArray();
	}
}
