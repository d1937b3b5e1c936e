/*
 * Shows a settings screen whose auto-provision checkbox mirrors a stored config value: on creation
 * it reads the value into the checkbox, and each toggle writes 1 or 0 back and saves it.
 */
package com.telvivik.exportmanager;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.telvivik.config.ConfigManager;

public class SettingsActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fragmented_preferences);
		
		CheckBoxPreference cb_preference = (CheckBoxPreference) getPreferenceScreen().findPreference("auto_provision");
		ConfigManager cm = ConfigManager.getInstance();
		String enableAutoProvisionStr = cm.getStringConfig(ImportExportService.MODULE,
				ImportExportService.SUBMODULE, ImportExportService.AUTO_PROVISION_ITEM);
		// Only the exact string "1" checks the box; a null or any other stored value leaves it
		// unchecked.
		cb_preference.setChecked("1".equals(enableAutoProvisionStr));
		
		cb_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Boolean auto_provision = (Boolean) newValue;
				ConfigManager cm = ConfigManager.getInstance();
				cm.setConfig(ImportExportService.MODULE, ImportExportService.SUBMODULE,
						ImportExportService.AUTO_PROVISION_ITEM, (auto_provision ? 1 : 0));
				cm.saveConfig(true);
				// Returning true lets the checkbox take on the new state.
				return true;
			}
		});
	}
}
