/*
 * Shows a paged list of books that it fetches by POSTing a page index, a page size and the app id
 * to Util.REQUEST_URL, and opens a detail screen when a book is tapped. onCreate starts the first
 * LoadMoreBookListAsyncTask for page 0; after that, the scroll listener calls loadMoreData, which
 * advances pageIndex and starts another task. Each task parses the JSON reply into AdBookInfo
 * entries and appends them to adBookList, which backs the ListAdapter. If a request fails, the
 * task moves pageIndex back so the same page is asked for again. The activity and its inner task
 * share the fields pageIndex, totalPage and isLoading.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallatec.comm.BillKey;
import com.utils.ace.GetCachedData;
import com.utils.ace.Util;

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
import org.json.JSONArray;
import org.json.JSONObject;

public class BookListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Grows by one page of entries per successful reply and is the list handed to ListAdapter, so
	 * rows and indexes in onItemClick follow this list.
	 */
	private List<AdBookInfo> adBookList = new ArrayList<AdBookInfo>();
	/**
	 * Zero-based. Page 0 is the only reply that sets the totals and creates the adapter and
	 * footer.
	 */
	private int pageIndex = 0;
	/**
	 * Books per page: it is sent as "limit" and is also the divisor for totalPage.
	 */
	private int limit = 5;
	private int totalItem = 0;
	/**
	 * Stays 0 until the first page is parsed, so loadMoreData's test pageIndex < totalPage - 1
	 * fails until then.
	 */
	private int totalPage = 0;
	private ListView bookListview;
	private ListAdapter listAdapter;
	private View loadMoreView;
	private TextView loadMoreText;
	private ProgressBar loadProgressBar;
	/**
	 * Stops the scroll listener from starting a second request while one is running. It is cleared
	 * in onPostExecute, or in showLoadMoreViewFinish when no request is started.
	 */
	private boolean isLoading = false;
	private String apkName = "";

	private ProgressBar loadListPb;
	private TextView loadListText;
	private View loadListCueLayout;

	GetCachedData ccd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_list_main);

		initView();

		// Must be set before execute, because postLoadMenu reads apkName when it builds the form
		// on the background thread.
		apkName = BillKey.apkName;
		LoadMoreBookListAsyncTask loadBookListAsyncTask = new LoadMoreBookListAsyncTask();
		loadBookListAsyncTask.execute(Util.REQUEST_URL);
	}

	private void initView() {
		ccd = new GetCachedData(getApplicationContext());
		bookListview = (ListView) findViewById(R.id.book_list);
		bookListview.setOnItemClickListener(this);

		loadMoreView = View
				.inflate(this, R.layout.book_list_loadingmore, null);
		loadProgressBar = (ProgressBar) loadMoreView
				.findViewById(R.id.load_more_pb);
		loadMoreText = (TextView) loadMoreView
				.findViewById(R.id.load_more_message);

		loadListCueLayout = findViewById(R.id.load_list_layout);
		loadListText = (TextView) findViewById(R.id.load_list_message);
		loadListPb = (ProgressBar) findViewById(R.id.load_list_pb);

		// This cue stays visible until the first reply. onPostExecute hides it, except when page 0
		// fails and getCacheJSONData returns an empty string.
		loadListCueLayout.setVisibility(View.VISIBLE);
		loadListPb.setVisibility(View.VISIBLE);
		loadListText.setText(getString(R.string.load_more_book));

		bookListview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a touch-driven scroll is checked; a fling or an idle state never starts a
				// load. Once the footer is added, the last position is the footer row, so reaching
				// it starts the next page.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					if (bookListview.getLastVisiblePosition() == bookListview
							.getCount() - 1 && (!isLoading)) {
						loadMoreData();
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
	}

	/**
	 * Example with totalPage 3: calls move pageIndex from 0 to 1 and then 1 to 2, each starting a
	 * task. At 2, the test 2 < 2 fails, so the finished message is shown instead.
	 */
	private void loadMoreData() {
		isLoading = true;

		Log.i("load_booklist", pageIndex + "--<pageIndex>>>totalpage"
				+ totalPage);

		if (pageIndex < totalPage - 1) {
			pageIndex++;
			showLoadMoreView();
			LoadMoreBookListAsyncTask loadBookListAsyncTask = new LoadMoreBookListAsyncTask();
			loadBookListAsyncTask.execute(Util.REQUEST_URL);
		} else {
			showLoadMoreViewFinish();
		}

	}

	/**
	 * Returns the footer to its idle state, with the scroll prompt text and the spinner hidden. It
	 * also undoes the -2000 padding set when the footer is first added.
	 */
	private void hideLoadMoreView() {
		loadMoreView.setVisibility(View.VISIBLE);
		loadProgressBar.setVisibility(View.GONE);
		loadMoreView.setPadding(0, 15, 0, 15);
		loadMoreText.setText(getString(R.string.load_more_book_scroll));
	}

	private void showLoadMoreView() {
		loadMoreView.setVisibility(View.VISIBLE);
		loadMoreView.setPadding(0, 15, 0, 15);
		loadProgressBar.setVisibility(View.VISIBLE);
		loadMoreText.setText(getString(R.string.load_more_book));
	}

	/**
	 * Also clears isLoading, because this branch starts no task that would clear it.
	 */
	private void showLoadMoreViewFinish() {
		isLoading = false;
		loadMoreView.setVisibility(View.VISIBLE);
		loadMoreView.setPadding(0, 15, 0, 15);
		loadProgressBar.setVisibility(View.GONE);
		loadMoreText.setText(getString(R.string.load_more_finish));
	}

	/**
	 * Changes only the footer. Rolling pageIndex back is left to the caller.
	 */
	private void showLoadMoreViewFailed() {
		loadMoreView.setVisibility(View.VISIBLE);
		loadMoreView.setPadding(0, 15, 0, 15);
		loadProgressBar.setVisibility(View.GONE);
		loadMoreText.setText(getString(R.string.load_more_failed));
	}

	/**
	 * statusCode is written by postLoadMenu on the background thread and read by onPostExecute on
	 * the UI thread once the task ends.
	 */
	public class LoadMoreBookListAsyncTask extends
			AsyncTask<String, Void, String> {

		private int statusCode = 0;

		@Override
		protected void onPostExecute(String result) {
			// Cleared before any branch, so every outcome lets the next scroll try again.
			isLoading = false;

			// On any status other than 200, page 0 falls back to the text from getCacheJSONData.
			// If that is empty, the failure shows in the full-screen cue and the method returns,
			// leaving the cue up. If it is not empty, it is parsed and the failed footer text is
			// still shown.
			if (statusCode != 200) {
				if (pageIndex == 0) {
					if (!ccd.getCacheJSONData().equals("")) {
						setJSONDataToList(ccd.getCacheJSONData());
					} else {
						loadListCueLayout.setVisibility(View.VISIBLE);
						loadListPb.setVisibility(View.GONE);
						loadListText.setText(getString(R.string.load_list_failed));
						return;
					}
				}
				// Example: the request for page 2 fails, so pageIndex goes back to 1, and the next
				// scroll advances it to 2 again.
				if (pageIndex > 0) {
					pageIndex--;
				}
				showLoadMoreViewFailed();
			} else {
				setJSONDataToList(result);
			}

			loadListCueLayout.setVisibility(View.GONE);

		}

		private void setJSONDataToList(String result) {
			try {
				JSONObject webResult = new JSONObject(result);
				if (pageIndex == 0) {
					totalItem = webResult.getInt("totalItem");

					// Ceiling division. For example, totalItem 12 with limit 5 gives remainder 2,
					// so totalPage is 3; totalItem 10 gives exactly 2.
					int remainder = totalItem % limit;

					if (remainder == 0) {
						totalPage = totalItem / limit;
					} else {
						totalPage = (totalItem / limit) + 1;
					}
				}

				// A missing key in any entry throws and skips the rest of the page. Entries
				// already added in this loop stay in adBookList.
				JSONArray appList = webResult.getJSONArray("recommendEbkList");
				for (int i = 0; i < appList.length(); i++) {
					JSONObject jobj = appList.getJSONObject(i);
					AdBookInfo adbook = new AdBookInfo();
					adbook.setBookCoverUrl(Util.HOME_URL_BOOK_COVER
							+ jobj.getString("bookcover"));
					adbook.setBookname(jobj.getString("bookname"));
					adbook.setBookDetails(jobj.getString("bookDes"));
					adbook.setPbTime(jobj.getString("createTime"));
					adbook.setBookauthor(jobj.getString("bookauthor"));
					adbook.setBookSize(jobj.getString("bookSize"));
					adbook.setBookDownloadCount(jobj.getString("purchaseCount"));
					adbook.setBookPrice(jobj.getString("price"));
					adbook.setBookUploader(jobj.getString("creater"));
					adbook.setBookDownloadUrl(Util.DOWNLOAD_APK_PREFIX_URL
							+ jobj.getString("bookUrl"));

					adBookList.add(adbook);
				}

			} catch (Exception e) {
				e.printStackTrace();
				if (pageIndex > 0) {
					// as a failed reply: the same page is asked for again on the next scroll
					pageIndex--;
					showLoadMoreViewFailed();
				}
				return;
			}
			// The footer is added before setAdapter, which older ListView versions require. The
			// -2000 padding keeps it collapsed until hideLoadMoreView resets it to 15.
			if (pageIndex == 0) {
				listAdapter = new ListAdapter(getApplicationContext(),
						adBookList, BookListActivity.this, bookListview);
				loadMoreView.setPadding(0, -2000, -2000, 0);
				bookListview.addFooterView(loadMoreView);

				bookListview.setAdapter(listAdapter);
				hideLoadMoreView();
			} else {
				// Later pages were appended to adBookList, the same list given to the adapter on
				// page 0, so a notify refreshes the rows.
				listAdapter.notifyDataSetChanged();
				hideLoadMoreView();
			}
		}

		@Override
		protected String doInBackground(String... urls) {
			Log.i("loadDemo", "loadDemo-doInBackground");
			String response;
			try {
				response = postLoadMenu(urls[0]);
			} catch (Exception e) {
				response = "Unable to retrieve web page. URL may be invalid.";
				e.printStackTrace();
			}
			return response;
		}

		private String postLoadMenu(String urlAPI) throws Exception {
			Log.i("loadDemo", "loadDemo-postLoadMenu");
			HttpPost httpPost = new HttpPost(urlAPI);
			String returnString = "";
			// Both limits are in milliseconds: 5 seconds to connect and 5 seconds between reads.
			int timeoutConnection = 5000;
			int timeoutSocket = 5000;

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Reads pageIndex at send time; loadMoreData has already advanced it for the page
			// being requested.
			params.add(new BasicNameValuePair("pageIndex", pageIndex + ""));
			params.add(new BasicNameValuePair("limit", limit + ""));
			params.add(new BasicNameValuePair("appGuid", apkName + ""));

			try {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpClient client = new DefaultHttpClient(httpParameters);

				HttpResponse response = client.execute(httpPost);

				// The status is recorded before the body is read. A non-200 body is still returned
				// but is not parsed by onPostExecute.
				statusCode = response.getStatusLine().getStatusCode();
				HttpEntity httpEntity = response.getEntity();

				returnString = retrieveInputStream(httpEntity);
			} catch (Exception e) {
				// Any network or read error yields this non-JSON text, and statusCode 0 marks it
				// as a failure.
				statusCode = 0;
				returnString = "Fail: ";
			} finally {
				// Runs on success and on failure, releasing the request's connection either way.
				httpPost.abort();
			}

			return returnString;
		}

		protected String retrieveInputStream(HttpEntity httpEntity) throws IOException {
			// The declared length sizes both the buffer and each read. An unknown length (-1)
			// falls back to 10000 chars; for example, a 2048-byte body gives a 2048-char buffer.
			int length = (int) httpEntity.getContentLength();
			if (length < 0) {
				length = 10000;
			}
			StringBuffer stringBuffer = new StringBuffer(length);
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						httpEntity.getContent(), "UTF-8");
				char buffer[] = new char[length];
				int count;
				// Each read asks for at most length characters, the size of the buffer.
				while ((count = inputStreamReader.read(buffer, 0, length)) > 0) {
					stringBuffer.append(buffer, 0, count);
				}
			} catch (IllegalStateException e) {

			} catch (IOException e) {
				// thrown on, so that a cut-off body is not taken for a whole one
				throw e;
			}
			return stringBuffer.toString();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// the footer "load more" row has no book behind it
		if (position >= adBookList.size()) {
			return;
		}

		Intent intent = new Intent();

		// Each detail screen field travels as a String extra read from the tapped entry.
		intent.putExtra("bookName", adBookList.get(position).getBookname());
		intent.putExtra("bookDes", adBookList.get(position).getBookDetails());
		intent.putExtra("bookauthor", adBookList.get(position).getBookauthor());
		intent.putExtra("bookPbTime", adBookList.get(position).getPbTime());
		intent.putExtra("imageUrl", adBookList.get(position).getBookCoverUrl());
		intent.putExtra("bookDownloadUrl", adBookList.get(position).getBookDownloadUrl());
		intent.putExtra("bookPrice", adBookList.get(position).getBookPrice());
		intent.putExtra("bookDownloadCount", adBookList.get(position).getBookDownloadCount());
		intent.putExtra("bookSize", adBookList.get(position).getBookSize());
		intent.setClass(this, BookDetailActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Empties the shared list when the activity is torn down.
		adBookList.clear();
	}

}
