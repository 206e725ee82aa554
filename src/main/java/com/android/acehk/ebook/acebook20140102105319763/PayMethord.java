package com.android.acehk.ebook.acebook20140102105319763;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rallatec.comm.BillKey;
import com.vallenix.mobileace.AceStat;

import mm.purchasesdk.Purchase;

/**
 * The pay screen: shows the price and orders BillKey.paycode through the billing service. A paid
 * order stores PayStatus 1 in ebConfig, which unlocks the chapters from the 8th on, and reports
 * the payment to the statistics.
 */
public class PayMethord extends Activity {
	// 付费渠道：话费计费
	private static final int PAY_CHANNEL = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.paymethord);

		// The purchase object is shared through Read and created only when Read has none yet.
		if (Read.purchase == null) {
			Read.purchase = new Purchase(BillKey.APPID, BillKey.APPKEY);
		}
		TextView tvPrice = (TextView) findViewById(R.id.tvPice);
		tvPrice.setText("价格：" + BillKey.mPrice + "元");

		Button payBtn = (Button) findViewById(R.id.btnRecharge);
		payBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// PayStatus is written only when order returns true; a failed order stores
				// nothing.
				if (Read.purchase.order(BillKey.paycode)) {
					// 与Read.savePayStatus相同：付费状态存入ebConfig
					getSharedPreferences("ebConfig", MODE_PRIVATE).edit().putInt("PayStatus", 1).commit();
					// the price as written (2.2), not the float widened to 2.2000000476837
					new AceStat(PayMethord.this).PayforEbook(PAY_CHANNEL,
							Double.parseDouble(String.valueOf(BillKey.mPrice)));
					Toast.makeText(PayMethord.this, "付费成功，后续章节已开启", Toast.LENGTH_SHORT).show();
					// The screen closes only on success; after a failure it stays open for another
					// try.
					finish();
				} else {
					Toast.makeText(PayMethord.this, "付费未成功，后续章节仍未开启", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
