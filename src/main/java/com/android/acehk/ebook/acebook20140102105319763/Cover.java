package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.rallatec.comm.GrobalVar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Cover extends Activity{
	private boolean isInit = false;//文件是否已经初始化。
	private SharedPreferences sp;
	private static String mPath = null;// 当前打开ebook文件路径，全局
	// 最近一次读到的章节标题
	private static String word = "";
	private Intent it;
	private Button btnIndex,btnStart,btnStart2;
	private ProgressDialog mpDialog;
	
	 protected ProgressDialog mDialog = null;
	private GridView toolbarGrid;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/* 去掉标题栏 */		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/* instant the layout and face */
		setContentView(R.layout.singlecover);
		
		sp = getSharedPreferences("ebConfig",Activity.MODE_PRIVATE);
		isInit = sp.getBoolean("isInit", false);
		mPath = sp.getString("path", null);
		// UTF-16BE is only the fallback until loadfile saves the charset named in the resources.
		GrobalVar.setCharsetName(sp.getString("CharsetName", "UTF-16BE"));	
		
		// Initialisation runs on every launch until a scan has stored at least one chapter,
		// because only then is "isInit" saved as true.
		if (!isInit) {
			AsyncInit asyTask = new AsyncInit();
			asyTask.execute("");
			// The dialog is shown after execute, but onPostExecute runs on the main thread only
			// after onCreate returns, so the dialog exists before closeProgressDialog is called.
			showProgressDialog("正在初始化,请您稍候...");
		}
		
		// 以下获取ebook信息，并显示
    	TextView introduct = (TextView) findViewById (R.id.introduct);
    	String discription = getString(R.string.discription);
    	
    	// fitLen stays 0 for screens wider than 480, which means the full description is shown.
    	int fitLen = 0;
    	if(GrobalVar.getScreenWidth()<=320){
    		fitLen = 48;//小尺寸屏幕显示几行：每行显示的文字*行数。
    	}
    	if(GrobalVar.getScreenWidth()<=480&&GrobalVar.getScreenWidth()>320){
    		fitLen = 86;
    	}
    	int disLen = discription.length();
    	if(fitLen>0){
    		if(disLen>fitLen){
    			// Large screens (over 5.5) cap at 500 characters instead; e.g. width 320, size 4.0
    			// and a 100-character text show the first 48 characters plus "……".
    			if(GrobalVar.getScreenSize()>5.5){
    				if(disLen>500){
    					introduct.setText(discription.subSequence(0, 500)+"……");
    				}else{
    					introduct.setText(discription);
    				}
    			}else{
    				introduct.setText(discription.subSequence(0, fitLen)+"……");
    			}
    		}else{
    			introduct.setText(discription);
    		}
    		
    	}else{
    		introduct.setText(discription);
    	}
		
    	TextView bookName = (TextView) findViewById (R.id.bookName);
    	// The title comes from the layout's text, so GrobalVar holds whatever the layout defines.
    	GrobalVar.setIndexName(bookName.getText().toString());
    	
    	btnStart = (Button) findViewById(R.id.btn_start_reading);
	    btnStart.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				it = new Intent();
				it.setClass(Cover.this,AppPageActivity.class);
				startActivity(it);
			}
		});
	    // Posting to the button delays the measurement until after layout, when the window frame
	    // is known.
	    btnStart.post(new Calculater());
	    
	    btnStart2 = (Button) findViewById(R.id.btn_start_reading2);
	    btnStart2.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				it = new Intent();
				it.setClass(Cover.this,AppPageActivity.class);
				startActivity(it);
			}
		});
	    
	    btnIndex=(Button) findViewById(R.id.btn_index);
	    btnIndex.setOnClickListener(new Button.OnClickListener() {
	    	@Override
			public void onClick(View v) {
	    		it = new Intent();
				it.putExtra("from", "cover");
				it.setClass(Cover.this,bookIndex.class);
				startActivity(it);
			}			
		});
	    
	    // The default is true, so until a scan finds a chapter only the second start button is
	    // shown.
	    boolean noIndex = sp.getBoolean("noIndex", true);
		GrobalVar.setNoIndex(noIndex);
	    if(noIndex){
	    	btnStart.setVisibility(View.GONE);
	    	btnStart2.setVisibility(View.VISIBLE);		    	
	    	btnIndex.setVisibility(View.GONE);
	    }
	    
	    toolbarGrid=(GridView)this.findViewById(R.id.GridView_toolbar);
		toolbarGrid.setBackgroundResource(R.drawable.channelgallery1);
		toolbarGrid.setNumColumns(3);
		toolbarGrid.setGravity(Gravity.CENTER);
		toolbarGrid.setVerticalSpacing(10);
		toolbarGrid.setHorizontalSpacing(10);
	    
	}
	
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// 捕获菜单按钮动作，打开版权页面
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			it = new Intent();
			it.setClass(Cover.this,copyright.class);
			startActivity(it);
		}
		
		return super.onKeyUp(keyCode, event);
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
    //异步初始化。
    class AsyncInit extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			// Checked again here so the copy and scan are skipped if the flag was already set.
			if (!isInit) {
				loadfile(); // 装载文件，把raw原文件拷贝到应用私有目录中。
				buildIndex_new(); // 创建文件索引，并存入数据库中。
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			closeProgressDialog();			
		}
	}
	public void showProgressDialog(String msg) {
		mpDialog = new ProgressDialog(this); 
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		mpDialog.setMessage(msg); 
		mpDialog.setIndeterminate(false); 
		// Cancelling only hides the dialog; the task keeps running.
		mpDialog.setCancelable(true);
		mpDialog.show();
	}

	public void closeProgressDialog() {
		if (mpDialog != null) {
			mpDialog.dismiss();
		}
	}
// 根据新格式-创建文件索引存入索引库中.
	public void buildIndex_new(){
		// 0 means no heading was found or reading failed, 1 means at least one chapter row was
		// stored, and 2 means an insert failed.
		int success = 0;
		int begin = 0; // 章节的第一个文字在整本书的偏移量.
		File book_file = new File(mPath); 
		// A missing file is only logged; opening the reader below then fails, the scan stores
		// nothing, and message 1 is sent.
		if(!book_file.exists()){
			new FileNotFoundException().printStackTrace();
		}
		long fileSize = book_file.length(); // 文件的大小.
		IndexHelper indexHelper = new IndexHelper(Cover.this);
		SQLiteDatabase db = indexHelper.getWritableDatabase();
		// Clearing first keeps a repeated scan from duplicating rows.
		db.delete("indexHelper", null, null); // 先清空.

		InputStreamReader isr = null;
		 
		try {
			isr= new InputStreamReader(new FileInputStream(mPath), GrobalVar.getCharsetName());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			BufferedReader br = new BufferedReader(isr);
			
			String tmpStr = br.readLine();
			int len = 0;
			// 按文件编码的字节数计算偏移量.
			if (tmpStr.equals("")) {
				len = tmpStr.length() + 2;
			} else {
				len = tmpStr.getBytes(GrobalVar.getCharsetName()).length + 2;
			}
			// At the top of each pass, begin is the byte offset where tmpStr starts and len is
			// where the next line starts; e.g. "####A" in UTF-16BE is 10 bytes, so begin is 0 and
			// the next line starts at 12.
			while (tmpStr != null && len < fileSize) {
				int indx = tmpStr.indexOf("####"); // 获取每章的标题.
				if (indx != -1) {
					// The stored chapter name is the line with every "####" removed, so
					// "####Chapter 1" becomes "Chapter 1".
					String name = tmpStr.replaceAll("####", "");
					word = name;
					success = 1;
					GrobalVar.setNoIndex(false);
					// Once any heading is found the index buttons become valid, and this is saved
					// so the next launch shows them directly.
					sp.edit().putBoolean("noIndex", false).commit();
					
					try {
						db.execSQL("insert into indexhelper (path ,begin,word) values (?,?,?)",
								new String[] { mPath, begin + "", name });
					} catch (SQLException e) { // 插入数据库异常，把success标志置2.
						success = 2;
						break;
					} catch (Exception e) { // 捕获其它异常.
						success = 2;
						break;
					}
				}
				// Moves begin to the start of the line about to be read, so a heading found on it
				// records its own offset.
				begin = len; // 记录当前章节在整个文本的位置. 
				tmpStr = br.readLine();
				if (tmpStr == null) {
					break;
				}
				if(tmpStr.equals("")){
					len += 2;
				}else{
					len += tmpStr.getBytes(GrobalVar.getCharsetName()).length + 2;
				}
			}
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The database is closed whether or not reading failed; the reader is closed only on
			// the normal path.
			db.close();
		}
		// This runs on the worker thread, so button changes go through the handler instead of
		// touching views here.
		if (success == 1) { //success=1,创建索引库成功。
			isInit = true;
			sp.edit().putBoolean("isInit", true).commit();
			Message message = new Message();  
            message.what = 2;  
            handler.sendMessage(message);
		}else{ // 索引库创建不成功。
			Message message = new Message();  
            message.what = 1;  
            handler.sendMessage(message);
		}
	}
	// 把工程里/res/raw/下的书复制到应用私有目录中。
	public void loadfile(){
		File path = getFilesDir();
		// Books are kept in a hidden ".system" folder under the app's private files directory.
		File ebook = new File(path + "/.system");
		if (!ebook.exists()) {
			ebook.mkdirs();
		}
		String[] strings = getResources().getStringArray(R.array.bookid);
		for(int i=0;i<strings.length;i++){
			try {
				// The target path does not depend on i, and it is saved to preferences together
				// with the charset so later launches can find the copy.
				mPath = ebook + "/"+ getString(R.string.charset);
				FileOutputStream out = new FileOutputStream(mPath);
				// Adding i to R.raw.b00001 assumes the raw ids for the listed books are
				// consecutive.
				InputStream inStream = getResources().openRawResource(R.raw.b00001+i);
				String inCharsetName = getString(R.string.charsetname);
				GrobalVar.setCharsetName(inCharsetName);
				sp.edit().putString("CharsetName", inCharsetName).commit();
				sp.edit().putString("path", mPath).commit();
				
				inStream.reset();
				InputStreamReader isr = new InputStreamReader(inStream, inCharsetName);			
				BufferedReader bufferedIn = new BufferedReader(isr);
				BufferedWriter bufferedOut = new BufferedWriter(new OutputStreamWriter(out,inCharsetName));
				String tmpStr = bufferedIn.readLine();
				while(tmpStr!=null){
					// Every line, empty or not, is written back ending in a single "\n" in the
					// same charset, so the offsets in buildIndex_new count one break per line.
					if(tmpStr.equals("")){
						tmpStr = "\n";
					}else{
						tmpStr = tmpStr+"\n";
					}
					
					bufferedOut.write(tmpStr);
					tmpStr = bufferedIn.readLine();
				}
				bufferedOut.flush();
				bufferedIn.close();
				bufferedOut.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created with the Activity on the main thread, so messages sent from the worker are handled
	 * where views may be changed.
	 */
	private Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Message 1 (no chapters or a failed scan) shows only the second start button; any
			// other value shows the start and index buttons.
			if(msg.what==1){
				btnStart.setVisibility(View.GONE);
				btnStart2.setVisibility(View.VISIBLE);		    	
		    	btnIndex.setVisibility(View.GONE);
			}else{
				btnStart.setVisibility(View.VISIBLE);		    	
			    btnIndex.setVisibility(View.VISIBLE);
			    btnStart2.setVisibility(View.GONE);
			}
			super.handleMessage(msg);
		}
		
	};
	
	class Calculater implements Runnable
    {
        @Override
        public void run()
        {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            // The top of the visible frame sits just below the status bar, so its value is the
            // status bar height.
            int statusBarHeight = rect.top;
            GrobalVar.setStatusBarHigh(statusBarHeight);
        }
    }
}
