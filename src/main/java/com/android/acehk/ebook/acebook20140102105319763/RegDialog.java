/*
 * Registers the user in two steps: the OK click trims both fields and refuses empty ones with a
 * toast, then RegTask posts them off the main thread. doInBackground turns every failure into
 * false, whether it is a non-200 status, a network error or a reply whose "result" is not "1".
 * onPostExecute then runs back on the main thread and either saves the status and closes the
 * dialog, or shows a toast and leaves the dialog open for another try.
 */
package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.vallenix.mobileace.StatVar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The registration dialog: user name and password are posted to the bookstore, and a result of
 * "1" stores the registration status, so the reader stops asking.
 */
public class RegDialog extends Dialog {
	private static final String TAG = "RegDialog";
	static final String urlreg = "http://www.bookstore.example/ace/register.action";
	private EditText userNameEdit;
	private EditText pswEdit;

	public RegDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg);
		userNameEdit = (EditText) findViewById(R.id.reg_username_edit);
		pswEdit = (EditText) findViewById(R.id.reg_psw_edit);
		Button okBtn = (Button) findViewById(R.id.reg_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String userName = userNameEdit.getText().toString().trim();
				String psw = pswEdit.getText().toString().trim();
				if (userName.length() == 0 || psw.length() == 0) {
					Toast.makeText(getContext(), "用户名和密码不能为空", Toast.LENGTH_SHORT).show();
					return;
				}
				// The arguments reach doInBackground in this order: args[0] is the address,
				// args[1] the user name and args[2] the password. A click while a task is still
				// running starts another task.
				new RegTask().execute(urlreg, userName, psw);
			}
		});
	}

	private class RegTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... args) {
			HttpPost postMethod = new HttpPost(args[0]);
			HttpParams httpParams = new BasicHttpParams();
			// Both limits are 60000 ms: one minute to connect, and one minute of silence while
			// reading.
			HttpConnectionParams.setConnectionTimeout(httpParams, 60000);
			HttpConnectionParams.setSoTimeout(httpParams, 60000);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("userName", args[1]));
			params.add(new BasicNameValuePair("password", args[2]));
			try {
				postMethod.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse = new DefaultHttpClient(httpParams).execute(postMethod);
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					return false;
				}
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				// getString throws when the key is missing, and the constructor throws on a body
				// that is not JSON; both cases end in the catch and return false.
				return "1".equals(new JSONObject(result).getString("result"));
			} catch (Exception e) {
				Log.e(TAG, "register failed", e);
				return false;
			} finally {
				// Runs on every return, the failures included, so the request is released whatever
				// the outcome.
				postMethod.abort();
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (success) {
				StatVar.setRegSatus(getContext(), true);
				Toast.makeText(getContext(), "注册成功", Toast.LENGTH_SHORT).show();
				dismiss();
			} else {
				Toast.makeText(getContext(), "注册失败，请稍后再试", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
