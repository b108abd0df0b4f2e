/*
 * Shows a prayer in a chosen language, reads it aloud with TextToSpeech and offers it for sharing
 * from the action bar. onCreate gets the language from saved preferences or the system locale,
 * then loadPrayer fills the title and message views with text that getTextFromXML pulls from an
 * XML resource. Picking a language in the menu changes LanguageID, saves it, reloads the views and
 * rebuilds the share intent. Reading aloud builds PrayerText and creates a new TextToSpeech
 * engine, whose onInit callback sets the locale and speaks. Most methods read the shared
 * LanguageID field, so readConfigLang has to run before anything else uses it.
 */
package com.dordezo.consacrazionessvm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConsacrazioneSSVMActivity extends SherlockActivity implements
		TextToSpeech.OnInitListener, ShareActionProvider.OnShareTargetSelectedListener {

	/**
	 * Created anew for each read-aloud request and null until the first one; the old engine is
	 * stopped and shut down before it is replaced, and again in onDestroy.
	 */
	private TextToSpeech mTts;
	/**
	 * Plain text spoken by onInit; readPrayer sets it before creating the engine, so it is ready
	 * when the callback fires.
	 */
	String PrayerText;

	/**
	 * Two-letter language code that decides which text is shown, which menu item is checked and
	 * which locale TTS uses.
	 */
	String LanguageID;

	/**
	 * Preference file name and key under which LanguageID is kept between runs.
	 */
	private static final String MY_PREFERENCES = "Config";
	private static final String KEY_LANG_ID = "LANG_ID";

	/**
	 * Assigned in onCreateOptionsMenu; each language case uses it to refresh the shared text.
	 */
	private ShareActionProvider mShareActionProvider;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		this.getSupportActionBar().setTitle(R.string.strPrayer);

		// Must come before loadPrayer, because loadPrayer and getTextFromXML read LanguageID.
		readConfigLang();

		loadPrayer(LanguageID);

	}

	@Override
	public boolean onShareTargetSelected(ShareActionProvider source,
			Intent intent) {
		// Launches the chosen share target itself with the intent that was prepared.
		this.startActivity(intent);
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.mnu_main, menu);

		MenuItem item = menu.findItem(R.id.mnuShare);
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		 // A null history file name means share history is not kept between sessions.
		 mShareActionProvider.setShareHistoryFileName(null);
		// The intent holds the text for the current language, so the language cases rebuild it
		// after every switch.
		mShareActionProvider.setShareIntent(getShareIntent());
		mShareActionProvider.setOnShareTargetSelectedListener(this);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Joins the title and the prayer with a carriage return, strips bold tags and turns <br/> into
	 * carriage returns; for example "<b>T</b>" and "A<br/>B" become "T\rA\rB".
	 */
	private Intent getShareIntent() {
		String msg = "";
		msg = getTextFromXML("title", LanguageID) + "\r";
		msg = msg + getTextFromXML("prayer", LanguageID);

		msg = msg.replace("<b>", "");
		msg = msg.replace("</b>", "");
		msg = msg.replace("<br/>", "\r");

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strAppName));
		intent.putExtra(Intent.EXTRA_TEXT, msg);

		return intent;

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the item that matches LanguageID; a code with no branch here, such as "ar",
		// leaves no item checked by this method.
		if (LanguageID.equals("en")) {
			menu.findItem(R.id.mnuLangEn).setChecked(true);
		} else if (LanguageID.equals("it")) {
			menu.findItem(R.id.mnuLangIt).setChecked(true);
		} else if (LanguageID.equals("fr")) {
			menu.findItem(R.id.mnuLangFr).setChecked(true);
		} else if (LanguageID.equals("es")) {
			menu.findItem(R.id.mnuLangEs).setChecked(true);
		} else if (LanguageID.equals("pt")) {
			menu.findItem(R.id.mnuLangPt).setChecked(true);
		} else if (LanguageID.equals("de")) {
			menu.findItem(R.id.mnuLangDe).setChecked(true);
		} else if (LanguageID.equals("zh")) {
			menu.findItem(R.id.mnuLangZh).setChecked(true);
		} else if (LanguageID.equals("ja")) {
			menu.findItem(R.id.mnuLangJa).setChecked(true);
		} 

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bResult = true;

		switch (item.getItemId()) {
		// The share click is handled by the action provider, so it is only consumed here.
		case R.id.mnuShare: {
			break;
		}

			
		case R.id.mnuReadPrayer: {
			readPrayer();

			break;
		}
		
		case R.id.mnuSendToAuthor: {
			writeToAuthor();
			
			break;
		}

		
		// Each language case keeps this order: set LanguageID first, because updatePrayer saves it
		// and getShareIntent reads it.
		case R.id.mnuLangEn: {
			LanguageID = "en";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangIt: {
			LanguageID = "it";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangFr: {
			LanguageID = "fr";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangEs: {
			LanguageID = "es";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangPt: {
			LanguageID = "pt";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangDe: {
			LanguageID = "de";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangZh: {
			LanguageID = "zh";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}
		case R.id.mnuLangJa: {
			LanguageID = "ja";
			updatePrayer();
			mShareActionProvider.setShareIntent(getShareIntent());
			Toast.makeText(getApplicationContext(),
					getString(R.string.strLanguageChanged),
					Toast.LENGTH_SHORT).show();
			break;
		}

		case R.id.mnuAbout: {
			showAboutDlg();
			break;
		}
		default: {
			// Items not handled here go to the superclass, whose result is returned.
			bResult = super.onOptionsItemSelected(item);
		}
		}

		return bResult;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {

			// The locale is built from the language code alone, with no country or variant.
			Locale loc = new Locale(LanguageID, "", "");

			// Negative results mean the language data is missing or not supported; zero or above
			// means it can be used.
			if (mTts.isLanguageAvailable(loc) >= 0) {

				mTts.setLanguage(loc);
				// QUEUE_FLUSH drops any speech already queued before speaking the prayer.
				mTts.speak(PrayerText, TextToSpeech.QUEUE_FLUSH, null);

			} else {
				showAlert(dlg_icon.DLG_ICON_WARNING,
						getString(R.string.strTTSError),
						getString(R.string.strTTSLangNonAvailable));
			}

		} else {

			showAlert(dlg_icon.DLG_ICON_ERROR, getString(R.string.strTTSError),
					getString(R.string.strTTSNotInit));

		}

	}

	@Override
	protected void onDestroy() {
		// Don't forget to shutdown tts!
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}
		super.onDestroy();
	}

	/**
	 * Picks the drawable that showAlert and showAlertYesNo put on the dialog.
	 */
	enum dlg_icon {
		DLG_ICON_ERROR, DLG_ICON_INFO, DLG_ICON_QUESTION, DLG_ICON_WARNING
	}

	/**
	 * Shows a dialog that cannot be cancelled and has a single OK button, so the user has to press
	 * OK to close it.
	 */
	private void showAlert(dlg_icon Icon, String Title, String Msg) {

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		switch (Icon) {
		case DLG_ICON_ERROR:
			dlg.setIcon(R.drawable.ic_dialog_error);
			break;
		case DLG_ICON_INFO:
			dlg.setIcon(R.drawable.ic_dialog_info);
			break;
		case DLG_ICON_QUESTION:
			dlg.setIcon(R.drawable.ic_dialog_question);
			break;
		case DLG_ICON_WARNING:
			dlg.setIcon(R.drawable.ic_dialog_warning);
			break;
		}

		dlg.setTitle(Title);
		dlg.setMessage(Msg);
		dlg.setCancelable(false);

		dlg.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});

		dlg.show();
	}

	/**
	 * Yes runs listnerYes; No only dismisses the dialog.
	 */
	private void showAlertYesNo(dlg_icon Icon, String Title, String Msg,
			DialogInterface.OnClickListener listnerYes) {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		switch (Icon) {
		case DLG_ICON_ERROR:
			dlg.setIcon(R.drawable.ic_dialog_error);
			break;
		case DLG_ICON_INFO:
			dlg.setIcon(R.drawable.ic_dialog_info);
			break;
		case DLG_ICON_QUESTION:
			dlg.setIcon(R.drawable.ic_dialog_question);
			break;
		case DLG_ICON_WARNING:
			dlg.setIcon(R.drawable.ic_dialog_warning);
			break;
		}

		dlg.setTitle(Title);
		dlg.setMessage(Msg);
		dlg.setCancelable(false);

		dlg.setPositiveButton(getString(R.string.strYes), listnerYes);

		dlg.setNegativeButton(getString(R.string.strNo),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		dlg.show();

	}

	/**
	 * Unlike the share text, <br/> is removed with no separator, so the spoken lines run straight
	 * together.
	 */
	private void readPrayer() {
		PrayerText = getTextFromXML("title", LanguageID)
				+ getTextFromXML("prayer", LanguageID);
		PrayerText = PrayerText.replace("<br/>", "");
		PrayerText = PrayerText.replace("<b>", "");
		PrayerText = PrayerText.replace("</b>", "");

		// Shuts down the previous engine so that repeated reads do not leave several engines
		// running.
		if (mTts != null) {
			mTts.stop();
			mTts.shutdown();
		}

		// Speaking starts in onInit once the engine is ready
		mTts = new TextToSpeech(getApplicationContext(), this);
	}

	/**
	 * Uses the system language as the default only if it is one of the listed codes, otherwise
	 * "en"; a saved value wins over that default. For example, system "ru" with nothing saved
	 * gives "en", and system "fr" with "de" saved gives "de".
	 */
	private void readConfigLang() {

		String SystemLang;
		SystemLang = Locale.getDefault().getLanguage();
		if ((!SystemLang.equals("it")) && (!SystemLang.equals("fr"))
				&& (!SystemLang.equals("en")) && (!SystemLang.equals("es"))
				&& (!SystemLang.equals("pt")) && (!SystemLang.equals("de"))
				&& (!SystemLang.equals("zh")) && (!SystemLang.equals("ja")) && (!SystemLang.equals("ar"))) {

			
			SystemLang = "en";
		}

		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES,
				Context.MODE_PRIVATE);

		LanguageID = prefs.getString(KEY_LANG_ID, SystemLang);

	}

	private void saveConfigLang() {

		SharedPreferences prefs = getSharedPreferences(MY_PREFERENCES,
				Context.MODE_PRIVATE);
		// commit writes the change at once and returns a success flag, which is ignored here.
		SharedPreferences.Editor editor = prefs.edit();

		// Saving String data
		editor.putString(KEY_LANG_ID, LanguageID);

		// Save these changes to the SharedPreferences
		editor.commit();

	}

	
	/**
	 * Saves first, then reloads; loadPrayer reads the text for the current field value.
	 */
	public void updatePrayer() {
		saveConfigLang();
		loadPrayer(LanguageID);
	}

	private void loadPrayer(String LangID) {

		TextView myTitle = (TextView) findViewById(R.id.txtTitle);

		String str = getTextFromXML("title", LangID);

		// Html.fromHtml turns <b> and <br/> tags in the XML text into formatting.
		myTitle.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);

		TextView myText = (TextView) findViewById(R.id.txtMessage);

		str = getTextFromXML("prayer", LangID);
		
		// Arabic text is right-aligned; all other languages are left-aligned.
		if (LangID.equals ("ar")) {
			myText.setGravity (Gravity.RIGHT);
		} else {
			myText.setGravity (Gravity.LEFT);

		}

		myText.setText(Html.fromHtml(str), TextView.BufferType.SPANNABLE);

	}

	// Returns the text of the first tag named Tag whose first attribute equals LangID
	private String getTextFromXML(String Tag, String LangID) {

		// Stays empty if no element matches or parsing fails.
		String strText = "";
		XmlResourceParser parser;

		
		boolean IsFound = false;

		// The resource file is chosen from the LanguageID field, not the LangID parameter; any
		// code other than en, it, fr, es, pt or de reads prayer_en, and LangID is then compared
		// with the element attribute.
		if (LanguageID.equals("en")){
			parser = getResources().getXml(R.xml.prayer_en);
		}	else if (LanguageID.equals("it")){
				parser = getResources().getXml(R.xml.prayer_it);
		} else if (LanguageID.equals("fr")){
			parser = getResources().getXml(R.xml.prayer_fr);
		} else if (LanguageID.equals("es")){
			parser = getResources().getXml(R.xml.prayer_es);
		}	else if (LanguageID.equals("pt")){
			parser = getResources().getXml(R.xml.prayer_pt);
		} else if (LanguageID.equals("de")){
			parser = getResources().getXml(R.xml.prayer_de);
		} else {
			parser = getResources().getXml(R.xml.prayer_en);
		}
	
		try {

			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String strTagName;
					strTagName = parser.getName();

					// Only start tags named Tag change IsFound, and other start tags leave it as
					// it is, so the first text event after a match is taken, even one inside a
					// nested element.
					if (strTagName.equals(Tag)) {
						String strAttName;
						// Reads the first attribute by position, whatever its name.
						strAttName = parser.getAttributeValue(0);
						IsFound = strAttName.equals(LangID);
					}

				} else if (eventType == XmlPullParser.TEXT) {
					if (IsFound) {
						strText = parser.getText();
						// Leaves the loop at the first text found, so only the first matching
						// element is used.
						break;
					}
				}

				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs on both normal and error paths, because the catch blocks only print the stack
		// trace.
		parser.close();

		return strText;
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup fails.
	 */
	private String getSoftwareVersion(Context context) {
		String s = "";
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			s = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		return s;
	}

	private void showAboutDlg() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.strAppName));
		dlg.setIcon(R.drawable.ic_dialog_info);
		// The message is the version label followed by the version name.
		dlg.setMessage(getString(R.string.strVersion) + " "
				+ getSoftwareVersion(this) + "\n" + "(c) 2013 Example Author");

		dlg.setCancelable(false);
		dlg.setPositiveButton(getString(R.string.strOK),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		dlg.show();

	}
	
	/**
	 * Asks for confirmation and, on Yes, opens a mail chooser with a prefilled subject and body.
	 */
	private void writeToAuthor () {
		
		showAlertYesNo(dlg_icon.DLG_ICON_QUESTION,
				getString(R.string.strSendToAuthor),
				getString(R.string.strQuestionSendToAuthor),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						Intent sendto = new Intent(Intent.ACTION_SENDTO);
						String uriText;

						uriText = "mailto:" + "author@mail.example" +
					              "?subject=" + getString(R.string.strAppName) + 
					              "&body=" + "Add your comments, corrections or new transalations and send it to the author.";

						// Only spaces are encoded, as %20; other characters reach Uri.parse
						// unchanged.
						uriText = uriText.replace(" ", "%20");

						Uri uri = Uri.parse(uriText);

						sendto.setData(uri);
						// The chooser lets the user pick which app handles the mailto URI.
						startActivity(Intent.createChooser(sendto, getString(R.string.strSendToAuthor)));

					}
				});
	}

}
