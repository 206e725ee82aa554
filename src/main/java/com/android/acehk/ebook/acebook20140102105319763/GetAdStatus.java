/*
 * POSTs the channel id and an app id to a status URL in the background and parses the JSON reply
 * into two GrobalVar flags on the main thread. Only a reply with HTTP 200 that yields both flags
 * is cached through GetCachedData, together with the time of success. statusCode is written by the
 * background request and read afterwards in onPostExecute.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.os.AsyncTask;

import com.rallatec.comm.GrobalVar;
import com.utils.ace.GetCachedData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class GetAdStatus extends AsyncTask<String, Void, String> {
	private Context context;
	private int statusCode=0;
	private String channel="";
	private GetCachedData ccd;

	public GetAdStatus(Context context,String channel) {
		this.context = context;
		this.channel=channel;
		ccd = new GetCachedData(context);			
	}

	@Override
	protected void onPostExecute(String result) {
		// only an answer that parses is cached, with its success time
		if(statusCode==200 && getAdStatusFromJSONData(result)){
			ccd.putAdStatusSuccessTime(System.currentTimeMillis());
			ccd.putAdStatusCacheJSONData(result);
		}
	}
	
	/**
	 * Both keys must be present as strings; if "baiduFlag" is missing, adBookFlag has already been
	 * assigned but false is returned and nothing is cached.
	 */
	public static boolean getAdStatusFromJSONData(String result){
		try {
			JSONObject webResult = new JSONObject(result);
			GrobalVar.adBookFlag = webResult.getString("adBookFlag");
			GrobalVar.baiduFlag = webResult.getString("baiduFlag");			
			return true;
		} catch (Exception e) {
				e.printStackTrace();
				return false;
		}
	}

	@Override
	protected String doInBackground(String... url) {
		String status = "";
		try {
			status = postGetStatus(url[0]);
		} catch (Exception e) {
			e.printStackTrace();
			// This text is not JSON, so parsing fails and it is never cached.
			status = "Unable to retrieve web page. URL may be invalid.";
		}
		return status;
	}

	private String postGetStatus(String uriAPI) throws Exception {
		HttpPost httpPost=new HttpPost(uriAPI); 
		int timeoutConnection = 5000;  
		HttpParams httpParams = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParams,  
		        timeoutConnection);
		int timeoutSocket =5000;  
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
		String result="";
		List<NameValuePair> params=new ArrayList<NameValuePair>();  
		params.add(new BasicNameValuePair("channelId", channel));
		params.add(new BasicNameValuePair("appId", "YOUR_APP_ID"));
		try {		 
            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));  
            HttpClient client=new DefaultHttpClient(httpParams);  
            HttpResponse httpResponse=client.execute(httpPost);
            // Any HTTP status is kept here; onPostExecute caches only when it is 200.
            statusCode= httpResponse.getStatusLine().getStatusCode(); 
            result=retrieveInputStream(httpResponse.getEntity());  		
               
        } catch (Exception e) {  
        	// Resetting to 0 keeps a code from an earlier run from letting a failure message be
        	// cached.
        	statusCode=0;
        	result="Fail: "+e.getMessage().toString();  
        }finally{  
            httpPost.abort();  
        }  		
		return result;
	}

	protected String retrieveInputStream(HttpEntity httpEntity) throws IOException {
        // An unknown length (-1) uses a 10000-character buffer; a length of 0 makes read return 0
        // at once, giving an empty string.
        int length = (int) httpEntity.getContentLength();
        if (length < 0)
        	length=10000;
        StringBuffer stringBuffer = new StringBuffer(length);
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(
                    httpEntity.getContent(), HTTP.UTF_8);
            char buffer[] = new char[length];
            int count;
            while ((count = inputStreamReader.read(buffer, 0, length)) > 0) {
                stringBuffer.append(buffer, 0, count);
            }
        } catch (IllegalStateException e) {}
        return stringBuffer.toString();
    }
}
