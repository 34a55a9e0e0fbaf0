/*
 * Shows the jank detection screen. When CommonUtil.isROrLater() is true, it refreshes
 * perfetto.config in the brimetor tool_logs folder by deleting any existing copy and copying the
 * file from assets. Choosing home in the action bar finishes the activity.
 */
package com.meizu.brimetor.tracedump;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import app.brimetor.CommonUtil;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

import java.io.File;

import app.storage.FileStorage;

public class JackDetectActivity extends SystemUiActivity {

	private void initActionBar(){
		flyme.support.v7.app.a_2 actionBar = w();
		actionBar.p(true);
		actionBar.q(true);
		actionBar.s(R.string.jack_detect_title);
	}

	/**
	 * The folder is created first so the asset copy has a destination, and the old file is deleted
	 * so the copy from assets does not have to overwrite it.
	 */
	private void prepareTraceConfig(){
		if (CommonUtil.isROrLater()) {
			File traceFolder = new File("/data/misc/tool_logs/brimetor/");
			if (!traceFolder.exists()) {
				traceFolder.mkdirs();
			}

			File preCompileJar = new File("/data/misc/tool_logs/brimetor/perfetto.config");
			if (preCompileJar.exists()) {
				Log.i("JackDetectActivity","onCreate: if perfetto config file is exists,delete it");
				FileStorage.deleteFile("/data/misc/tool_logs/brimetor/perfetto.config");
			}

			CommonUtil.copyFromAssets("perfetto.config", "/data/misc/tool_logs/brimetor/");
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jack_detect);
		initActionBar();
		prepareTraceConfig();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		  int id = item.getItemId();
		  // Only the home item is handled here; after finish, the item still goes to the
		  // superclass.
		  if (id == android.R.id.home) {
		      finish();
		  }
		  return super.onOptionsItemSelected(item);
	}

}
