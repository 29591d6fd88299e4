/*
 * Wraps one private Android preferences file with typed getters and setters for app settings,
 * counters, one-time flags and remote configuration. Every getter supplies its own default, which
 * applies until a value is stored. Every setter opens an editor, puts a single key and calls
 * apply. Two settings hold JSON object text that is merged key by key, and two interval getters
 * convert stored seconds to milliseconds. The underlying handle is static and is set by the
 * constructor, which SharedHelper runs once.
 */
package vortex.music.player.sharedpreferences;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vortex.music.player.utils.DefaultTokens;

public class SharedPreferences {

	/**
	 * The file name comes from this class's simple name, so renaming the class would point to a
	 * new file, and settings already stored would no longer be read.
	 */
	private static final String APP_SHARED_PREFS = SharedPreferences.class.getSimpleName(); //  Name of the file 

	// The underlying SharedPreferences object
	static android.content.SharedPreferences sPref;

	//Shared Prefs Key Strings
	private static final String setFirstRun = "setFirstRun";
	/**
	 * Despite the key name, isShownFullscreen returns true when nothing has been stored.
	 */
	private static final String NOT_SHOWN_FULLSCREEN = "NOT_SHOWN_FULLSCREEN";
	private static final String LAUNCH_COUNT = "LAUNCH_COUNT";
	private static final String RECENTLY_COUNT = "RECENTLY_COUNT";
	private static final String EQUALIZER_PRESET = "EQUALIZER_PRESET";
	private static final String EQ_ENABLED = "EQ_ENABLED";
	private static final String BASS_BOOTS = "BASS_BOOTS";
	private static final String VIRTUALIZER = "VIRTUALIZER";
	private static final String BAND_LEVEL_1 = "BAND_LEVEL_1";
	private static final String BAND_LEVEL_2 = "BAND_LEVEL_2";
	private static final String BAND_LEVEL_3 = "BAND_LEVEL_3";
	private static final String BAND_LEVEL_4 = "BAND_LEVEL_4";
	private static final String BAND_LEVEL_5 = "BAND_LEVEL_5";
	private static final String RATED = "RATED";
	private static final String UPDATE = "UPDATE";
	private static final String SONG_DURATION = "SONG_DURATION";
	private static final String PACKAGES = "PACKAGES";
	private static final String SHOW_FIRST = "SHOW_FIRST";
	private static final String FOLDERS = "FOLDERS";
	private static final String LAST_UPDATE = "LAST_UPDATE";
	private static final String PLAYER_SHOWED_FIRST_TIME = "PLAYER_SHOWED_FIRST_TIME";
	private static final String MENU_HINT_SHOWED_FIRST_TIME = "MENU_HINT_SHOWED_FIRST_TIME";
	private static final String PLAYER_HINT_SHOWED_FIRST_TIME = "PLAYER_HINT_SHOWED_FIRST_TIME";
	private static final String SEARCH_HINT_SHOWED_FIRST_TIME = "SEARCH_HINT_SHOWED_FIRST_TIME";
	private static final String MULTISELECT_HINT_SHOWED_FIRST_TIME = "MULTISELECT_HINT_SHOWED_FIRST_TIME";
	private static final String RUSSIAN_ENABLED = "RUSSIAN_ENABLED"; 
	private static final String START_SCREEN = "START_SCREEN";
	private static final String INSTALL_DATE = "INSTALL_DATE";
	private static final String TOP_CHART_UPDATE = "TOP_CHART_UPDATE";
	private static final String BITRATE_ENABLED = "ENABLED";
	private static final String BITRATE = "BITRATE";
	private static final String DOWNLOADS_COUNT = "DOWNLOADS_COUNT";
	private static final String GENDER = "GENDER";
	private static final String AGE = "AGE";
	private static final String NO_ADS = "NO_ADS";
	private static final String SHOW_COVERS = "SHOW_COVERS";
	private static final String DEFAULTS_TOKENS = "DEFAULTS_TOKENS";
	private static final String INTERVALE = "INTERVALE";
	private static final String WAIT_TIME = "WAIT_TIME";
	private static final String TOKENS_URL = "TOKENS_URL";
	private static final String SUPPORT_URL = "SUPPORT_URL";
	private static final String SORT = "SORT";
	private static final String STOP_WORDS = "STOP_WORDS";

	/**
	 * This assigns the static handle, so every method relies on at least one instance having been
	 * constructed first. A later construction replaces the handle for all instances.
	 */
	public SharedPreferences(Context context) {
		sPref = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
	}

	public void setFirstRun(){
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// read right after this call already sees false.
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(setFirstRun, false);
		ed.apply();
	}
	
	public boolean isShownFullscreen(){
		return sPref.getBoolean(NOT_SHOWN_FULLSCREEN, true);
	}
	
	public void setShownFullscreen(boolean value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(NOT_SHOWN_FULLSCREEN, value);
		ed.apply();
	}

	/**
	 * Defaults to true and only turns false through setFirstRun, which makes it a one-way flag.
	 */
	public boolean isFirstRun(){
		return sPref.getBoolean(setFirstRun, true);
	}
	
	public void setLaunchCount(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		// Increments by reading and then writing: with nothing stored, the read returns 0 and 1 is
		// saved.
		ed.putInt(LAUNCH_COUNT, getLaunchCount() + 1);
		ed.apply();
	}
	
	public int getLaunchCount(){
		return sPref.getInt(LAUNCH_COUNT, 0);
	}
	
	public void setDownloadsCount(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		// Because the default is 1, the first call on a fresh install stores 2.
		ed.putInt(DOWNLOADS_COUNT, getDownloadsCount() + 1);
		ed.apply();
	}
	
	public int getDownloadsCount(){
		return sPref.getInt(DOWNLOADS_COUNT, 1);
	}
	
	public int getRecentlyCount(){
		// Defaults to 10 until setRecentlyCount stores another value.
		return sPref.getInt(RECENTLY_COUNT, 10);
	}
	
	public void setRecentlyCount(int count){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(RECENTLY_COUNT, count);
		ed.apply();
	}
	
	public int getBitrate(){
		// Defaults to 128 until setBitrate is called.
		return sPref.getInt(BITRATE, 128);
	}
	
	public void setBitrate(int bitrate){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BITRATE, bitrate);
		ed.apply();
	}
	
	public int getStartScreen(){
		// Defaults to 2 until setStartScreen is called.
		return sPref.getInt(START_SCREEN, 2);
	}
	
	public void setStartScreen(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(START_SCREEN, value);
		ed.apply();
	}
	
	public boolean isRussianEnabled(){
		return sPref.getBoolean(RUSSIAN_ENABLED, true);
	}
	
	public void setRussianEnabled(boolean value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(RUSSIAN_ENABLED, value);
		ed.apply();
	}
	
	public boolean isEqualizerEnabled(){
		// Disabled by default; the band, bass and virtualizer values are stored whether or not
		// this flag is on.
		return sPref.getBoolean(EQ_ENABLED, false);
	}
	
	public void setEqualizerEnabled(boolean value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(EQ_ENABLED, value);
		ed.apply();
	}
	
	/**
	 * All five band getters share the same pattern and each defaults to 50 when unset.
	 */
	public int getBandLevel1(){
		return sPref.getInt(BAND_LEVEL_1, 50);
	}
	
	public void setBandLevel1(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BAND_LEVEL_1, value);
		ed.apply();
	}
	
	public int getBandLevel2(){
		return sPref.getInt(BAND_LEVEL_2, 50);
	}
	
	public void setBandLevel2(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BAND_LEVEL_2, value);
		ed.apply();
	}
	
	public int getBandLevel3(){
		return sPref.getInt(BAND_LEVEL_3, 50);
	}
	
	public void setBandLevel3(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BAND_LEVEL_3, value);
		ed.apply();
	}
	
	public int getBandLevel4(){
		return sPref.getInt(BAND_LEVEL_4, 50);
	}
	
	public void setBandLevel4(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BAND_LEVEL_4, value);
		ed.apply();
	}
	
	public int getBandLevel5(){
		return sPref.getInt(BAND_LEVEL_5, 50);
	}
	
	public void setBandLevel5(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BAND_LEVEL_5, value);
		ed.apply();
	}
	
	public int getBassBoots(){
		// Defaults to 0, as does the virtualizer value.
		return sPref.getInt(BASS_BOOTS, 0);
	}
	
	public void setBassBoots(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(BASS_BOOTS, value);
		ed.apply();
	}
	
	public int getVirtualizer(){
		return sPref.getInt(VIRTUALIZER, 0);
	}
	
	public void setVirtualizer(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(VIRTUALIZER, value);
		ed.apply();
	}
	
	public int getEqualizerPreset(){
		// Defaults to 10 until a preset is stored.
		return sPref.getInt(EQUALIZER_PRESET, 10);
	}
	public void setEqualizerPreset(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(EQUALIZER_PRESET, value);
		ed.apply();
	}
	
	public boolean showUpdate(){
		// Returns true until dontShowUpdate or setShowUpdate(false) writes false.
		return sPref.getBoolean(UPDATE, true);
	}
	
	/**
	 * Has the same effect as setShowUpdate(false).
	 */
	public void dontShowUpdate(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(UPDATE, false);
		ed.apply();
	}
	
	public void setShowUpdate(boolean value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(UPDATE, value);
		ed.apply();
	}
	
	/**
	 * Only ever writes true; no method in this class clears it.
	 */
	public void rated(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(RATED, true);
		ed.apply();
	}
	
	public boolean isRated(){
		return sPref.getBoolean(RATED, false);
	}
	
	public int getSongDuration(){
		// Defaults to 5 until setSongDuration stores another value.
		return sPref.getInt(SONG_DURATION, 5);
	}

	public void setSongDuration(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(SONG_DURATION, value);
		ed.apply();
	}

	/**
	 * Reads the stored JSON object, sets one key and writes the whole object back. For example,
	 * "{}" with ("pkg", true) becomes {"pkg":true}. Any exception from parsing or writing is
	 * ignored, and the stored text is then left as it was.
	 */
	public void setPackages4Install(String value, boolean isWaiting){
		try {
			JSONObject data = new JSONObject(getPackages4Install());
			data.put(value, isWaiting);
			android.content.SharedPreferences.Editor ed = sPref.edit();
			ed.putString(PACKAGES, data.toString());
			ed.apply();
		} catch (Exception e) {
		}
	}

	public String getPackages4Install(){
		// "{}" makes the first merge in setPackages4Install start from an empty object.
		return sPref.getString(PACKAGES, "{}");
	}
	
	public int getShowFirst(){
		// Defaults to 2 until setShowFirst is called.
		return sPref.getInt(SHOW_FIRST, 2);
	}
	
	public void setShowFirst(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(SHOW_FIRST, value);
		ed.apply();
	}
	
	/**
	 * Merges one folder key into the stored JSON object, in the same way as setPackages4Install.
	 * Calling it again with the same name overwrites the earlier boolean.
	 */
	public void setShowFolders(String value, boolean isShowing){
		try {
			JSONObject data = new JSONObject(getShowFolders());
			data.put(value, isShowing);
			android.content.SharedPreferences.Editor ed = sPref.edit();
			ed.putString(FOLDERS, data.toString());
			ed.apply();
		} catch (Exception e) {
		}
	}
	
	public String getShowFolders(){
		return sPref.getString(FOLDERS, "{}");
	}
	
	/**
	 * This overload replaces the whole stored text without parsing it, so a later merge depends on
	 * that text being a valid JSON object.
	 */
	public void setShowFolders(String value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putString(FOLDERS, value);
		ed.apply();
	}
	
	public int getLastUpdate(){
		// Defaults to 43 until setLastUpdate stores another value.
		return sPref.getInt(LAST_UPDATE, 43);
	}
	
	public void setLastUpdate(int value){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(LAST_UPDATE, value);
		ed.apply();
	}
	
	/**
	 * Each hint flag reads true until its setter writes false once, and no method here sets one
	 * back to true.
	 */
	public void setPlayerShowedFisrtTime(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(PLAYER_SHOWED_FIRST_TIME, false);
		ed.apply();
	}
	
	public boolean isPlayerShowedFisrtTime(){
		return sPref.getBoolean(PLAYER_SHOWED_FIRST_TIME, true);
	}
	
	public void setMenuHintShowedFisrtTime(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(MENU_HINT_SHOWED_FIRST_TIME, false);
		ed.apply();
	}
	
	public boolean isMenuHintShowedFisrtTime(){
		return sPref.getBoolean(MENU_HINT_SHOWED_FIRST_TIME, true);
	}
	
	public void setPlayerHintShowedFisrtTime(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(PLAYER_HINT_SHOWED_FIRST_TIME, false);
		ed.apply();
	}
	
	public boolean isPlayerHintShowedFisrtTime(){
		return sPref.getBoolean(PLAYER_HINT_SHOWED_FIRST_TIME, true);
	}
	
	public void setSearchHintShowedFisrtTime(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(SEARCH_HINT_SHOWED_FIRST_TIME, false);
		ed.apply();
	}
	
	public boolean isSearchHintShowedFisrtTime(){
		return sPref.getBoolean(SEARCH_HINT_SHOWED_FIRST_TIME, true);
	}
	
	public void setMultiSelectHintShowedFisrtTime(){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(MULTISELECT_HINT_SHOWED_FIRST_TIME, false);
		ed.apply();
	}
	
	public boolean isMultiSelectHintShowedFisrtTime(){
		return sPref.getBoolean(MULTISELECT_HINT_SHOWED_FIRST_TIME, true);
	}

	public long getInstallDate(){
		// Returns 0 when no install date has been stored.
		return sPref.getLong(INSTALL_DATE, 0);
	}

	public void setInstallDate(long date){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putLong(INSTALL_DATE, date);
		ed.apply();
	}
	
	public long getTotChartUpdateDate(){
		// NetworkChangeReceiver reads this to pace its weekly notification, and it rewrites the
		// value after each one is posted.
		return sPref.getLong(TOP_CHART_UPDATE, 0);
	}

	public void setTotChartUpdateDate(long date){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putLong(TOP_CHART_UPDATE, date);
		ed.apply();
	}
	
	public String getGender(){
		return sPref.getString(GENDER, "");
	}
	
	public void setGender(String gender){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putString(GENDER, gender);
		ed.apply();
	}
	
	public int getAge(){
		// Returns 0 when no age has been stored.
		return sPref.getInt(AGE, 0);
	}

	public void setAge(int age){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(AGE, age);
		ed.apply();
	}
	
	public void setWithoutAds(){
		// One-way flag: only true is ever written, and isWithoutAds defaults to false.
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(NO_ADS, true);
		ed.apply();
	}

	public boolean isWithoutAds(){
		return sPref.getBoolean(NO_ADS, false);
	}
	
	public void enableCovers(boolean enabled){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(SHOW_COVERS, enabled);
		ed.apply();
	}

	public boolean isCoversEnabled(){
		// Covers are on by default until enableCovers(false) is called.
		return sPref.getBoolean(SHOW_COVERS, true);
	}
	
	/**
	 * Parses the bundled DefaultTokens string rather than any stored value, and falls back to an
	 * empty array if parsing fails.
	 */
	public JSONArray getTokens(){
		JSONArray array;
		try {
			array = new JSONArray(DefaultTokens.tokens);
		} catch (JSONException e) {
			array = new JSONArray();
		}
		return array;
	}

	public int getIntervale(){
		// The value is stored in seconds and returned in milliseconds: the default 300 yields
		// 300,000. A stored value above 2,147,483 overflows the int result.
		return sPref.getInt(INTERVALE, 300) * 1000;
	}
	
	public void setIntervale(int intervale){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(INTERVALE, intervale);
		ed.apply();
	}
	
	public String getTokensUrl(){
		// The built-in default applies until setTokensUrl stores another address, and the same
		// holds for the support address below.
		return sPref.getString(TOKENS_URL, "https://api.vendor.example/tokens.json");
	}
	
	public void setTokensUrl(String url){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putString(TOKENS_URL, url);
		ed.apply();
	}
	
	public String getSupportUrl(){
		return sPref.getString(SUPPORT_URL, "https://player-site.example/support.php");
	}
	
	public void setSupportUrl(String url){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putString(SUPPORT_URL, url);
		ed.apply();
	}
	
	public int getWaitTime(){
		// Also converts from seconds to milliseconds: the default 10 gives 10,000.
		return sPref.getInt(WAIT_TIME, 10) * 1000;
	}
	
	public void setWaitTime(int time){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(WAIT_TIME, time);
		ed.apply();
	}
	
	public int getSort(){
		// Defaults to 0 until setSort is called.
		return sPref.getInt(SORT, 0);
	}
	
	public void setSort(int sort){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putInt(SORT, sort);
		ed.apply();
	}

	public String getStopWords(){
		// Stored as raw JSON array text, "[]" when unset. setStopWords saves whatever string it
		// receives without checking it.
		return sPref.getString(STOP_WORDS, "[]");
	}

	public void setStopWords(String words){
		android.content.SharedPreferences.Editor ed = sPref.edit();
		ed.putString(STOP_WORDS, words);
		ed.apply();
	}
}
