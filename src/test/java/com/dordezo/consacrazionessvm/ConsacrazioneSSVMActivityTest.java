/*
 * Robolectric tests that drive the prayer activity through its real window. They check the
 * language menu, the saved and system-chosen language, sharing, reading aloud, mailing and the
 * about box. Each test builds the activity with start() and acts only through menu picks, clicks
 * and init callbacks. After each step the main looper is drained with idle(). Results are read
 * from the views, toasts, the latest dialog, intents the shadows recorded as started, and the
 * shadow speech engine.
 */
package com.dordezo.consacrazionessvm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ActionMenuView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConsacrazioneSSVMActivityTest {

	/**
	 * Expected title when English is in force, whether by default or as the fallback for an
	 * unsupported system language.
	 */
	private static final String EN_TITLE = "Act of Consecration to Mary";

	/**
	 * setup() takes the activity through create, start and resume; the idle() after it runs work
	 * posted to the main looper, so the text views are filled before a test reads them.
	 */
	private ConsacrazioneSSVMActivity start() {
		ConsacrazioneSSVMActivity activity = Robolectric.buildActivity(ConsacrazioneSSVMActivity.class)
				.setup().get();
		idle();
		return activity;
	}

	/**
	 * Runs every task queued on the shadowed main looper; tests call it after each action so
	 * posted UI work has happened before asserting.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a menu item as a tap does: through the window's options panel. */
	private static void pick(ConsacrazioneSSVMActivity activity, int id) {
		// The assertTrue makes a menu id the panel does not handle fail the test, instead of
		// quietly changing nothing.
		assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
		idle();
	}

	private static String text(ConsacrazioneSSVMActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Depth-first, pre-order search that also tests the root itself; it returns the first view of
	 * the given type, or null when the tree has none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the overflow menu, as a user does before looking at the checked language. */
	private static boolean checked(ConsacrazioneSSVMActivity activity, int id) {
		// The menu is opened first so the ActionMenuView exists in the decor view; the check mark
		// is then read from that bar's own menu.
		activity.openOptionsMenu();
		idle();
		ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
		return bar.getMenu().findItem(id).isChecked();
	}

	@Test
	public void startShowsTheEnglishPrayerRendered() {
		ConsacrazioneSSVMActivity activity = start();

		assertEquals("Prayer", activity.getSupportActionBar().getTitle().toString());
		assertEquals(EN_TITLE, text(activity, R.id.txtTitle));
		String prayer = text(activity, R.id.txtMessage);
		assertTrue(prayer, prayer.startsWith("O Mary, Virgin and Mother,\nI consecrate myself"));
		assertFalse(prayer.contains("<"));
	}

	@Test
	public void languageMenuChangesTheTextAndKeepsTheChoice() {
		ConsacrazioneSSVMActivity activity = start();
		// On first start, with the default locale, English is the checked language.
		assertTrue(checked(activity, R.id.mnuLangEn));

		pick(activity, R.id.mnuLangIt);
		assertEquals("Atto di consacrazione a Maria", text(activity, R.id.txtTitle));
		assertEquals("Language changed", ShadowToast.getTextOfLatestToast());
		pick(activity, R.id.mnuLangJa);
		assertEquals("聖母マリアへの奉献", text(activity, R.id.txtTitle));
		assertTrue(text(activity, R.id.txtMessage).startsWith("おとめ"));
		assertTrue(checked(activity, R.id.mnuLangJa));

		// A fresh activity opens in Japanese, so the choice made through the menu outlives the
		// activity instance.
		assertEquals("聖母マリアへの奉献", text(start(), R.id.txtTitle));
	}

	@Test
	public void defaultLanguageFollowsASupportedSystemLanguage() {
		// A supported system language such as Italian becomes the default; Russian is unsupported
		// and falls back to English.
		Locale.setDefault(new Locale("it"));
		assertEquals("Atto di consacrazione a Maria", text(start(), R.id.txtTitle));
		Locale.setDefault(new Locale("ru"));
		assertEquals(EN_TITLE, text(start(), R.id.txtTitle));

		Locale.setDefault(new Locale("ar"));
		ConsacrazioneSSVMActivity activity = start();
		TextView message = (TextView) activity.findViewById(R.id.txtMessage);
		assertEquals("تكريس للعذراء مريم", text(activity, R.id.txtTitle));
		assertTrue(message.getText().toString().startsWith("يا مريم"));
		// Arabic text is right-aligned; after switching to German the same TextView is
		// left-aligned again, so gravity is reset on every language change.
		assertEquals(Gravity.RIGHT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		pick(activity, R.id.mnuLangDe);
		assertEquals("Weihe an Maria", text(activity, R.id.txtTitle));
		assertEquals(Gravity.LEFT, message.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
	}

	@Test
	public void shareTargetGetsThePlainPrayerOnce() {
		// The share target is registered for ACTION_SEND with text/plain before start(), so the
		// chooser opened from the action bar lists it.
		ComponentName target = new ComponentName("org.example.notes", "org.example.notes.Share");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(target);
		packages.addIntentFilterForActivity(target, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ConsacrazioneSSVMActivity activity = start();
		pick(activity, R.id.mnuLangFr);

		activity.getWindow().getDecorView()
				.findViewById(com.actionbarsherlock.R.id.abs__expand_activities_button).performClick();
		idle();
		// The chooser opens as a popup window; its first list row is the registered target, and
		// clicking it starts the share intent.
		ListView list = find(app.getLatestPopupWindow().getContentView(), ListView.class);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		idle();

		Intent sent = app.getNextStartedActivity();
		assertEquals(target, sent.getComponent());
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("Consecration to Mary", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = sent.getStringExtra(Intent.EXTRA_TEXT);
		// The shared body is the French title followed by the prayer, with lines separated by
		// carriage returns and the markup stripped.
		assertTrue(body, body.startsWith("Acte de consécration à Marie\rÔ Marie, Vierge et Mère,\rje me"));
		assertFalse(body.contains("<"));
		// getNextStartedActivity removes each intent it returns, so null here proves the share was
		// started only once.
		assertNull(app.getNextStartedActivity());
	}

	/**
	 * Returns the shadow of the most recently created engine; after a second read-aloud pick this
	 * is the newer engine.
	 */
	private static ShadowTextToSpeech engine() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertNotNull(tts);
		return shadowOf(tts);
	}

	@Test
	public void readAloudSpeaksThePlainPrayerInTheCurrentLanguage() {
		ConsacrazioneSSVMActivity activity = start();
		pick(activity, R.id.mnuLangEs);
		// Spanish must be registered as available on the shadow engine, or setting the language
		// would fail as in the warning test.
		ShadowTextToSpeech.addLanguageAvailability(new Locale("es"));

		pick(activity, R.id.mnuReadPrayer);
		// The shadow engine does not call its init listener, so the test calls it by hand to
		// simulate a successful start.
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);

		assertEquals(new Locale("es"), engine().getCurrentLanguage());
		String spoken = engine().getLastSpokenText();
		// Title and lines are spoken with no separators between them, as in "María" followed
		// directly by "Oh".
		assertTrue(spoken, spoken.startsWith("Acto de consagración a MaríaOh María, Virgen y Madre,hoy"));
		assertFalse(spoken.contains("<"));
	}

	@Test
	public void readAloudWarnsOfAMissingLanguageAndAFailedEngine() {
		ConsacrazioneSSVMActivity activity = start();

		// English was never registered as available, so after a successful init the activity shows
		// a warning and speaks nothing.
		pick(activity, R.id.mnuReadPrayer);
		engine().getOnInitListener().onInit(TextToSpeech.SUCCESS);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The speech engine has no voice for this language.", shadowOf(dialog).getMessage());
		assertEquals(R.drawable.ic_dialog_warning, shadowOf(dialog).getIconId());
		assertNull(engine().getLastSpokenText());

		pick(activity, R.id.mnuReadPrayer);
		// ERROR from init leads to a different message and the error icon rather than the warning
		// one.
		engine().getOnInitListener().onInit(TextToSpeech.ERROR);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The speech engine could not be started.", shadowOf(dialog).getMessage());
		assertEquals(R.drawable.ic_dialog_error, shadowOf(dialog).getIconId());
	}

	@Test
	public void writeToAuthorAsksThenOpensAMailChooser() {
		ConsacrazioneSSVMActivity activity = start();

		pick(activity, R.id.mnuSendToAuthor);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to write an e-mail to the author?", shadowOf(dialog).getMessage());
		// Declining the question starts no activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		pick(activity, R.id.mnuSendToAuthor);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an ACTION_SENDTO intent whose mailto URI carries a percent-encoded
		// subject and body.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString(), mail.getDataString()
				.startsWith("mailto:author@mail.example?subject=Consecration%20to%20Mary&body=Add%20your"));
	}

	@Test
	public void aboutShowsNameVersionAndCopyright() {
		ConsacrazioneSSVMActivity activity = start();

		pick(activity, R.id.mnuAbout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Consecration to Mary", shadowOf(dialog).getTitle());
		assertEquals("Version 1.0\n(c) 2013 Example Author", shadowOf(dialog).getMessage());
	}
}
