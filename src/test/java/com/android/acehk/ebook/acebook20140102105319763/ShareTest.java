package com.android.acehk.ebook.acebook20140102105319763;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.vallenix.mobileace.StatVar;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

public class ShareTest extends AppTestSupport {

	@Test
	public void registrationRefusesEmptyFieldAndStoresSuccess() {
		Activity activity = Robolectric.buildActivity(bookIndex.class).setup().get();
		RegDialog reg = new RegDialog(activity, R.style.dialog);
		reg.show();
		((EditText) reg.findViewById(R.id.reg_username_edit)).setText("reader");
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		assertEquals("用户名和密码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(StubServer.requests().isEmpty());

		((EditText) reg.findViewById(R.id.reg_psw_edit)).setText("secret");
		StubServer.setDown(true);
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		assertEquals("注册失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		assertFalse(StatVar.getRegSatus(activity));

		StubServer.setDown(false);
		reg.findViewById(R.id.reg_ok).performClick();
		idle();
		Map<String, String> sent = StubServer.requests().get(1);
		assertEquals("/ace/register.action", sent.get("path"));
		assertEquals("reader", sent.get("userName"));
		assertTrue(StatVar.getRegSatus(activity));
		assertFalse(reg.isShowing());
	}
}
