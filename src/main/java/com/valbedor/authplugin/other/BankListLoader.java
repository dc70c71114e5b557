/*
 * Fetches the supported-bank list over HTTP on a background thread and shows it in the
 * SustainBankList screen. onPreExecute puts up a non-cancelable progress dialog. doInBackground
 * issues a GET and returns the UTF-8 body only for a 200 reply. onPostExecute parses that body
 * with XmlParser, stores the list on the activity and binds it to the activity's ListView through
 * a SimpleAdapter. A null or empty body is reported as 9901 and a parse failure as 9903, and the
 * dialog is dismissed on every path.
 */
package com.valbedor.authplugin.other;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.SimpleAdapter;

import com.valbedor.authplugin.activity.SustainBankList;
import com.valbedor.authplugin.util.CPGlobaInfo;
import com.valbedor.authplugin.util.Utils;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * 银行列表获取
 */
public class BankListLoader extends AsyncTask<Void, Integer, String> {

	final SustainBankList activity;
	ProgressDialog progressDialog;

	public BankListLoader(SustainBankList activity) {
		this.activity = activity;
		progressDialog = new ProgressDialog(activity);
	}

	/**
	 * 获取银行列表
	 *
	 */
	@Override
	protected String doInBackground(Void... params) {
		// CPGlobaInfo.appSysId is concatenated directly into the query string as its only
		// parameter.
		HttpGet get = new HttpGet(ServerConfig.serverUrl + "/authBank.jsp?appSysId="
				+ CPGlobaInfo.appSysId);
		String content = null;
		HttpResponse response = null;
		BasicHttpParams httpParams = new BasicHttpParams();
		// 30000 ms caps both connecting and each socket read, so a stalled server ends in an
		// IOException and a null result.
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			response = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		StatusLine status = response.getStatusLine();
		// A non-200 status leaves content null, which onPostExecute treats the same as a network
		// failure.
		if (status.getStatusCode() == HttpStatus.SC_OK) {
			try {
				content = EntityUtils.toString(response.getEntity(),
						"UTF-8");
			} catch (ParseException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return content;
	}

	/**
	 * 显示银行列表
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPostExecute(String content) {
		if (content != null && !content.equals("")) {
			XmlParser parser = new XmlParser();
			parser.setParseMode(7);// 银行列表
			try {
				parser.parse(new StringReader(content.trim()));
				activity.setBankList(parser.getBankList());
			} catch (Exception e) {
				e.printStackTrace();
				activity.setBankList(null);
				progressDialog.dismiss();
				// The dialog is skipped when the activity is finishing, so nothing is attached to
				// a closing window.
				if (!activity.isFinishing()) {
					Utils.showResultDialog(activity, "9903", "报文解析失败", null);
				}
				return;
			}
			// Rows come from the list just stored on the activity. The adapter maps the activity's
			// list-view keys to its widget ids in the valbedor_auth_bank_item layout, which is
			// looked up by name at runtime.
			SimpleAdapter simpleAdapter = new SimpleAdapter(activity,
					activity.getBankList(), Utils.getResourceId(
							Utils.packageName, "layout",
							"valbedor_auth_bank_item"), activity
							.getListViewKey(), activity.getWidgetId());
			activity.getBankListView().setAdapter(simpleAdapter);
			progressDialog.dismiss();
		} else {
			// 若返回银行列表出错
			progressDialog.dismiss();
			if (!activity.isFinishing()) {
				Utils.showResultDialog(activity, "9901",
						"网络连接超时", null);
			}
		}
	}

	@Override
	protected void onPreExecute() {
		progressDialog.setMessage("正在获取银行列表,请稍后");
		progressDialog.setCancelable(false);
		progressDialog.show();
		super.onPreExecute();
	}

}
