/*
 * Robolectric tests drive SettingReceiver by broadcasting "cit.mobidiv.keyboard" intents, then
 * check three outputs: the stored system settings, the count of "cit.mobidiv.toggle" broadcasts,
 * and notification id 1. Every helper reads or writes the same Application instance. The receiver
 * keeps static fields, so setUp resets them before each test. The tests cover both paths: one
 * where the state and language extras are sent, and one where they are missing and values come
 * from settings.
 */
package cit.mobidiv.HWKeyboardSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingReceiverTest {
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static receiver fields outlive a single test, so they are reset here to keep one test's
		// language, save time or icon from affecting the next.
		SettingReceiver.CUR_LANG = SettingReceiver.ENGLISH;
		SettingReceiver.mLastSave = 0;
		SettingReceiver.notification.icon = 0;
	}

	void send(Boolean state, String lang) {
		Intent intent = new Intent("cit.mobidiv.keyboard");
		// A null argument leaves the extra out entirely, which makes the receiver fall back to the
		// values stored in settings.
		if (state != null) intent.putExtra("hw.keyboard.state", state.booleanValue());
		if (lang != null) intent.putExtra("hw.keyboard.lang", lang);
		app.sendBroadcast(intent);
		// Idling the main looper delivers the broadcast before send returns, so assertions see the
		// receiver's effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	Notification shown() {
		// Robolectric returns null here when no notification with id 1 is posted, and the Mobidiv
		// test depends on that after a cancel.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	void assertShown(int icon, int title) {
		Notification n = shown();
		assertEquals(icon, n.icon);
		assertEquals(app.getString(title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The body text is expected to be the same state string for every language.
		assertEquals(app.getString(R.string.state), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	int setting(String name) throws Exception {
		return Settings.System.getInt(app.getContentResolver(), name);
	}

	void put(String name, int value) {
		Settings.System.putInt(app.getContentResolver(), name, value);
	}

	long toggles() {
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> "cit.mobidiv.toggle".equals(i.getAction())).count();
	}

	@Test
	public void keyboardStateStoresTogglesAndNotifiesLanguage() throws Exception {
		send(true, "ru_cyrillic_layout");
		assertEquals(1, setting("hw.keyboard.state"));
		assertEquals(SettingReceiver.RUSSIAN, setting("hw.keyboard.lang"));
		assertEquals(1, toggles());
		assertShown(R.drawable.ru, R.string.russian);
		assertEquals(Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR, shown().flags);

		// A false state with no language extra is expected to show the English icon and title.
		send(false, null);
		assertShown(R.drawable.en, R.string.english);

		send(true, "hebrew");
		assertEquals(SettingReceiver.HEBREW, setting("hw.keyboard.lang"));
		assertShown(R.drawable.he, R.string.hebrew);
	}

	@Test
	public void arabicShowsItsTitleAndTheAppIconInBothPaths() {
		send(true, "arabic");
		assertShown(R.drawable.icon, R.string.arabic);

		// The icon is cleared so that the next assertion proves the settings-only path sets it
		// again.
		SettingReceiver.notification.icon = 0;
		put("hw.keyboard.mobidiv", 1);
		put("hw.keyboard.show", 1);
		send(null, null);
		assertShown(R.drawable.icon, R.string.arabic);
	}

	@Test
	public void withoutStateExtraRestoresStateAndLanguageFromSettings() {
		put("hw.keyboard.state", 1);
		put("hw.keyboard.lang", SettingReceiver.HEBREW);
		send(null, null);
		assertShown(R.drawable.he, R.string.hebrew);
	}

	@Test
	public void mobidivKeyboardShowsStoredLanguageOnceThenCancels() throws Exception {
		put("hw.keyboard.mobidiv", 1);
		put("hw.keyboard.show", 1);
		put("hw.keyboard.state", 1);
		put("hw.keyboard.lang", SettingReceiver.TURKISH);
		send(null, null);
		assertShown(R.drawable.tr, R.string.turkish);
		// The show flag is reset to 0 after one display, so the next send at 111 expects no
		// notification.
		assertEquals(0, setting("hw.keyboard.show"));

		send(null, null);
		assertNull(shown());
	}

	@Test
	public void quickSecondReceiveKeepsStoredState() throws Exception {
		// Two back-to-back receives should leave the stored state from the first (0) and only one
		// toggle broadcast.
		send(false, "cyrillic");
		send(true, "cyrillic");
		assertEquals(0, setting("hw.keyboard.state"));
		assertEquals(1, toggles());
	}
}
