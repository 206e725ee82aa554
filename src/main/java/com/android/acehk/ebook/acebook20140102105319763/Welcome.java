package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.WindowManager;

import com.vallenix.mobileace.StatVar;
import com.rallatec.comm.GrobalVar;
import com.rallatec.comm.TimeRange;
import com.utils.ace.GetCachedData;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Welcome extends Activity {

	private static final int LOAD_DISPLAY_TIME=2000;
	private final Handler splashHandler = new Handler();
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       
       
       //Get the SCreen resolution and save to the global variables of application.
       DisplayMetrics dMetrics = new DisplayMetrics();
       getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
       int width = dMetrics.widthPixels;
       GrobalVar.setScreenWidth(width);
       float density  = dMetrics.density;

       int height = dMetrics.heightPixels;
       GrobalVar.setScreenheight(height);

       // Diagonal in pixels divided by 160*density gives inches, since density is the scale over
       // 160 dpi. For 1080x1920 at density 3.0 that is about 2203/480 = 4.6.
       float screenSize = (float)(Math.sqrt(Math.pow(width, 2)+Math.pow(height, 2))/(160f*density));

       GrobalVar.setScreenSize(screenSize);
       
       
       getWindow().setFormat(PixelFormat.RGBA_8888);
       
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
        //get the ad info from the application resource 
       GrobalVar.setAdtype(this.getString(R.string.type));
       GrobalVar.setAdStyle(this.getString(R.string.adStyle));
       GrobalVar.setUrl(this.getString(R.string.url));
       // Integer.valueOf throws NumberFormatException if these string resources are not plain
       // integers, which stops onCreate.
       GrobalVar.setHeight(Integer.valueOf(this.getString(R.string.height)));
       GrobalVar.setPosition(Integer.valueOf(this.getString(R.string.position)));
       GrobalVar.setHasAd(Integer.valueOf(this.getString(R.string.hasAd)));
       GrobalVar.setDelayTime(Integer.valueOf(this.getString(R.string.delayTime)));
       GrobalVar.setAdname(getString(R.string.adname));
       GrobalVar.setAdId(getString(R.string.adid));
       
       
       
       // Get TimeRange
       String timRan = this.getString(R.string.displaytime);
        // The displaytime resource is a comma list of "begin_end" pairs. An entry without "_"
        // makes index 1 throw ArrayIndexOutOfBoundsException. The shared list is emptied first, so
        // running onCreate again does not add the ranges a second time.
        GrobalVar.getTimeRanges().clear();
        String[] areaTime = timRan.split(",");
        for (int i=0;i<areaTime.length;i++){
        	TimeRange timeRange = new TimeRange();
    		timeRange.setBegin(areaTime[i].split("_")[0]);
    		timeRange.setEnd(areaTime[i].split("_")[1]);
    		GrobalVar.getTimeRanges().add(timeRange);
    	}
     
        setContentView(R.layout.welcome);
        
		// The switch to Cover fires LOAD_DISPLAY_TIME ms later on the main thread. The config,
		// channel and ad status below are set up before it runs. onDestroy cancels it, so a splash
		// that is left or recreated opens no Cover.
		splashHandler.postDelayed(new Runnable() {
		public void run() {
			Intent intent = new Intent(Welcome.this,Cover.class);
			Welcome.this.startActivity(intent);
			Welcome.this.finish();
			}
		}, LOAD_DISPLAY_TIME);
		
		
		// initConfig must come before getAdStatus so the shared preferences are already set in
		// GrobalVar.
		initConfig();
		StatVar.setChannelId(getChannel());
		getAdStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * Init the config setting's sharedPreferenc.
     */
    private void initConfig(){
    	      
    	SharedPreferences  config = getSharedPreferences("ebConfig", Context.MODE_PRIVATE);
    	GrobalVar.setSp(config);
    }
    
    /**
     * Load the ad status from the network when the cached data is missing or older than 24 hours,
     * otherwise from the cache.
     */
    private void getAdStatus() {
  	
  	GetCachedData gcd = new GetCachedData(this);
  	// A missing success time makes the difference large, so the network is queried.
  	if(gcd.getCurrentTimeMillis() - gcd.getAdStatusSuccessTime()> DateUtils.DAY_IN_MILLIS){
         Log.i("load_book", "first time or 24 hours later");
  		GetAdStatus gas = new GetAdStatus(Welcome.this,getChannel());
  		
  		String params = "http://www.bookstore.example/ace/queryDistrFlag.action?";
          gas.execute(params);
          
  	}else{
  		Log.i("load_book", "get cacheData");
  		String json = gcd.getAdStatusCacheJSONData();
  		// no cache data
  		if(json.equals("")){
  			GetAdStatus gas = new GetAdStatus(Welcome.this,getChannel());
  			
  			String params = "http://www.bookstore.example/ace/queryDistrFlag.action?";
  	        gas.execute(params);
  		}else {
  			GetAdStatus.getAdStatusFromJSONData(json);
  		}
  	}
  	
  	
  }
    
    /**
     * Get the appchannel Id form assets/appchannel.xml
     */
	private String getChannel() {
		// The empty string is returned when the asset is missing, unreadable or has no channel
		// element.
		String channelId = "";
		try {
			InputStream is = getAssets().open("appchannel.xml");
			if (is != null) {
				try {
					channelId = getAppChannel(is);
					if (channelId == null) {
						channelId = "";
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return channelId;
	}

	/**
	 *Get the channel id by parsing the xml file 
	 */
	public String getAppChannel(InputStream input)
			throws XmlPullParserException, IOException {
		String strAppChannel = "";
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(input, "UTF-8");
		int eventType = parser.getEventType();
		String tag = parser.getName();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				tag = parser.getName();
				// If there are several channel elements, the last one wins.
				if ("channel".equals(tag)) {
					strAppChannel = parser.nextText();
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			eventType = parser.next();
		}
		// Don't forget close stream.
		input.close();
		return strAppChannel;
	}
}
