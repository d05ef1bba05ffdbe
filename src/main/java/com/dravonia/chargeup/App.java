/*
 * Application entry point. onCreate starts crash reporting and eagerly creates the database and
 * app managers, and AppConfig holds process-wide values that are computed once.
 */
package com.dravonia.chargeup;

import android.os.Environment;

import com.dravonia.lib.util.DisplayUtil;
import com.dravonia.lib.hash.HashUtil;
import com.dravonia.chargeup.common.BaseApp;
import com.dravonia.chargeup.common.prefs.AppManager;
import com.dravonia.chargeup.common.prefs.HintPreferences;
import com.dravonia.chargeup.data.GreenDaoManager;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;

public class App extends BaseApp {

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		// The returned instances are discarded, so these calls exist only to create the database
		// and app managers at startup rather than on first use.
		GreenDaoManager.getInstance();
		AppManager.getInstance();
	}

	/**
	 * Interface fields are implicitly static final, so each value is computed once, when AppConfig
	 * is first touched, and never refreshed. The screen sizes and hint flags keep their first-read
	 * values, and all of them need App.self() to be available by then.
	 */
	public interface AppConfig {

		// 备份文件存放路径
		String backupPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "chargeup/backup/";

		/**
		 * Keeps the first 16 characters of the hash output.
		 */
		String appKey = HashUtil.hash("EXAMPLEDEV.CHARGEUP").substring(0, 16);

		// 屏幕宽度
		int screenWidth = DisplayUtil.getScreenWidth(App.self());

		// 屏幕高度
		int screenHeight = DisplayUtil.getScreenHeight(App.self());

		// 添加账目的提示
		boolean addAccountHint = HintPreferences.getInstance(App.self()).getFlag("add_account_hint");

		// 添加事件的提示
		boolean addEventHint = HintPreferences.getInstance(App.self()).getFlag("add_event_hint");

		// 滑动添加账目
		boolean slideAddAccountHint = HintPreferences.getInstance(App.self()).getFlag("slide_add_account_hint");

		// 上滑提示
		boolean upSlideHint = HintPreferences.getInstance(App.self()).getFlag("up_slide_hint");

		// 备注输入提示
		boolean noteInputHint = HintPreferences.getInstance(App.self()).getFlag("note_input_hint");

		// 类型选择提示
		boolean typeChooseHint = HintPreferences.getInstance(App.self()).getFlag("type_choose_hint");

		// 双重备份
		boolean doubleBackupHint = HintPreferences.getInstance(App.self()).getFlag("double_backup_hint");

		// 时间切换
		boolean timeSwitchHint = HintPreferences.getInstance(App.self()).getFlag("time_switch_hint");

		// 长按时间切换
		boolean longClickTimeSwitchHint = HintPreferences.getInstance(App.self()).getFlag("long_click_time_switch_hint");

		// 下滑到事件添加
		boolean downSlide2EventHint = HintPreferences.getInstance(App.self()).getFlag("down_slide_2_event_hint");
	}
}
