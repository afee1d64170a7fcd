package com.galrato.funtowers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * High score table and settings; high scores live in a named preferences file, settings in the
 * default shared preferences.
 */
public class preferences {

	private static final String PREFS_NAME = "FunTowersPrefs"; // name of the preferences file
	private static final int HISCORE_SIZE = 5; 
	private String username; // name of the user
	private int[] hiscore=new int[HISCORE_SIZE]; // list of high scores
	private String[] hiscore_name=new String[HISCORE_SIZE]; // names of high score users
	private String[] hiscore_date=new String[HISCORE_SIZE]; // dates of high scores
	private int card_design; // card design
	private int shuffle_style; // shuffle_style
	private boolean vibrator; // vibrate or not
	
	preferences () {
	}
	
	public boolean load(Context mycont)
	{
		// Empty slots show the localized placeholder in angle brackets, for names and dates alike.
		String empty="<" + mycont.getString(R.string.empty) + ">";
		SharedPreferences settings = mycont.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// get the preferences
		for (int i=0;i<HISCORE_SIZE;i++ ) {
			// Missing entries load as 0, so any positive score can enter an empty slot.
			hiscore[i]=settings.getInt("hiscore"+i,0); 
			hiscore_name[i]=settings.getString("hiscore_name"+i, empty); 
			hiscore_date[i]=settings.getString("hiscore_date"+i, empty); 
		}
		username=settings.getString("username", ""); // name of the user
		// Returns whether to skip the instructions; save always writes true, so after the first
		// save they are skipped.
		return settings.getBoolean("skipinstr", false); 	
	}
	
	public void loadDefaultPrefs(Context mycont) 
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mycont);
		vibrator = sharedPref.getBoolean("vibrator", true);
		
		// A missing design defaults to 1 below 1024 pixels width and to 0 otherwise; the stored
		// value is a string and parseInt throws if it is not numeric.
		if (FunTowers.metrics.widthPixels<1024) card_design= Integer.parseInt(sharedPref.getString("card_design","1")); // default design depends on the screen width
		else card_design= Integer.parseInt(sharedPref.getString("card_design","0")); 
		
		shuffle_style=Integer.parseInt(sharedPref.getString("shuffle_style","1"));
		
	}
	
	public void save (Context mycont)
	{
		SharedPreferences settings = mycont.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// We need an Editor object to make preference changes.
		SharedPreferences.Editor editor = settings.edit();
		// put high scores
		for (int i=0;i<HISCORE_SIZE;i++ ) {
			editor.putInt("hiscore"+i,hiscore[i]);
			editor.putString("hiscore_name"+i, hiscore_name[i]);
			editor.putString("hiscore_date"+i, hiscore_date[i]);
		}
		editor.putString("username", username);
		// Any save, including clearing the high scores, also sets skipinstr.
		editor.putBoolean("skipinstr", true);
		
		// Commit the edits!
		editor.commit();
	}
	
	public void clearHiscore(Context mycont)
	{
		String empty="<" + mycont.getString(R.string.empty) + ">";
		for (int i=0;i<HISCORE_SIZE;i++ ) {
			hiscore[i]=0;
			hiscore_name[i]=empty;
			hiscore_date[i]=empty;
		}		
		save (mycont);
	}
	// enter score into high score list
	public boolean putHiscore(int score, String mName) {
		
		// Get time and date
		Calendar cal = Calendar.getInstance();
		Date today = cal.getTime();
		
		// Create format
		String date = DateFormat.getDateInstance(DateFormat.SHORT).format(today);
		// Only the in-memory list changes; the caller must call save to persist it.
		int hi_pos=checkHiscore(score);
		// check if new high score
		if (hi_pos >=0) {
			// move the scores down
			for (int i=HISCORE_SIZE-1;i>hi_pos;i--) {
				hiscore[i]=hiscore[i-1];
				hiscore_name[i]=hiscore_name[i-1];
				hiscore_date[i]=hiscore_date[i-1];	
			}
			hiscore[hi_pos]=score;
			hiscore_name[hi_pos]=mName;
			hiscore_date[hi_pos]=date;
			return true;
		}
		else
			return false;
		
	}
	
	// check high score list if score goes up the top
	public int checkHiscore(int score) {
		int hi_pos=-1; // hiscore position
		// check if new high score
		for (int i=HISCORE_SIZE-1;i>=0;i--) {
			// Scanning down to 0 keeps the highest slot beaten, since the list is sorted
			// descending. A score equal to an entry does not beat it; -1 means no place.
			if (score>hiscore[i]) hi_pos=i;
		}
		return hi_pos;

}
	/**
	 * Index must be 0..4 or the array access throws.
	 */
	public int getHiscore(int index) {
		return hiscore[index];

}
	
	public String getHiscoreDate(int index) {
		return hiscore_date[index];

}
	public String getHiscoreName(int index) {
		return hiscore_name[index];

}

	public String getUsername() {
		return username;

}
	public Integer getCardDesign() {
		return card_design;

}
	
	public Integer getShuffleStyle() {
		return shuffle_style;
}
	
	public boolean getVibrator() {
		return vibrator;
}
	public void setUsername(String musername) {
		username=musername;

}

}
