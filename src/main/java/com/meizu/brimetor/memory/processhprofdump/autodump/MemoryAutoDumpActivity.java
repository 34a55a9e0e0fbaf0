/*
 * Hosts the auto-dump settings screen, built from the auto_dump_contents layout with an action bar
 * titled auto_dump_memory_info. It plays a close transition when it finishes, and tapping the home
 * item finishes it.
 */
package com.meizu.brimetor.memory.processhprofdump.autodump;

import android.os.Bundle;
import android.view.MenuItem;

import com.meizu.brimetor.settings.SystemUiActivity;
import com.ruiwei.brimetor.R;

/**
 * 
 * 此WukongAuto_Dump为某些情况下自动保存HPROF文件，而不是默认的需要显示dump成功，
 * 即采取在后台不断检测的方式，当进程内存值超过某一阈值时自动触发dump。<br/>
 * 最多可设置15个进程。
 */
public class MemoryAutoDumpActivity extends SystemUiActivity {

    @Override
    public void finish() {
        super.finish();
        // The transition is set after super.finish so that it replaces the default close
        // animation.
        overridePendingTransition(R.anim.mz_activity_to_next_close_enter, R.anim.mz_activity_to_next_close_exit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_dump_contents);
        initActionBar();
    }
 
	public void initActionBar() {
		final flyme.support.v7.app.a_2 actionBar = w();
		actionBar.p(true);
		actionBar.q(true);
		actionBar.s(R.string.auto_dump_memory_info);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
            finish();
        } 
		  return super.onOptionsItemSelected(item); 
	}
}
