package info.ixnemex.kidstrack;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class KTUrlConnection {
	public static final String CHARSET = "UTF-8";
	public static final String TAG = "KT03KTUrlConnection";

	HttpURLConnection mUrlConnection;
	private OutputStream mOutputStream;
	private InputStream mInputStream;
	private BufferedReader mBufferedReader;
	private Status mStatus = Status.NEW;
	private String mError;
	private long mConnectTs;

	enum Status {
		NEW,
		CONNECTING, CONNECT_FAILED, CONNECTED,
		SENDING, SENDING_FAILED, SENT,
		RECEIVING, RECEIVED, RECEIVING_FAILED,
		FINISHED,
		CANCELLED,
	}

	/**
	 * Constructor. Setup basics.
	 */
	KTUrlConnection() {
		fixSSLSocketFactory();
		AboutActivity.uiUpdate();
	}

	/**
	 * Connect to particular URL.
	 *
	 * @param url - URL to connect to.
	 */
	public void connect(String url) {
		Log.d(TAG, "connect path=" + url);

		// Closes the streams of any previous request and resets the status before this one starts.
		cancel();

		mStatus = Status.CONNECTING;
		AboutActivity.uiUpdate();
		mConnectTs = System.currentTimeMillis();
		mError = null;

		// disable keep-alive so that connections get closed
		System.setProperty("http.keepAlive", "false");

		try {
			fixSSLSocketFactory();

			mUrlConnection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
			mUrlConnection.setDoOutput(true);
			mUrlConnection.setDoInput(true);

			// note: all timeouts are in milliseconds
			mUrlConnection.setConnectTimeout(25000);
			mUrlConnection.setReadTimeout(15000);
			mUrlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

			// do not reuse same connection
			mUrlConnection.setDefaultUseCaches(false);
			mUrlConnection.setUseCaches(false);

			// do not follow redirects
			mUrlConnection.setInstanceFollowRedirects(false);

			mUrlConnection.setRequestProperty("Connection", "Close");

			mUrlConnection.setRequestMethod("POST");

			//can be used for large amounts of data that need to be sent to the server and this method is efficient for memory as data will stream rather than buffer content
			//Note: It is recommended to use this method instead of setFixedLengthStreamingMode(int) if the content length is not known in advance.
			mUrlConnection.setChunkedStreamingMode(0x4000);
			mUrlConnection.connect();

			mStatus = Status.CONNECTED;
			AboutActivity.uiUpdate();
			Log.d(TAG, "connect done");
		} catch (Exception e) {
			mStatus = Status.CONNECT_FAILED;
			AboutActivity.uiUpdate();
			mError = "cannot connect: " + e;
			Log.d(TAG, "connect failed:" + e);
		}
	}

	/**
	 * Send data POST method
	 *
	 * @param data - data to send
	 */
	public void send(String data) {
		Log.d(TAG, "send len=" + data.length() + ", data=" + data);

		if (this.mStatus != Status.CONNECTED) {
			mError = "send failed: not connected";
			Log.d(TAG, mError + ", mStatus=" + mStatus);
			return;
		}

		mStatus = Status.SENDING;
		AboutActivity.uiUpdate();

		try {
			fixSSLSocketFactory();

			if (null == mOutputStream)
				mOutputStream = mUrlConnection.getOutputStream();
			mOutputStream.write(data.getBytes(CHARSET));

			// Reading the response code completes the request, so nothing more can be written
			// after this. Status becomes SENT only on 200.
			int status_code = mUrlConnection.getResponseCode();

			Log.d(TAG, "send status=" + status_code);
			if (status_code != HttpURLConnection.HTTP_OK) {
				throw new Exception("server reported " + status_code);
			}

			mStatus = Status.SENT;
		} catch (Exception e) {
			Log.d(TAG, "send failed:" + e);
			mStatus = Status.SENDING_FAILED;
			mError = "cannot send:" + e;
		}

		AboutActivity.uiUpdate();
	}

	/**
	 * Receive answer to sent POST method
	 *
	 * @return - received data
	 */
	public String receive() {
		Log.d(TAG, "receive");

		// Receiving is allowed straight after connect or after a successful send.
		if (mStatus != Status.CONNECTED && mStatus != Status.SENT) {
			mError = "receive failed: not connected";
			Log.d(TAG, mError + ", mStatus=" + mStatus);
			return null;
		}

		mStatus = Status.RECEIVING;
		AboutActivity.uiUpdate();

		try {
			fixSSLSocketFactory();

			mInputStream = mUrlConnection.getInputStream();
			mBufferedReader = new BufferedReader(new InputStreamReader(mInputStream));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = mBufferedReader.readLine()) != null) {
				// readLine strips line terminators, so each line gets a "\n" back. A non-empty
				// result always ends with one.
				sb.append(line + "\n");
			}

			mStatus = Status.RECEIVED;
			AboutActivity.uiUpdate();
			Log.d(TAG, "receive done, res=" + sb.toString());
			return sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "receive failed:" + e);
			mStatus = Status.RECEIVING_FAILED;
			AboutActivity.uiUpdate();
			mError = "cannot receive:" + e;
		}

		return null;
	}

	public String getError() {
		return mError;
	}

	public Status getStatus() {
		return mStatus;
	}

	public long getConnectTs() {
		return mConnectTs;
	}

	public String getProtocol() {
		if (null == mUrlConnection) {
			return "";
		}
		return mUrlConnection.getURL().getProtocol();
	}

	public String getUrl() {
		if (null == mUrlConnection) {
			return "";
		}
		return mUrlConnection.getURL().toString();
	}

	public void finish() {
		cleanup();
		mStatus = Status.FINISHED;
		AboutActivity.uiUpdate();
	}

	public void cancel() {
		Log.d(TAG, "cancel");
		cleanup();
		mStatus = Status.CANCELLED;
		AboutActivity.uiUpdate();
	}

	/**
	 * Streams are set back to null so the next send or receive obtains fresh ones.
	 */
	private void cleanup() {

		if (null != mInputStream) {
			try {
				mInputStream.close();
			} catch (Exception e) {
				Log.d(TAG, "close() on InputStream, error:" + e);
			}
			mInputStream = null;
		}

		if (null != mOutputStream) {
			try {
				mOutputStream.close();
			} catch (Exception e) {
				Log.d(TAG, "close() on OutputStream, error:" + e);
			}
			mOutputStream = null;
		}
	}

	/**
	 * The default factory is static and shared. It is re-checked before each step, and replaced
	 * whenever it is not a TlsOnlySocketFactory.
	 */
	private static void fixSSLSocketFactory() {
		// If TlsOnlySocketFactory is not set as default...
		if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof TlsOnlySocketFactory)) {
			// Use it as default
			HttpsURLConnection.setDefaultSSLSocketFactory(new TlsOnlySocketFactory());
		}
	}
}
