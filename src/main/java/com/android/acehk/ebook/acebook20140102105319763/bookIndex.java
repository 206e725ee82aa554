package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatec.comm.BillKey;
import com.rallatec.comm.GrobalVar;

import java.util.ArrayList;

public class bookIndex extends Activity {
	private ListView indexList;
	private IndexHelper indexHelper;
	private ArrayList<String> slist = null;
	private ArrayList<Integer> ilist = null;
	/**
	 * Static, so the offset of the last tapped entry is shared by every instance of this screen.
	 */
	private static int begin;
	private IndexAdapter indexAdapter;
	private int REQUEST_CODE_READ = 0;
	private int isPayed = 0;
	private SharedPreferences sp;
	private Intent it;
	private static String bookPath = null;
	private boolean isInit =  false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myindex);

		indexHelper = new IndexHelper(this);
		indexList = (ListView) findViewById(R.id.indexId);
		
		//从sp中获取路径和支付状态
		sp = getSharedPreferences("ebConfig", MODE_PRIVATE);
		isPayed = sp.getInt("PayStatus", 0);
		bookPath = sp.getString("path", null);
		isInit = sp.getBoolean("isInit", false);
		// When the init flag is false, no adapter or click listener is set, so the list stays
		// empty.
		if(isInit){
			loadIndexAdapter();
		}
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_MENU) {
	        //创建所需响应的Intent对象  
	        it = new Intent();  
	        //使用setClass方法构造相应的Intent
			it.setClass(this, copyright.class);
			//启动Intent
			startActivity(it);
	        
		}
		return super.onKeyUp(keyCode, event);
	}
	
	public void loadIndexAdapter(){
		loadIndex();
		// The adapter and the restored selection are set up only on the first call. Later calls
		// reload slist and ilist, but the adapter keeps the list it was first given.
		if(indexAdapter == null){
			indexAdapter = new IndexAdapter(this,slist);
			indexList.setAdapter(indexAdapter);
			if(slist != null && slist.size()>0)
			{
				// Scrolls back to the position saved by the last tap in GrobalVar.
				indexList.setSelection(GrobalVar.getLoginTag());
			}
		}
		indexList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// ilist and slist are parallel lists filled row by row, so one position indexes
				// both.
				begin = ilist.get(position);
				GrobalVar.setLoginTag(position);
				indexAdapter.notifyDataSetInvalidated();
				isPayed =sp.getInt("PayStatus", 0);
				// With mPayItem at 8, position 6 gives 7, which is below 8, so that entry is free.
				// Position 7 gives 8, so it and every later entry need PayStatus 1.
				if(isPayed !=1 && position+1 >= BillKey.mPayItem)
				{
					Intent it = new Intent();
					it.setClass(bookIndex.this, PayMethord.class);
					startActivity(it);
				}
				else{
					if (begin >= 0) {
						begin = changeBegin(begin);
						// The key is built by string concatenation, so a null bookPath gives the
						// key "nullbegin".
						sp.edit().putInt(bookPath + "begin", begin).commit();
					}
					it = new Intent();
					it.setClass(bookIndex.this, AppPageActivity.class);
					it.putExtra("bookPath", bookPath);//put paths
					//put slist & ilist
					it.putExtra("ilist", ilist);
					it.putExtra("slist", slist);
					
					it.putExtra("indexNUm", position);// 出现索引号
					startActivityForResult(it, REQUEST_CODE_READ);
				}
			}
			});
	}
	
	// 弹出对话框
		protected void dialog() {
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
			/* 从R.layout.alert_dialog_text_entry中取出价格组件，并设置价格 */
			TextView textPrice = (TextView) textEntryView.findViewById(R.id.tvPice);textPrice.setText(String.valueOf(BillKey.mPrice));
			new AlertDialog.Builder(bookIndex.this).setTitle(R.string.dialog_title).setView(textEntryView)
			.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int whichButton) {
					Intent it = new Intent();
					it.setClass(bookIndex.this, PayMethord.class);
					startActivity(it);
				}
				}).setNegativeButton(R.string.dialog_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int whichButton) {
					}
					}).create().show();
				}

	public void loadIndex() {
		SQLiteDatabase db = indexHelper.getReadableDatabase();
		String[] col = { "begin", "word" };
		Cursor cur = db.query("indexhelper", col, null, null, null, null, null);
		int num = cur.getCount();
		// On an empty table the lists keep their earlier values, which are null if nothing was
		// loaded before.
		if (num == 0) {
			Toast.makeText(bookIndex.this, "该书还没有标识目录", Toast.LENGTH_SHORT).show();
		} else {
			slist = new ArrayList<String>();
			ilist = new ArrayList<Integer>();
			while (cur.moveToNext()) {
				 String indexWord = cur.getString(cur.getColumnIndex("word"));
				 int indexBegin = cur.getInt(cur.getColumnIndex("begin"));
				 slist.add(indexWord);ilist.add(indexBegin);
			}
		}
		// The database is closed before the cursor, after all rows have been read.
		db.close();
		cur.close();
	}

	public void insertDb(String bookPath, int begin, String word) {
		SQLiteDatabase db = indexHelper.getWritableDatabase();
		try {
			// begin is passed as a string bind argument alongside the path and word.
			db.execSQL("insert into indexhelper (path ,begin,word) values (?,?,?)", new String[]{bookPath, "" + begin, word });
		} catch (SQLException e) {
			Toast.makeText(this, "创建目录失败", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "创建目录失败", Toast.LENGTH_SHORT).show();
		} finally {
			db.close();
		}
	}

	// round begin up to the next multiple of 4
	public int changeBegin(int begin) {
		// The value is rounded up to a multiple of 4: 5 becomes 8, 6 becomes 8, 7 becomes 8, and 8
		// stays 8. A negative value gives a remainder of 0 or below, so it is returned unchanged.
		if (begin % 4 == 1) {
			begin += 3;
		} else if (begin % 4 == 2) {
			begin += 2;
		} else if (begin % 4 == 3) {
			begin += 1;
		}
		return begin;
	}
	
	
	
	// to deal with the intent of this activity
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
            // Get the bundle  
            if(requestCode == REQUEST_CODE_READ && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();  
            // Extract the data...  
	            if(bundle != null) {
		            String close = bundle.getString("close");
		            // The reader asks this index to close by returning a "close" extra that ends
		            // in "closelastindex".
		            if(close!= null&& close.endsWith("closelastindex"))
		            {
		            	finish();
		            }	
	            }
            }
	}
	

}
