/*
 * Reports app usage and payment events to a remote statistics server. The constructor gathers
 * device, SIM, app version, OS and network details once and stores them through StatVar's static
 * setters. Each later call to onResume, onPause or PayforEbook starts an HttpRegisterTask that
 * posts every StatVar value as a UTF-8 form to the start, quit or pay endpoint. Because StatVar is
 * static, the values last set by any instance are what each post sends. A SharedPreferences flag
 * marks first use.
 */
package com.vallenix.mobileace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class AceStat {
	static final String TAG = "AceStat";
	/**
	 * Application context taken from the activity, used for package lookups and the preferences
	 * file.
	 */
	private Context context;
	/**
	 * Set on a background thread by PostRegisterPro and read by onPostExecute; one field shared by
	 * every task this instance starts.
	 */
	private int statusCode = 0;
	static final String home = "https://stats.channel.example";
	/**
	 * The URLs end in '?', but the parameters travel in the POST body, not the query string.
	 */
	static final String urlbill  = home+"/ace/channelPay.action?";
	static final String urlstart = home+"/ace/channelStart.action?";
	static final String urlstop = home+"/ace/channelQuit.action?";	
	/**
	 * App label; stays empty when the package lookup below fails.
	 */
	private String appName = "";
	
	
	//AceStat初始化一些全局变量。比如设备号、版本号、网络信息等
	public AceStat(Activity activity) {
		context = activity.getApplicationContext();
		
		//取得敏感数据，比如设备号、版本号、网络信息等
		TelephonyManager tm = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE); 
		
		
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;  
	    try {  
	        // Looks up this app's own package to read its label; on NameNotFoundException pi stays
	        // null and appName keeps its empty value.
	        pi = pm.getPackageInfo(context.getPackageName(), 0);  
	    } catch (PackageManager.NameNotFoundException e) { 
	        e.printStackTrace();  
	    }
	    
	    if(pi != null){
	    appName = pi.applicationInfo.loadLabel(pm).toString();
	    }
	    try {
			// The label is URL-encoded here and the form entity encodes it again when posting, so
			// a label with a space, once "+", arrives as "%2B".
			appName = URLEncoder.encode(appName,"utf-8");
		} catch (UnsupportedEncodingException e1) {
			 e1.printStackTrace();
		}

	    // These TelephonyManager reads require the READ_PHONE_STATE permission.
	    StatVar.setDeviceId(tm.getDeviceId());
	    
	    //国家
	    StatVar.setSimCountryIso(tm.getSimCountryIso());
	    
	    
	    //运营商
	    StatVar.setSimOperatorName(tm.getSimOperatorName());
	    
	    //SIM卡序列号
	    StatVar.setSimSerialNumber(tm.getSimSerialNumber());
	    
	    PackageManager manager =  activity.getPackageManager();
	    try {
			PackageInfo pinfo = manager.getPackageInfo(activity.getPackageName(),0);
			StatVar.setAppVer(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    try {
	        activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    //apk站点
	    StatVar.setAppId("YOUR_APP_ID");

	    
	    //机型
	    StatVar.setPhoneVer(android.os.Build.MODEL);
	    
	    //android版本
	    StatVar.setAndroidVer(android.os.Build.VERSION.RELEASE+"_"+android.os.Build.VERSION.SDK_INT);
	    

        // Both stay empty when there is no connected network, when its type is neither mobile nor
        // Wi-Fi, when a mobile subtype is not listed below, or when the lookup throws.
        String NetworkName = "";
		String NetworkType = "";
		//networkinfo
		try {
		    ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo mNetworkInfo;
		    if (connMgr != null)
		     {
		      mNetworkInfo = connMgr.getActiveNetworkInfo();
		      if (mNetworkInfo != null)
		       {
		        // 判断是否有可用网络
		        if (mNetworkInfo.isAvailable()
		          && mNetworkInfo.getState() == NetworkInfo.State.CONNECTED)
		         {
		          //得到可用网络的子类型
		      	  String mSubtype = mNetworkInfo.getSubtype()+"_";
		      	  
		      	  //判断可用网络的网络类型
		      	  switch (mNetworkInfo.getType()) {
		      	  	case ConnectivityManager.TYPE_MOBILE:
		      	  		NetworkType = "0";//手机网络
		      	  		//获取可用网络的子类型名
		      	  		switch (mNetworkInfo.getSubtype()) {
		      	  			case TelephonyManager.NETWORK_TYPE_CDMA:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_CDMA";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_1xRTT:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_1xRTT";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_EDGE:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_EDGE";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_EVDO_0:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_EVDO_0";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_EVDO_A:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_EVDO_A";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_EVDO_B:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_EVDO_B";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_GPRS:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_GPRS";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_HSDPA:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_HSDPA";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_HSPA:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_HSPA";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_HSUPA:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_HSUPA";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_UMTS:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_UMTS";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_IDEN:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_IDEN";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_LTE:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_LTE";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_EHRPD:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_EHRPD";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_HSPAP:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_HSPAP";
		      	  				break;
		      	  			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		      	  				NetworkName = mSubtype+"NETWORK_TYPE_UNKNOWN";
		      	  				break;
		      	  		}
		      	  	break;
		      	  	case ConnectivityManager.TYPE_WIFI:
		      	  		NetworkType = "1";//wifi
		      	  		NetworkName = "WIFI";
		      	  	break;
		      	  	
		      	  }
		         }
		       }
		    }
		    
		} catch (Exception e) {
		    e.printStackTrace();
		}
		StatVar.setNetworkType(NetworkType);
		//网络制式名
		StatVar.setNetworkName(NetworkName);
	}
	
	
	/**
	 * Stores the cost and channel in StatVar and sets payed to 1 before posting to the pay
	 * endpoint. Nothing in this class resets these values, so later start and quit posts from the
	 * same process also carry payed 1 with the same cost and channel.
	 */
	public void PayforEbook(int paychannel,double mCost)
	{
		StatVar.setCost(mCost);
		StatVar.setPaychannel(paychannel);
		 
		StatVar.setPayed(1);//标记为已付费（字段：payed，整型）
		HttpRegisterTask task = new HttpRegisterTask();
		task.execute(urlbill); 
	}
	
	
	public void onResume(){
		HttpRegisterTask task = new HttpRegisterTask();
		task.execute(urlstart);
		// On first launch isFirstUsed returns its default 1, the task above was already built with
		// firActive 1, and only then is 0 written; every task built afterwards reads 0.
		if(isFirstUsed() == 1){
			setUsedStatus();
		}
		
	}
	
	/**
	 * Posts to the quit endpoint each time the host activity pauses.
	 */
	public void onPause(){
		HttpRegisterTask task = new HttpRegisterTask();
		task.execute(urlstop);
	}
	
	/**
	 * Runs PostRegisterPro on a background thread and logs the response text on the UI thread. As
	 * an inner class it reads the outer appName and writes the outer statusCode.
	 */
	private class HttpRegisterTask extends AsyncTask<String, Void,String> {
		// read when the task is made, before onResume marks the app as used
		private final int firActive = isFirstUsed();
		//异步显示
        @Override
        protected void onPostExecute(String result) {
        	if(200 != statusCode){
        		Log.i(TAG, "result:" + result);
	    	}else{
	    		Log.i(TAG, "result:" + result);
	    	}
        }

		@Override
		protected String doInBackground(String... uri) {
            String responseString;
            try {
            	// Only the first URL is used; execute with no arguments throws
            	// ArrayIndexOutOfBoundsException, which falls into the fallback message below.
            	responseString = PostRegisterPro(uri[0]);
            } catch (Exception e) {
                responseString = "Unable to retrieve web page. URL may be invalid.";
                e.printStackTrace();
            }
            return responseString;
            
		}
        
        private String PostRegisterPro(String uriAPI) throws Exception {
    		HttpPost httpPost = new HttpPost(uriAPI);
    	    // 60000 ms is 60 seconds, used for both connecting and waiting on socket reads.
    	    int timeoutConnection = 60000; 	//超时
    	    HttpParams httpParams = new BasicHttpParams(); 	//创建HttpParams以用来设置HTTP参数

    	    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);// 设置连接超时
    	    int timeoutSocket = 60000;
    	    HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);//设置Socket超时

    	    List<NameValuePair> params = new ArrayList<NameValuePair>();
    	    params.add(new BasicNameValuePair("DeviceId", StatVar.getDeviceId()));
    	    params.add(new BasicNameValuePair("appId", StatVar.getAppId()));
    	    params.add(new BasicNameValuePair("channelId", StatVar.getChannelId()));
    	    params.add(new BasicNameValuePair("NetworkOperatorName", StatVar.getNetworkOperatorName()));
    	    params.add(new BasicNameValuePair("NetworkType", StatVar.getNetworkType()));
    	    params.add(new BasicNameValuePair("NetworkName", StatVar.getNetworkName()));
    	    params.add(new BasicNameValuePair("SimCountryIso", StatVar.getSimCountryIso()));
    	    params.add(new BasicNameValuePair("SimOperatorName", StatVar.getSimOperatorName()));
    	    params.add(new BasicNameValuePair("SimSerialNumber", StatVar.getSimSerialNumber()));
    	    params.add(new BasicNameValuePair("appVer", StatVar.getAppVer()));
    	    params.add(new BasicNameValuePair("payed", Integer.toString(StatVar.getPayed())));
    	    params.add(new BasicNameValuePair("paychannel", Integer.toString(StatVar.getPaychannel())));
    	    params.add(new BasicNameValuePair("cost",Double.toString( StatVar.getCost())));
    	    
	    	// Location info is always posted as an empty value.
	    	params.add(new BasicNameValuePair("locinfo", "" ));
	    	params.add(new BasicNameValuePair("androidVer", StatVar.getAndroidVer()));
	    	params.add(new BasicNameValuePair("phoneVer", StatVar.getPhoneVer()));
	    	params.add(new BasicNameValuePair("appName", appName ));
	    	params.add(new BasicNameValuePair("firActive", String.valueOf(firActive)));
	    	    
    	    String result = null;
    	    try {
    	        httpPost.setHeader("User-Agent", "Mozilla/4.5");
    	        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

    	        // A new client is built for every request with the timeouts set above.
    	        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);

    	        HttpResponse httpResponse = httpClient.execute(httpPost);
    	        statusCode = httpResponse.getStatusLine().getStatusCode();
    	        // The body is read here, before the finally block aborts the request.
    	        result = retrieveInputStream(httpResponse.getEntity());
    	    } catch (Exception e) {
    	        Log.e(TAG, e.getMessage());
    	        // Failures come back as text starting with "Fail: " instead of being thrown, so
    	        // doInBackground's own catch sees only what escapes this method.
    	        result = "Fail: " + e.getMessage().toString();
    	    } finally {
    	     	// 释放HTTP网络连接
    	        httpPost.abort();
    	    }
    	    return result;
    	}
        
        /**
         * Reads the whole body as UTF-8 text. The declared Content-Length sizes both the buffer
         * and each read; when the length is unknown (-1) it uses 10000 chars. A body declared as
         * 512 bytes gets a 512-char buffer filled in chunks until read returns -1. A declared
         * length of 0 gives a zero-length buffer whose first read returns 0, so the result is
         * empty. On a read error the message is logged and whatever text was read so far is
         * returned.
         */
        protected String retrieveInputStream( HttpEntity httpEntity ) {   		
    		int length = (int) httpEntity.getContentLength();   		
    		// if Contentlength not determined
    		if (length < 0)
    			length = 10000;
    		StringBuffer stringBuffer = new StringBuffer( length );
    		try {   			
    			InputStreamReader inputStreamReader = new InputStreamReader( httpEntity.getContent(), "UTF-8" );   			
    			char buffer[] = new char[ length ];   			
    			int count;   			
    			while ( (count = inputStreamReader.read( buffer, 0, length )) > 0 )
    				stringBuffer.append( buffer, 0, count );    			
    		}catch (UnsupportedEncodingException e) {
    			Log.e( TAG, e.getMessage() );    			
    		}    		catch (IllegalStateException e) {
    			Log.e( TAG, e.getMessage() );    			
    		}    		catch (IOException e) {
    			Log.e( TAG, e.getMessage() );
    		}
    		return stringBuffer.toString();
    	}
	}
	
	/**
	 * Returns 1 until setUsedStatus has stored 0; the default applies when the "used" key is
	 * absent from config_info.
	 */
	private int isFirstUsed(){
    	SharedPreferences usedInfo = context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
        return usedInfo.getInt("used", 1);
    }
    
    private void setUsedStatus(){
    	SharedPreferences usedInfo = context.getSharedPreferences("config_info", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread, which here is the UI thread inside
        // onResume.
        usedInfo.edit().putInt("used",0).commit();

    }
}
