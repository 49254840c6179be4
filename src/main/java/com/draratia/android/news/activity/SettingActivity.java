/*
 * Preference screen built from R.xml.setting, with change listeners on five preferences. The
 * listeners only report analytics events through MobClickCombiner and always return true, so every
 * change is saved. The auto-load and offline-load checkboxes share the activity's own listener,
 * and font size, cache removal and picture loading each have their own.
 */
package com.draratia.android.news.activity;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.news.R;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private CheckBoxPreference autoLoad;
	private CheckBoxPreference mBackupLoadDetail;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_setting);
		addPreferencesFromResource(R.xml.setting);
		// Each key must exist in R.xml.setting with the matching preference type, or the cast or
		// listener call fails.
		autoLoad = (CheckBoxPreference) findPreference("auto_load");
		autoLoad.setOnPreferenceChangeListener(this);
		mBackupLoadDetail = (CheckBoxPreference) findPreference("offline_load");
		mBackupLoadDetail.setOnPreferenceChangeListener(this);
		ListPreference changeFontSize =(ListPreference) findPreference("font_size"); 
		changeFontSize.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The new value is parsed as an int and used as an index into these labels, so it
				// must be 0 to 2. For example, "1" logs "select middle".
				String [] labelName = new String[] {
						  "select min",
						  "select middle",
						  "select max"
						};
				int value = Integer.parseInt(newValue.toString());
				 MobClickCombiner.onEvent(SettingActivity.this,
						 "change font size", labelName[value]);
				return true;
			}
			
		});
		CheckBoxPreference cleanCache =(CheckBoxPreference) findPreference("remove_cache"); 
		cleanCache.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// The event is logged only when the box is checked, not when it is cleared.
				boolean hasSelected = Boolean.parseBoolean(newValue.toString());
				if(hasSelected)
					 MobClickCombiner.onEvent(SettingActivity.this,
							 "clean cache");
				return true;
			}
			
		});
		CheckBoxPreference autoLoadPic =(CheckBoxPreference) findPreference("auto_load_pic"); 
		autoLoadPic.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean hasSelected = Boolean.parseBoolean(newValue.toString());
				if(hasSelected)
					 MobClickCombiner.onEvent(SettingActivity.this,
							 "load pic");
				return true;
			}
			
		});
	}



	/**
	 * Tells the two shared checkboxes apart by comparing them with the stored fields.
	 */
	@Override
	public boolean onPreferenceChange(Preference p, Object o) {
		if(p.equals(autoLoad)) {
			 MobClickCombiner.onEvent(this, "changeautoload");
		}
		if(p.equals(mBackupLoadDetail)) {
			MobClickCombiner.onEvent(this, "backuploaddetail");
		}
		return true;
	}


	/**
	 * Reports resume and pause to MobClickCombiner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobClickCombiner.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobClickCombiner.onPause(this);
	}
}
