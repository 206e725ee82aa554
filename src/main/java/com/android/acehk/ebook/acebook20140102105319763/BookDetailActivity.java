/*
 * Shows one book's details, received as Intent extras, and lets the user start its download.
 * onCreate inflates the book_details layout, then initView binds the views, and only then does
 * setData fill them; setData run earlier would find null views. The back button finishes the
 * activity. The download button starts a DownloadApkAutoSetup task with the URL extra and shows a
 * toast. The cover is fetched by ImageDownloader into a cache path.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.utils.ace.ImageDownloader;
import com.utils.ace.OnImageDownload;

public class BookDetailActivity extends Activity{
	private TextView detailsTx;
	private TextView nameTx;
	private TextView pbTimeTx;
	private ImageView imageView;
	private Button downloadBtn;
	private TextView authorTx;
	private Button backBtn;
    private TextView downloadCountTx;	
	private TextView fileSizeTx;
	private TextView bookPriceTx;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_details);	
		initView();
		setData();
		
	}
	
	private void initView(){
		nameTx =(TextView) findViewById(R.id.details_name);
		authorTx =(TextView) findViewById(R.id.details_author);
		detailsTx =(TextView) findViewById(R.id.details_txt);
		// Lets a long description scroll inside its own TextView.
		detailsTx.setMovementMethod(ScrollingMovementMethod.getInstance());
		pbTimeTx =(TextView) findViewById(R.id.details_time);
		imageView=(ImageView)findViewById(R.id.details_img);
		downloadBtn=(Button)findViewById(R.id.download_btn);
		backBtn=(Button)findViewById(R.id.back_btn);
		downloadCountTx =(TextView) findViewById(R.id.details_download_count);
		fileSizeTx =(TextView) findViewById(R.id.details_file_size);
		bookPriceTx =(TextView) findViewById(R.id.details_price);
	}
	
	private void setData(){		
		Intent intent = getIntent();
		// These keys must match the ones the launching code puts; a missing extra comes back null,
		// and in the prefixed lines below string concatenation then shows the text "null" after
		// the label.
		String name= intent.getStringExtra("bookName");
		String details= intent.getStringExtra("bookDes");
		String pbTime= intent.getStringExtra("bookPbTime");
		String author= intent.getStringExtra("bookauthor");
		String bookPrice= intent.getStringExtra("bookPrice");
		String fileSize= intent.getStringExtra("bookSize");
		String downloadCount= intent.getStringExtra("bookDownloadCount");
		// Declared final so the anonymous click listener below can capture it.
		final String bookDownloadURL= intent.getStringExtra("bookDownloadUrl");

		String imageUrl= intent.getStringExtra("imageUrl");
		
		nameTx.setText(name);
		detailsTx.setText(details);
		pbTimeTx.setText(getString(R.string.book_create_time)+pbTime);
		authorTx.setText(getString(R.string.book_author)+author);
		downloadCountTx.setText(getString(R.string.book_download_count)+downloadCount);
		fileSizeTx.setText(getString(R.string.book_size)+fileSize);
		bookPriceTx.setText(getString(R.string.book_price)+bookPrice);
		
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		downloadBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//下载文件
		    	DownloadApkAutoSetup daasTask = new DownloadApkAutoSetup(BookDetailActivity.this);
		    	// Each click creates and runs a new task, so clicking twice starts two downloads.
		    	daasTask.execute(bookDownloadURL);
		    	Toast.makeText(BookDetailActivity.this, getString(R.string.book_begin_download)+bookDownloadURL, Toast.LENGTH_SHORT).show();
			}
		});
		
		ImageDownloader mDownloader =new ImageDownloader();
		String path="/adEbook/coverCache";
		// The success callback is empty, so showing the bitmap is left to imageDownload, which is
		// given the view itself.
		OnImageDownload imgListDownloadListener=new OnImageDownload(){
			@Override
			public void onDownloadSucc(Bitmap bitmap, String c_url,
					ImageView mimageView) {
			}
		};
		imageView.setTag(imageUrl);
		mDownloader.imageDownload(imageUrl,imageView,path,this,imgListDownloadListener);
		
	}	
}
