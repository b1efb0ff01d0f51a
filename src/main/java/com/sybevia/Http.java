package com.sybevia;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.util.List;

/*
 * Plain API call: POSTs the parameters (none when null) to url and returns the reply body.
 */
public class Http {

	/* The body of the reply, "" when the call failed; call it off the UI thread */
	public static String CallAPI(List<NameValuePair> params, String url) {
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(url);
			if (params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params));
			}
			HttpResponse response = httpClient.execute(httpPost);
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
