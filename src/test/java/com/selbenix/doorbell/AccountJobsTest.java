package com.selbenix.doorbell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.selbenix.cloud.StandInCloud;
import com.selbenix.doorbell.act.FindPwdAct;
import com.selbenix.doorbell.act.LoginAct;
import com.selbenix.doorbell.act.ModifyPwdAct;
import com.selbenix.doorbell.act.UserRegistAct;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Register and reset password from the login page, with their checks. */
public class AccountJobsTest extends AppTestBase {

	static void type(Activity act, int id, String text) {
		((EditText) act.findViewById(id)).setText(text);
	}

	void toastAfter(Activity act, int button, String text) throws Exception {
		act.findViewById(button).performClick();
		// Clicking returns before the server replies, so the toast is polled for rather than read
		// once.
		waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Opens the screen behind a login page button, fills the number and asks for a code. */
	Activity open(LoginAct login, int button, Class<? extends Activity> type, String mobile, int[] ids, String sent) throws Exception {
		login.findViewById(button).performClick();
		Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		Activity act = Robolectric.buildActivity(type, started).setup().get();
		type(act, ids[0], mobile);
		toastAfter(act, ids[4], sent);
		type(act, ids[1], StandInCloud.smsCode(mobile));
		type(act, ids[2], "newpw1");
		type(act, ids[3], "newpw1");
		return act;
	}

	void backAtLoginWithTheNumber(LoginAct login, Activity act, String mobile) {
		assertTrue(act.isFinishing());
		assertEquals(100, shadowOf(act).getResultCode());
		// Result code 100 with the screen's result intent is fed back to the login page, which
		// should then show the number in its user field.
		shadowOf(login).receiveResult(new Intent(login, act.getClass()), 100, shadowOf(act).getResultIntent());
		assertEquals(mobile, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
	}

	/** No address that the app asked for (HttpConnection logs each one) carries a password. */
	static void passwordsNotInAddresses(String... pwds) throws Exception {
		// Without at least one logged address the loop below would pass without checking anything.
		assertFalse(ShadowLog.getLogsForTag("url:").isEmpty());
		for (ShadowLog.LogItem url : ShadowLog.getLogsForTag("url:")) {
			for (String pwd : pwds) {
				// Each address is searched for the hash of each password, as hash produces it.
				assertFalse(url.msg, url.msg.contains(hash(pwd)));
			}
		}
	}

	/**
	 * Index layout for both forms: 0 number, 1 code, 2 password, 3 confirmation, 4 get-code
	 * button, 5 submit button.
	 */
	static final int[] REG = { R.id.et_reg_mobile, R.id.et_reg_code, R.id.et_reg_new_pwd, R.id.et_reg_new_pwd2, R.id.btn_reg_getCode, R.id.btn_reg_ok };
	static final int[] FP = { R.id.et_fp_mobile, R.id.et_fp_code, R.id.et_fp_new_pwd, R.id.et_fp_new_pwd2, R.id.btn_fp_getCode, R.id.btn_fp_ok };

	@Test
	public void registerThenResetPasswordAndLogIn() throws Exception {
		// An 11-digit number unique per value of next, e.g. next 7 gives 13500000007.
		String mobile = String.format("135%08d", next++);
		LoginAct login = Robolectric.buildActivity(LoginAct.class).setup().get();
		Activity reg = open(login, R.id.btn_regist, UserRegistAct.class, mobile, REG, "验证码发送成功");
		toastAfter(reg, R.id.btn_reg_ok, "注册用户成功");
		backAtLoginWithTheNumber(login, reg, mobile);
		logIn(mobile, "newpw1");
		// The same flow through the find-password screen fills newpw1 first, then both password
		// fields are overwritten with other1 before submitting.
		Activity fp = open(login, R.id.btn_login_findpwd, FindPwdAct.class, mobile, FP, "验证码已发送");
		type(fp, R.id.et_fp_new_pwd, "other1");
		type(fp, R.id.et_fp_new_pwd2, "other1");
		toastAfter(fp, R.id.btn_fp_ok, "用户重置密码成功");
		backAtLoginWithTheNumber(login, fp, mobile);
		logIn(mobile, "other1");
		passwordsNotInAddresses("newpw1", "other1");
	}

	/** Fills the form, submits it and answers the message shown. */
	String check(Activity act, int[] ids, String mobile, String code, String pwd, String pwd2, int button) {
		type(act, ids[0], mobile);
		type(act, ids[1], code);
		type(act, ids[2], pwd);
		type(act, ids[3], pwd2);
		// button indexes ids, so 4 asks for a code and 5 submits; the toast is read at once, as
		// these checks answer without the server.
		act.findViewById(ids[button]).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void registerAndResetCheckTheirFields() throws Exception {
		Activity[] acts = { Robolectric.buildActivity(UserRegistAct.class).setup().get(),
				Robolectric.buildActivity(FindPwdAct.class).setup().get() };
		int[][] ids = { REG, FP };
		for (int i = 0; i < 2; i++) {
			assertEquals("手机号码不能为空！", check(acts[i], ids[i], "", "", "", "", 4));
			assertEquals("手机号码不合法！", check(acts[i], ids[i], "12345", "", "", "", 4));
			assertEquals("手机号码不合法！", check(acts[i], ids[i], "1381234567", "1", "a", "a", 5));
			assertEquals("验证码不能为空！", check(acts[i], ids[i], "13812345678", "", "a", "a", 5));
			assertEquals(i == 0 ? "密码不能为空！" : "新密码不能为空！", check(acts[i], ids[i], "13812345678", "1", "", "a", 5));
			assertEquals("确认新密码不能为空！", check(acts[i], ids[i], "13812345678", "1", "a", "", 5));
			assertEquals("两次密码输入不一致！", check(acts[i], ids[i], "13812345678", "1", "a", "b", 5));
			// After the mismatch the confirmation field is expected to have been cleared.
			assertEquals("", ((EditText) acts[i].findViewById(ids[i][3])).getText().toString());
		}
		// the server's refusal shows too
		check(acts[0], REG, "13812345678", "000000", "a", "a", 3);
		toastAfter(acts[0], R.id.btn_reg_ok, "wrong security code");
	}

	@Test
	public void modifyPasswordChecksThenChangesIt() throws Exception {
		String mobile = storedUser("pw1234");
		ModifyPwdAct act = Robolectric.buildActivity(ModifyPwdAct.class).setup().get();
		int[] ids = { R.id.et_old_password, R.id.et_new_password, R.id.et_sure_password };
		// Each row is old password, new, confirmation and expected toast; lengths 5 and 17 are
		// refused and 16 accepted, and the wrong old password is refused by the server rather than
		// the form.
		String[][] cases = { { "", "newpw1", "newpw1", "旧密码不能为空" }, { "pw1234", "", "", "新密码不能为空" },
				{ "pw1234", "12345", "12345", "请您填写6-16位长的密码" }, { "pw1234", "12345678901234567", "", "请您填写6-16位长的密码" },
				{ "pw1234", "newpw1", "", "确认密码不能为空" }, { "pw1234", "newpw1", "newpw2", "两次密码输入不一致！" },
				{ "wrong1", "newpw1", "newpw1", "wrong password" }, { "pw1234", "1234567890123456", "1234567890123456", "密码修改成功！" } };
		for (String[] c : cases) {
			for (int i = 0; i < 3; i++) {
				type(act, ids[i], c[i]);
			}
			toastAfter(act, R.id.btn_sure_modify, c[3]);
		}
		assertTrue(act.isFinishing());
		logIn(mobile, "1234567890123456");
		passwordsNotInAddresses("pw1234", "1234567890123456");
	}
}
