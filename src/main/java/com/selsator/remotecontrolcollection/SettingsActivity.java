/*
 * Builds the settings screen from the preferences resource and turns on the Up arrow in the action
 * bar. It also wires the clear-statistics item to GlobalClass.clearStats, followed by a
 * confirmation toast. The check boxes need no code here, because the preference framework writes
 * their values itself.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.selsator.remotecontrolcollection.helper.UiHelper;

/**
 * The check boxes store pref_autoconnect and pref_low_traffic in the default shared preferences,
 * where DataHelper.getSetting reads them. The last item clears the statistics.
 */
public class SettingsActivity extends PreferenceActivity {
	GlobalClass global;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		global = (GlobalClass) getApplicationContext();
		getActionBar().setDisplayHomeAsUpEnabled(true);

		findPreference("pref_clear_stats").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				global.clearStats();
				UiHelper.showToast(getString(R.string.pref_clear_stats_done), SettingsActivity.this);
				// Returning true marks the click as handled, so no further handling runs for it.
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up just finishes, returning to whichever screen opened settings.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
