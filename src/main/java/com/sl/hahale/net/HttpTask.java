/*
 * Runs one POST to HttpTask.URL plus an action name on a shared thread pool and reports the
 * outcome to a RequestResultCallback on the thread that created the task. MyHttpThread encrypts
 * the parameter, sends the request, trims the reply to its JSON part, and posts either that text
 * or a RequestException through MyHandler. The handler then calls onSuccess or onFail with the
 * stored request_type. Construct the task on a Looper thread, call setRequest once, and use cancel
 * to suppress a callback that has not yet run.
 */
package com.sl.hahale.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sl.hahale.util.CryptUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class HttpTask {
	public static final String URL = "http://api.example/";// 提交地址

	protected static final int connectTimeout = 30000;// 连接超时时间
	protected static final int readTimeout = 30000;// 读取数据
	/**
	 * One client per task; the worker shuts its connection manager down when it finishes, so an
	 * instance can serve only a single request.
	 */
	protected DefaultHttpClient httpClient;
	protected HttpUriRequest request = null;
	/**
	 * Replaced by its encrypted form when the request runs.
	 */
	protected String parameter = null;
	protected String actionName = null;

	private static final int RequestError = 0;
	private static final int RequestSucc = 1;
	private RequestResultCallback requestCallback = null;
	/**
	 * Created with the no-argument Handler constructor during field initialization, so it binds to
	 * the Looper of the thread that constructs the HttpTask, and all callbacks run there.
	 */
	private MyHandler myHandler = new MyHandler();
	/**
	 * Echoed back to the callback so requests can be told apart; it stays 0 when the no-argument
	 * setRequest is used.
	 */
	private byte request_type;
	
	/**
	 * Shared by all tasks; a cached pool starts threads on demand and reuses idle ones, so
	 * concurrent requests do not queue behind each other.
	 */
	public static ExecutorService executorService = Executors
			.newCachedThreadPool();

	/**
	 * 重载构造
	 * 
	 * @param actionName
	 * @param parameter
	 * @param requestCallback
	 *            (请求成功或失败的回调接口)
	 */
	public HttpTask(String actionName, String parameter,
			RequestResultCallback requestCallback) {
		this.actionName = actionName;
		this.parameter = parameter;
		this.requestCallback = requestCallback;
		httpClient = new DefaultHttpClient();
	}

	/**
	 * 请求方式：提交
	 */
	public void setRequest(byte request_Type) {
		// The type is stored before submission so the handler sees it later; the constants in
		// RequestHttpType are ints and need a cast to byte.
		request_type = request_Type;
		executorService.submit(new MyHttpThread());
		
	}

	public void setRequest() {
		executorService.submit(new MyHttpThread());
		
	}

	/**
	 * The callback is checked twice, before the worker posts a message and again when the handler
	 * dispatches it, so an already queued message is dropped as well; the request itself keeps
	 * running.
	 */
	public void cancel() {
		requestCallback = null;
	}

	/**
	 * 线程通信的消息机制
	 * 
	 * @param exception
	 */
	private void sendHandlerErr(RequestException exception) {
		// With no callback there is no one to notify, so nothing is queued.
		if (requestCallback != null) {
			Message msg = Message.obtain();
			msg.what = RequestError;
			Bundle b = new Bundle();
			b.putSerializable("exception", exception);
			msg.setData(b);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * 请求：post方式
	 */
	class MyHttpThread implements Runnable {
		public void run() {
			String ret = "";
			try {
				// actionName, for example "ClientHomeServlet", is appended to URL with no
				// separator added; HttpPost throws IllegalArgumentException for a malformed URI,
				// which is caught below.
				request = new HttpPost(URL + actionName);
				Log.d(HttpTask.class.getSimpleName(), "URL=" + URL
						+ actionName);
				// Both limits are 30000 ms, so the request allows 30 seconds to connect and 30
				// seconds between reads.
				request.getParams().setParameter("http.connection.timeout",
						connectTimeout);
				request.getParams().setParameter("http.socket.timeout",
						readTimeout);

				// A null or empty parameter sends a POST with no body.
				if (parameter != null && !parameter.equals("")) {
					// 进行加密处理
					parameter = CryptUtil.getInstance().encryptAES(parameter);
					((HttpPost) request).setEntity(new StringEntity(parameter,
							"UTF-8"));
				}
				HttpResponse response = httpClient.execute(request);

				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					ByteArrayOutputStream content = new ByteArrayOutputStream();
					response.getEntity().writeTo(content);// 此处进行获取数据的真实数据
					// The body is decoded with the platform default charset, then trimmed.
					ret = new String(content.toByteArray()).trim();

					// 只取从第一个大括号开始的数据，没有大括号时按数据读取异常处理
					if (ret.indexOf("{") < 0) {
						throw new IOException("no json in response");
					}
					// For example ok{"a":1} becomes {"a":1}; a reply with no brace throws above
					// and is reported as code 8 by the IOException handler.
					ret = ret.substring(ret.indexOf("{"));
					content.close();
					if (requestCallback != null && ret != null) {
						Message msg = new Message();
						msg.what = RequestSucc;
						Bundle b = new Bundle();
						b.putString("jsonData", ret);
						msg.setData(b);
						myHandler.sendMessage(msg);
					}
				} else {
					// Any status other than 200 is reported as code 8, with the status appended to
					// the message.
					RequestException exception = new RequestException(
							8, "响应码异常,响应码："
									+ statusCode);
					sendHandlerErr(exception);
				}

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  finished !");
			} catch (IllegalArgumentException e) {
				RequestException exception = new RequestException(
						8, "连接错误");
				sendHandlerErr(exception);

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpPost  request to actionName :" + actionName
								+ "  onFail  " + e.getMessage());
			} catch (ConnectTimeoutException e) {
				RequestException exception = new RequestException(
						6, "连接超时");
				sendHandlerErr(exception);

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  onFail  " + e.getMessage());
			} catch (SocketTimeoutException e) {
				RequestException exception = new RequestException(
						6, "读取超时");
				sendHandlerErr(exception);

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  onFail  " + e.getMessage());
			} catch (UnsupportedEncodingException e) {
				RequestException exception = new RequestException(
						6, "编码错误");
				sendHandlerErr(exception);

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  UnsupportedEncodingException  "
								+ e.getMessage());
			} catch (HttpHostConnectException e) {
				RequestException exception = new RequestException(
						2, "连接错误");
				sendHandlerErr(exception);

				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  HttpHostConnectException  "
								+ e.getMessage());
			} catch (ClientProtocolException e) {
				RequestException exception = new RequestException(
						7, "客户端协议异常");
				sendHandlerErr(exception);

				e.printStackTrace();
				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  ClientProtocolException "
								+ e.getMessage());
			} catch (IOException e) {
				// The specific types caught above all extend IOException, so they must come before
				// this general handler; this handler also receives the no-brace case and stream
				// failures.
				RequestException exception = new RequestException(
						8, "数据读取异常，请检查网络或重试！");
				sendHandlerErr(exception);
				e.printStackTrace();
				Log.d(HttpTask.class.getSimpleName(),
						"AsyncHttpGet  request to actionName :" + actionName
								+ "  IOException  " + e.getMessage());
			} finally {
				// Runs after every outcome, which is why the client cannot serve a second
				// setRequest.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * handler多线程通信 定义handler消息处理
	 */
	class MyHandler extends Handler {

		public MyHandler() {
		}

		public MyHandler(Looper L) {
			super(L);
		}

		// 接受数据
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Reads request_type and requestCallback at dispatch time on the handler's thread, so
			// a cancel made after posting still takes effect.
			switch (msg.what) {
			case RequestError:
				// The exception travels as a Serializable in the Bundle, so RequestException must
				// implement Serializable.
				RequestException exception = (RequestException) msg.getData()
						.getSerializable("exception");
				if (requestCallback != null) {
					requestCallback.onFail(request_type, exception);
				}
				break;
			case RequestSucc:
				String jsonData = msg.getData().getString("jsonData");
				if (requestCallback != null) {
					requestCallback.onSuccess(request_type, jsonData);
				}
				break;
			default:
				break;
			}
		}
	}

}
