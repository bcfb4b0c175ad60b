/*
 * Runs HTTP requests on Apache HttpClient, either synchronously on the caller's thread or as
 * queued Runnables. The get, post, put, delete and bitmap calls store the request in fields and
 * push this object to ConnectionManager's shared instance. run then executes the request and
 * reports through the Handler: DID_START first, then DID_SUCCEED with a String or Bitmap, or
 * DID_ERROR with an ErrorInfo. It then shuts its client down and calls didComplete. Every request,
 * sync or queued, executes with the one static context, so cookies from any response are sent by
 * later requests of all instances.
 */
package com.selbenix.pocketdisk.network;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.selbenix.mobile.util.zip.QMZipException;
import com.selbenix.mobile.util.zip.QMZipUtil;
import com.selbenix.pocketdisk.model.ErrorInfo;
import com.selbenix.pocketdisk.util.AppConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;

public class HttpConnection implements Runnable {

	/**
	 * Request kinds kept in method and switched on by run; BITMAP is a GET whose body is decoded
	 * as an image.
	 */
	private static final int GET = 0;
	private static final int POST = 1;
	private static final int PUT = 2;
	private static final int DELETE = 3;
	private static final int BITMAP = 4;

	/**
	 * Message what codes; run sends DID_START, then DID_SUCCEED or DID_ERROR unless the request
	 * was canceled.
	 */
	public static final int DID_START = 0;
	public static final int DID_ERROR = 1;
	public static final int DID_SUCCEED = 2;
	public static final int DID_FAILED = 3;

	/**
	 * Static, so it is shared by every instance and both sync methods; each constructor re-stores
	 * the one static cookie store in it.
	 */
	public static final BasicHttpContext context = new BasicHttpContext();

	private static final CookieStore cookieStore = new BasicCookieStore();

	private Handler handler;
	/**
	 * Null until a create overload sets it false; cancel only stops run from delivering a result,
	 * and the request itself still runs to its end.
	 */
	private Boolean canceled;
	private int method;
	private HttpClient httpClient;
	private String url;
	private List<NameValuePair> params;
	private byte[] data;
	private ArrayList<NameValuePair> headerParams;

	/**
	 * When true, run passes non-bitmap bodies through QMZipUtil.decompress before turning them
	 * into a String.
	 */
	private Boolean compressed = false;

	public HttpConnection(Handler _handler) {
		handler = _handler;
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	};

	public HttpConnection(Handler _handler, Boolean isCompress) {
		handler = _handler;
		compressed = isCompress;
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	};

	/**
	 * Returns false when there is no active network as well as for any non-Wi-Fi type.
	 */
	public static boolean isWifi(Context mContext) {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * Blocks the calling thread with a 5000 ms connect and 6000 ms socket timeout; any exception
	 * is printed and null is returned, so callers must check for null.
	 */
	public HttpResponse syncGetHttpConnection(String url) {
		HttpResponse httpResponse = null;
		try {
			// 设置连接超时和 Socket 超时
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpclient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);
			HttpGet httpRequest = new HttpGet(url);
			httpResponse = httpclient.execute(httpRequest, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	/**
	 * Sends jsonData as the raw POST body, with the same timeouts and null-on-failure result as
	 * the GET form.
	 */
	public HttpResponse syncPostHttpConnection(String url, String jsonData) {
		HttpResponse httpResponse = null;
		try {
			// 设置连接超时和 Socket 超时
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpclient.getParams(), 5000);
			HttpConnectionParams.setSoTimeout(httpclient.getParams(), 6000);
			HttpPost httpRequst = new HttpPost(url);
			StringEntity se = new StringEntity(jsonData);
			httpRequst.setEntity(se);
			httpResponse = httpclient.execute(httpRequst, context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return httpResponse;
	}

	public String getStringFromResp(HttpResponse httpResponse) throws IOException {
		String line = "";
		StringBuffer body = new StringBuffer();
		BufferedReader inBuff = new BufferedReader(new InputStreamReader(
				httpResponse.getEntity().getContent()));
		try {
			// readLine drops line terminators, so lines are joined with no separator. A read
			// error is thrown on, after the reader is closed.
			while ((line = inBuff.readLine()) != null) {
				body.append(line);
			}
		} finally {
			inBuff.close();
		}

		return body.toString();
	}

	public static final byte[] InputStreamToByteArray(InputStream in)
			throws IOException {
		// Reads in 1024-byte chunks until read returns -1 or 0; a 2500-byte stream takes reads of
		// 1024, 1024 and 452 bytes, then -1 ends the loop. The stream is not closed here.
		byte[] data = new byte[1024];
		int count = -1;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		do {
			count = in.read(data, 0, data.length);
			if (count > 0) {
				outputStream.write(data, 0, count);
			}
		} while (count > 0);

		return outputStream.toByteArray();
	}

	public String getDeCompressStringFromResp(HttpResponse httpResponse)
			throws QMZipException, IllegalStateException, IOException {
		// The whole body is buffered first, then decompressed, and the bytes are decoded with the
		// platform default charset.
		return new String(QMZipUtil.decompress(InputStreamToByteArray(httpResponse.getEntity().getContent())));
	}

	/**
	 * Leaves handler null, so this instance suits the sync methods, which never use the handler.
	 */
	public HttpConnection() {
		this(null);
	}

	public void cancel() {
		canceled = true;
	}

	/**
	 * Each create overload resets canceled, stores the request and queues this object; fields an
	 * overload does not set keep their values from earlier calls on this instance.
	 */
	public void create(int method, String url, List<NameValuePair> params) {
		canceled = false;
		this.method = method;
		this.url = url;
		this.params = params;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Stores params as request headers; isHeader only selects this overload and its value is not
	 * read. Only the POST branch of run sends these headers.
	 */
	public void create(int method, String url,
			ArrayList<NameValuePair> params, boolean isHeader) {
		canceled = false;
		this.method = method;
		this.url = url;
		this.headerParams = params;
		ConnectionManager.getInstance().push(this);
	}

	/**
	 * Used for POST bodies given as raw bytes; see run for how data and params combine.
	 */
	public void create(int method, String url, List<NameValuePair> params,
			byte[] data) {
		canceled = false;
		this.method = method;
		this.url = url;
		this.params = params;
		this.data = data;
		ConnectionManager.getInstance().push(this);
	}

	public void get(String url) {
		create(GET, url, null);
	}

	public void get(String url, List<NameValuePair> params) {
		create(GET, url, params);
	}

	public void post(String url, List<NameValuePair> params) {
		create(POST, url, params);
	}

	public void post(String url, ArrayList<NameValuePair> params, boolean isHeader) {
		create(POST, url, params, isHeader);
	}

	public void post(String url, List<NameValuePair> params, byte[] data) {
		create(POST, url, params, data);
	}

	public void put(String url, List<NameValuePair> params) {
		create(PUT, url, params);
	}

	public void delete(String url) {
		create(DELETE, url, null);
	}

	public void bitmap(String url) {
		create(BITMAP, url, null);
	}

	@Override
	public void run() {
		handler.sendMessage(Message.obtain(handler, DID_START));
		httpClient = new DefaultHttpClient();
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,
				AppConfig.TIMEOUT_CONN);
		httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				AppConfig.TIMEOUT_SO);
		try {
			HttpResponse httpResponse = null;
			
			Log.d("url:", url);
			switch (this.method) {
			case GET:
				httpResponse = httpClient.execute(new HttpGet(url), context);
				break;
			case POST:
				// 发出HTTP request
				HttpPost httpPost = new HttpPost(url);

				// The form entity is set first, so a non-null data below replaces it: with both
				// present, only the bytes are sent. Clearing empties the caller's list, so it
				// cannot be reused for a retry.
				if (this.params != null && this.params.size() > 0) {
					UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(
							this.params, HTTP.UTF_8);
					httpPost.setEntity(urlEntity);
					this.params.clear();
				}

				if (data != null) {
					ByteArrayEntity bytesEntity = new ByteArrayEntity(data);
					httpPost.setEntity(bytesEntity);
					// Resetting data means a later request from this instance sends no stale
					// bytes.
					data = null;
				}

				if (headerParams != null && headerParams.size() > 0) {
					for (NameValuePair mPair : headerParams) {
						httpPost.addHeader(mPair.getName(), mPair.getValue());
					}
					headerParams.clear();
				}

				// 取得HTTP response
				httpResponse = httpClient.execute(httpPost, context);
				break;
			case PUT:
				HttpPut httpPut = new HttpPut(url);
				// Unlike POST, an empty list is still encoded and the list is not cleared.
				if (this.params != null) {
					// 设置字符集
					UrlEncodedFormEntity encode = new UrlEncodedFormEntity(
							this.params, HTTP.UTF_8);
					httpPut.setEntity(encode);
				}
				httpResponse = httpClient.execute(httpPut, context);
				break;
			case DELETE:
				httpResponse = httpClient.execute(new HttpDelete(url), context);
				break;
			case BITMAP:
				httpResponse = httpClient.execute(new HttpGet(url), context);
				break;
			// An unknown method leaves httpResponse null, so the status read below throws and the
			// request is reported as a connection failure.
			default:
				break;
			}
			Log.d("httpcode:", httpResponse.getStatusLine().getStatusCode()
					+ "");
			// Cancel is checked only once the response is in; a canceled request gets no result
			// message but still reaches the cleanup at the end.
			if (!canceled) {
				// Only 200 counts as success; any other status, even another 2xx, gets the
				// operate-failed ErrorInfo.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					Object object = null;
					if (method == HttpConnection.BITMAP) {
						// Buffering reads the entity fully into memory before decoding;
						// decodeStream yields null for data it cannot decode, and that null is
						// sent as the result.
						BufferedHttpEntity originalEntity = new BufferedHttpEntity(
								httpResponse.getEntity());
						InputStream inputStream = originalEntity.getContent();
						object = BitmapFactory
								.decodeStream(inputStream);

					} else {
						if(compressed){
							object = getDeCompressStringFromResp(httpResponse);
						}else{
							object = getStringFromResp(httpResponse);
						}
					}
					handler.sendMessage(Message.obtain(handler, DID_SUCCEED, object));
				} else {
					ErrorInfo info = new ErrorInfo();
					info.setErrorCode(AppConfig.ERROR_CODE_OPERATE_FAILED);
					info.setErrorMsg(AppConfig.ERROR_CODE_OPERATE_FAILED_MSG);
					handler.sendMessage(Message.obtain(handler, DID_ERROR,
							info));
					// This branch returns early, so it repeats the shutdown and didComplete that
					// otherwise run at the end.
					httpClient.getConnectionManager().shutdown();
					ConnectionManager.getInstance().didComplete(this);
					return;
				}
			} else {
				Log.d("canceled:", "true");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a read or decompress failure after a 200, is reported as a
			// connection failure.
			ErrorInfo info = new ErrorInfo();
			info.setErrorCode(AppConfig.ERROR_CODE_CONNECT_FAILED);
			info.setErrorMsg(AppConfig.ERROR_CODE_CONNECT_FAILED_MSG);
			handler.sendMessage(Message.obtain(handler, DID_ERROR,
					info));
		}
		// A new client is built for each run, so shutting its connection manager down here frees
		// it; didComplete then tells the manager this request is finished.
		httpClient.getConnectionManager().shutdown();
		ConnectionManager.getInstance().didComplete(this);
	}

}
