/*
 * Performs one blocking HTTP POST of the form pairs in CommuParams with a new client and reports
 * the response body or the failure to the listener; Commu calls it on its worker thread.
 */
package com.tormerix.commu;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;
import com.tormerix.log.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpPostCommu {
	private HttpPost httpPost = null;
	private HttpResponse httpResponse = null;
	private String receiveMsg = null;

	public void dataCommu(CommuParams params, CommuListener _listener) {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			// Posts the form-encoded pairs as UTF-8 and reports the body on HTTP 200; any other
			// status is an error.
			httpPost = new HttpPost(params.getURL());
			httpPost.setEntity(new UrlEncodedFormEntity(params.getHttpCommuParams(), "UTF-8"));
			httpResponse = httpClient.execute(httpPost);
			LogUtil.si(HttpPostCommu.class, httpResponse.getStatusLine().getStatusCode() + "");
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				System.gc();
				// No charset is given, so the body is decoded with the platform default charset.
				InputStreamReader isr = new InputStreamReader(httpResponse.getEntity().getContent());
				BufferedReader in = new BufferedReader(isr);
				receiveMsg = "";
				String temp = null;
				try {
					// readLine drops line terminators, so a body "a\nb" arrives as "ab".
					while ((temp = in.readLine()) != null) {
						receiveMsg = receiveMsg + temp;
						LogUtil.si(HttpPostCommu.class, "The length of the string = " + temp.length());
					}
				} finally {
					in.close();
					isr.close();
				}

				httpResponse.setEntity(null);
				System.gc();
				LogUtil.si(HttpPostCommu.class, "result:" + receiveMsg);
				// Uses the same status code 4 as the socket path for received data.
				_listener.OnStatus(4, receiveMsg.getBytes());
			} else {
				_listener.OnError(-1, httpResponse.getStatusLine().toString());
			}
		} catch (Exception e) {
			// Network, encoding and reading failures all become error -1; the message may be null.
			_listener.OnError(-1, e.getMessage());
		} finally {
			// Releases the client's connections whether the request succeeded or failed.
			httpClient.getConnectionManager().shutdown();
		}
	}
}
