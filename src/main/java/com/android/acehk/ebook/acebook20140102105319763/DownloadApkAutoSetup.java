/*
 * Downloads an APK in the background and then asks the system to install it. The URL is split into
 * base, name and extension; the request uses a percent-encoded name, while the file is saved under
 * the plain name in /sdcard/adEbook/, and the network is skipped when that file already exists.
 * The fields fileExist, connectFailed and connectCode are set during the download and read by
 * onPostExecute on the main thread to pick a toast and decide whether to open the installer.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadApkAutoSetup extends AsyncTask<String, Void, File>{
	boolean fileExist=false;
	boolean connectFailed=false;
	boolean networkIsOK=false;
	int connectCode=0;
	Context context;
	public DownloadApkAutoSetup(Context context){
		this.context=context;
	}
	/**
	 * 下载APK文件
	 * @param downloadApkUrl
	 * @return File
	 */
	private File downloadApkAndSetup(String downloadApkUrl){
		//分析下载地址，返回UrlFileInfo类，包含下载地址，文件名称，文件类型
		UrlFileInfo urlFileInfo=analyseDownloadUrl(downloadApkUrl);
		//返回文件下载后存在sdcard/adEbook/目录下
		
		return downLoadFile(urlFileInfo.getHttpUrl(),urlFileInfo.getFileName(),urlFileInfo.getFileType());
	}
	/**
	 * 下载地址url分解返回UrlFileInfo
	 * file.getHttpUrl:http地址
	 * file.getFileName:文件名称
	 * file.getFileType:文件类型
	 * @param downloadUrl
	 * @return
	 */
	private UrlFileInfo analyseDownloadUrl(String downloadUrl){
		String tempFileType=downloadUrl.substring(downloadUrl.lastIndexOf("."), downloadUrl.length());
		String tempFileName=downloadUrl.substring(downloadUrl.lastIndexOf("/")+1, downloadUrl.lastIndexOf("."));
		String tempUrl=downloadUrl.substring(0, downloadUrl.lastIndexOf("/")+1);
		
		return new UrlFileInfo(tempUrl,tempFileName,tempFileType);
	}
	/**
	 * 下载http文件
	 * @param httpUrl        http路径，不包括文件名称
	 * @param fileNames      文件名称
	 * @param fileType       文件类型，例如.apk
	 * @return
	 */
	private File downLoadFile(String httpUrl,String fileNames,String fileType){
		// Only the request name is encoded; the saved file below keeps the original name, so the
		// existence check matches earlier downloads by plain name.
		String fileName=chineseToHexString(fileNames)+fileType;
		File tmpFile = new File("/sdcard/adEbook/");  
		if   (!tmpFile .exists()){
		        tmpFile .mkdir();
		}
		final File file = new File("/sdcard/adEbook/"+fileNames+fileType);  
		if(!file.exists()){
			URL url;
			InputStream inputStream = null;
			FileOutputStream fos = null;
			try {
				url = new URL(httpUrl+fileName);
				    try {  
				    		networkIsOK=isNetworkConnected(context);
				    		// A missing network is only flagged; the connection attempt still goes
				    		// ahead and fails on its own.
				    		if(!networkIsOK){
				    			connectFailed=true;
				    		}
							HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
					        conn.setConnectTimeout(5000); 
					        conn.setReadTimeout(5000);
					        connectCode=conn.getResponseCode();
					        // A code of 0 or any 4xx/5xx response counts as failure and returns
					        // the file without creating it, so onPostExecute shows the code and
					        // does not open it.
					        if(connectCode>=400||connectCode==0){
					        	connectFailed=true;
					        	return file;
					        }
					        inputStream = conn.getInputStream();  					        					       
					        fos = new FileOutputStream(file);  
					         
					        byte[] buf = new byte[256];  
					        conn.connect();   					          					        					        					       
					        double count = 0;  
					        // count never changes, so the loop ends only when read returns no
					        // bytes or the stream is null.
					        while (count <= 100) {  
					            if (inputStream != null) {  
					                int numRead = inputStream.read(buf);  
					                if (numRead <= 0) {  
					                    break;  
					                } else {  
					                    fos.write(buf, 0, numRead);  
									}
					            } else {  
					                break;  
					            }  
					        }  
					         
					        conn.disconnect();  
					        fos.close();  
					        inputStream.close();					
					        		
				 } catch (IOException e) {  
					 connectFailed=true;
					 e.printStackTrace();  	
					 // a download cut off partway leaves no file, so the next tap downloads it again
					 try {
						 if (fos != null) fos.close();
						 if (inputStream != null) inputStream.close();
					 } catch (IOException e1) {
					 }
					 file.delete();
				 }  
				} catch (MalformedURLException e) {  
					connectFailed=true;
				    e.printStackTrace();  
				}
		}else{
			// An existing file is treated as complete and handed straight to the installer.
			fileExist=true;
		}
		return file;  
	}
	private String chineseToHexString(String str) {  
        String result = "";  
        String tmp;  
        if(str != null && str.length() > 0) {  
            // Uses the platform default charset, and (b+256)%256 turns each signed byte into
            // 0..255; e.g. "ab" becomes "61 62 ", then "61%62%", then "%61%62".
            byte[] bytes = str.getBytes();  
            StringBuffer sb = new StringBuffer();  
            for(int i=0 ; i < bytes.length ; i++) {  
                sb.append(Integer.toHexString((bytes[i]+256)%256)+" ");  
            }  
            tmp = sb.toString().replace(" ", "%");  
            result="%"+ tmp.substring(0,tmp.lastIndexOf("%"));  
        }  
        return result;  
    }  
	@Override
	protected File doInBackground(String... params) {
		return downloadApkAndSetup(params[0]);
	}

	@Override
	protected void onPostExecute(File result) {
		super.onPostExecute(result);
			// Only the failure branch returns early, so an existing or newly downloaded file is
			// opened.
			if(fileExist){
				Toast.makeText(context,context.getString(R.string.download_apk_alread), Toast.LENGTH_SHORT).show();
			}else{
				if(connectFailed){
					Toast.makeText(context,context.getString(R.string.download_apk_failed)+connectCode, Toast.LENGTH_SHORT).show();
					return;
				}else{
					Toast.makeText(context,context.getString(R.string.download_apk_success), Toast.LENGTH_SHORT).show();
				}
			}
			openFile(result);		
	}
	private void openFile(File file){
		Log.e("OpenFile", file.getName());      
		Intent intent = new Intent();      
		// Needed because the context passed in may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);      
		intent.setAction(Intent.ACTION_VIEW);      
		// The APK MIME type makes the view intent go to the package installer.
		intent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");      
		context.startActivity(intent);  
 
	}
	/**
	 * 
	 * @param context
	 * @return 是否有网络连接
	 */
	 public boolean isNetworkConnected(Context context) {
	      // Returns false for a null context or when there is no active network.
	      if (context != null) {
	          ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	          NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	          if (mNetworkInfo != null) {
	              return mNetworkInfo.isAvailable();
	          }
	      }
	      return false;
	  }
	/**
	 * 下载源地址文件信息
	 *
	 */
	class UrlFileInfo{
		public UrlFileInfo(String httpUrl,String fileName,String fileType){
			this.httpUrl=httpUrl;
			this.fileName=fileName;
			this.fileType=fileType;
		}
		String httpUrl;
		String fileName;
		String fileType;		
		public String getHttpUrl() {
			return httpUrl;
		}
		public String getFileName() {
			return fileName;
		}
		public String getFileType() {
			return fileType;
		}		
	}
}
