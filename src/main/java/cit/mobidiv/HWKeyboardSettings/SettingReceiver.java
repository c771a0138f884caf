/*
 * Receives hardware keyboard broadcasts and keeps the keyboard state and alternate language in
 * system settings, then shows them in an ongoing status-bar notification. onReceive takes the
 * state and language from intent extras or stored settings, writes them back, sends the
 * "cit.mobidiv.toggle" broadcast and then posts or cancels the notification. The static fields
 * CUR_LANG, mLastSave and notification carry values from one broadcast to the next.
 * showNotification redraws the notification from stored settings alone, and onReceive calls it
 * only after nManager has been set.
 */
package cit.mobidiv.HWKeyboardSettings;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

public class SettingReceiver extends BroadcastReceiver {
	NotificationManager nManager;
	/**
	 * Static, so the throttle holds across broadcasts while the process lives. Starting at 0 means
	 * the first receive always writes.
	 */
	static long mLastSave = 0; 
	static Intent mBroadcastIntent = new Intent("cit.mobidiv.toggle");
	/**
	 * One shared notification object: onReceive and showNotification each change its icon and
	 * text, then post it again under id 1.
	 */
	static Notification notification = new Notification();
	static Intent mTempIntent = new Intent();
	static{
		notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		notification.when = 0;
	}
	
	/**
	 * Codes stored in the "hw.keyboard.lang" setting, and matched by the switch statements below.
	 */
	static final byte ENGLISH = 0,
	RUSSIAN = 1, 
	HEBREW = 2,
	ARABIC = 3,
	TURKISH = 4;
	
	/**
	 * Last known language. It survives between broadcasts and is kept when the setting is missing.
	 */
	static byte CUR_LANG = ENGLISH;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Must be set before showNotification or hideNotification run, because both use it.
		nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		boolean isMbdvKb = isMobidivKeyboard(context);
		boolean isShowNotification = isShowNotification(context);
		// The show flag acts once: it is reset to 0 here, so the next broadcast takes the normal
		// path.
		if (isShowNotification) {
			Settings.System.putInt(context.getContentResolver(), "hw.keyboard.show", 0);
		}
		
		// With both flags set, only the notification is redrawn from stored settings. The state
		// write and the toggle broadcast are skipped.
		if (isMbdvKb && isShowNotification){
			showNotification(context, intent);
			return;
		}
		
		boolean mMain;
		// Without a state extra, state and language are read from settings. A missing language
		// setting leaves CUR_LANG unchanged.
		if (!intent.hasExtra("hw.keyboard.state")){
			try{
			mMain = Settings.System.getInt(context.getContentResolver(), "hw.keyboard.state") != 0; 
			} catch (SettingNotFoundException ex){
				mMain = false;
			}
			
			try{
			CUR_LANG = (byte)Settings.System.getInt(context.getContentResolver(), "hw.keyboard.lang");
			} catch (SettingNotFoundException ex){}
			
		}
		else
			mMain = intent.getBooleanExtra("hw.keyboard.state", false);

		// Derives the language from the intent whenever it names the alternate layout, so a changed
		// layout replaces the stored language. An unmatched name stores ENGLISH.
		if (intent.hasExtra("hw.keyboard.lang")) {
			String altLang = intent.getStringExtra("hw.keyboard.lang");
			if (altLang != null) {
				CUR_LANG = ENGLISH;
				if (altLang.contains("cyrillic")) {
					CUR_LANG = RUSSIAN;
				} else if (altLang.contains("arabic")) {
					CUR_LANG = ARABIC;
				} else if (altLang.contains("hebrew")) {
					CUR_LANG = HEBREW;
				} else if (altLang.contains("turkish")) {
					CUR_LANG = TURKISH;
				}
				Settings.System.putInt(context.getContentResolver(), "hw.keyboard.lang", CUR_LANG);
			}
		}

		// Writes and broadcasts only when over 150 ms have passed since the previous write, and
		// mLastSave moves only when it writes. Receives at 0, 100 and 200 ms write at 0 and 200.
		if (System.currentTimeMillis() - mLastSave > 150) {
			Settings.System.putInt(context.getContentResolver(), "hw.keyboard.state", mMain ? 1 : 0);
			context.sendBroadcast(mBroadcastIntent);
			mLastSave = System.currentTimeMillis();
		}

		String TitleText = "";
		
		// A main state with no alternate language keeps the icon from the last update and leaves
		// the title empty.
		if (mMain) {
			switch (CUR_LANG) {
			case RUSSIAN:
				notification.icon = R.drawable.ru;
				TitleText = context.getString(R.string.russian);
				break;
			case HEBREW:
				notification.icon = R.drawable.he;
				TitleText = context.getString(R.string.hebrew);
				break;
			case TURKISH:
				notification.icon = R.drawable.tr;
				TitleText = context.getString(R.string.turkish);
				break;
			case ARABIC:
				notification.icon = R.drawable.icon;
				TitleText = context.getString(R.string.arabic);
				break;
			default:
				break;
			}

		} else {
			notification.icon = R.drawable.en;
			TitleText = context.getString(R.string.english);
		}
	
		// A nonzero "hw.keyboard.mobidiv" setting removes every notification from this app instead
		// of posting one. Id 1 matches showNotification, so each notify replaces the earlier one.
		if (!isMbdvKb){
			notification.setLatestEventInfo(context, TitleText, context.getString(R.string.state), PendingIntent.getActivity(context, 0, mTempIntent, 0));
			nManager.notify(1, notification);	
		}
		else
			nManager.cancelAll();
	}
	
	  /**
	   * Takes the state from the extra or from settings. The language is derived and stored only
	   * when the state is on; otherwise it stays ENGLISH. The state is written at once, with no
	   * 150 ms throttle.
	   */
	  private void setLang(Context context, Intent intent) {
	    boolean mMain = false;
	    int curLang = ENGLISH;

	    if (!intent.hasExtra("hw.keyboard.state")){
	      try {
	        mMain = Settings.System.getInt(context.getContentResolver(), "hw.keyboard.state") != 0;
	      } catch (SettingNotFoundException ex) {
	      }
	    }else
	      mMain = intent.getBooleanExtra("hw.keyboard.state", false);
  

	    if (mMain) {
	        String altLang = intent.getStringExtra("hw.keyboard.lang");
	        if (altLang != null) {
	          if (altLang.contains("cyrillic")) {
	            curLang = RUSSIAN;
	          } else if (altLang.contains("arabic")) {
	            curLang = ARABIC;
	          } else if (altLang.contains("hebrew")) {
	            curLang = HEBREW;
	          } else if (altLang.contains("turkish")) {
	            curLang = TURKISH;
	          }
	        }

	        Settings.System.putInt(context.getContentResolver(), "hw.keyboard.lang", curLang);
	      }
	      CUR_LANG = (byte)curLang;
	      Settings.System.putInt(context.getContentResolver(), "hw.keyboard.state", mMain ? 1 : 0);
	    
	  }
	 
	
	/**
	 * Removes the notification first, then recomputes and stores the state and language.
	 */
	private void hideNotification(Context context, Intent intent){
		nManager.cancelAll();
		setLang(context, intent);
	}
	
	/**
	 * A missing setting counts as false.
	 */
	private boolean isMobidivKeyboard(Context context){
		boolean isMobidivKeyboard;
		try{
			isMobidivKeyboard = Settings.System.getInt(context.getContentResolver(), "hw.keyboard.mobidiv") != 0; 
		} catch (SettingNotFoundException ex){
			isMobidivKeyboard = false;
		} 
		return isMobidivKeyboard;
	}
	
	/**
	 * Like isMobidivKeyboard, a missing setting reads as false.
	 */
	private boolean isShowNotification(Context context){
		boolean isShow;
		try{
			isShow = Settings.System.getInt(context.getContentResolver(), "hw.keyboard.show") != 0; 
		} catch (SettingNotFoundException ex){
			isShow = false;
		} 
		return isShow;
	}
	
	/**
	 * Uses only stored settings and ignores the intent. An off or missing state forces ENGLISH.
	 * For example, state 1 with lang 2 gives the he icon and the Hebrew title.
	 */
	private void showNotification(Context context, Intent intent){
		int lang = ENGLISH;
		boolean mMain = false;
		
		try{
			mMain = Settings.System.getInt(context.getContentResolver(), "hw.keyboard.state") != 0; 
		} catch (SettingNotFoundException ex){
			ex.printStackTrace();
		} 
		
		if (!mMain)
			lang = ENGLISH;
		else{
			try{
				// The stored int is cut to a byte, the same width as CUR_LANG.
				lang = (byte)Settings.System.getInt(context.getContentResolver(), "hw.keyboard.lang");
			} catch (SettingNotFoundException ex){
				ex.printStackTrace();
			}
		}
		
		String TitleText = "";
		// A value outside 0 to 4 matches no case. The previous icon stays and the title stays
		// empty, but CUR_LANG still takes the value.
		switch(lang){
		case ENGLISH:
			notification.icon = R.drawable.en;
			TitleText = context.getString(R.string.english);
			break;
		case RUSSIAN:
			notification.icon = R.drawable.ru;
			TitleText = context.getString(R.string.russian);
			break;
		case HEBREW:
			notification.icon = R.drawable.he;
			TitleText = context.getString(R.string.hebrew);
			break;
		case TURKISH:
			notification.icon = R.drawable.tr;
			TitleText = context.getString(R.string.turkish);
			break;
		case ARABIC:
			notification.icon = R.drawable.icon;
			TitleText = context.getString(R.string.arabic);
			break;
		}
		
		CUR_LANG = (byte)lang;
		
		notification.setLatestEventInfo(context, TitleText, context.getString(R.string.state), 
				PendingIntent.getActivity(context, 0, mTempIntent, 0));
		nManager.notify(1, notification);
	}

}
