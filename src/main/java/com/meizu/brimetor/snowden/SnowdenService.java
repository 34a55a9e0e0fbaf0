/*
 * Serves a binder service named "snowden" whose dump output collects text from a set of system
 * monitors. createAndRegister gets the single instance, builds its monitor list, and then
 * registers it. dump runs one worker thread per monitor and waits for all of them. It then prints
 * each monitor's text in list order between two banner lines.
 */
package com.meizu.brimetor.snowden;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Binder;

import app.brimetor.ServiceManagerHelper;

import com.meizu.brimetor.wukong.MonitorSource;
import com.meizu.brimetor.wukong.monitor.CpuTracker;
import com.meizu.brimetor.wukong.monitor.FpsTracker;
import com.meizu.brimetor.wukong.monitor.FreqTracker;
import com.meizu.brimetor.wukong.monitor.MemFragTracker;
import com.meizu.brimetor.wukong.monitor.MemTracker;
import com.meizu.brimetor.wukong.monitor.TempTracker;
import com.meizu.brimetor.wukong.monitor.VmTracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class SnowdenService extends Binder {

	/**
	 * The one instance for the process; it keeps the Context passed on the first getInstance call.
	 */
	@SuppressLint("StaticFieldLeak")
	private static SnowdenService instance = null;
	private Context context = null;
	/**
	 * Dump output follows the order in which initModules adds the trackers: vm, fps, cpu, mem,
	 * temp, freq, memFrag.
	 */
	private ArrayList<MonitorSource> modules;

	private VmTracker vmModule;
	private FpsTracker fpsModule;
	private CpuTracker cpuModule;
	private MemTracker memModule;
	private TempTracker tempModule;
	private FreqTracker freqModule;
	private MemFragTracker memFragModule;

	private SnowdenService(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized so that concurrent first calls create a single instance; later calls return
	 * that instance and ignore their context argument.
	 */
	public synchronized static SnowdenService getInstance(Context context) {
		if (instance == null) {
			instance = new SnowdenService(context);
		}
		return instance;
	}

	/**
	 * Builds every tracker on the stored context; calling it again replaces both the trackers and
	 * the list.
	 */
	private void initModules(){
		vmModule = new VmTracker(context);
		fpsModule = new FpsTracker(context);
		cpuModule = new CpuTracker(context);
		memModule = new MemTracker(context);
		tempModule = new TempTracker(context);
		freqModule = new FreqTracker(context);
		memFragModule = new MemFragTracker(context);

		modules = new ArrayList<>();
		modules.add(vmModule);
		modules.add(fpsModule);
		modules.add(cpuModule);
		modules.add(memModule);
		modules.add(tempModule);
		modules.add(freqModule);
		modules.add(memFragModule);

	}


	public static SnowdenService createAndRegister(Context context) {
		SnowdenService service = getInstance(context);
		// The modules exist before the service is added, so no dump meets a null list.
		service.initModules();
		ServiceManagerHelper.addService("snowden", service);
		return service;
	}


	@Override
	protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
		int threadCount = modules.size();
		// One count per module; await returns only after every DumpTask has counted down once.
		CountDownLatch countDownLatch = new CountDownLatch(threadCount);

		for (int i = 0; i < threadCount; i++) {
			// Each module's isActive call runs on its own thread, so the modules are polled in
			// parallel rather than one after another.
			new Thread(new DumpTask(modules.get(i), countDownLatch)).start();
		}

		// If the wait is interrupted, no module text is printed; the writer gets a single failure
		// line instead.
		try {
			countDownLatch.await();
		} catch (InterruptedException e) {
			writer.print("Snowden service dump fail");
			return;
		}

		writer.println("=============== snowden service start ===============");
		for (int i = 0; i < threadCount; i++) {
			// Texts are read only after every worker has finished; a module returning null adds no
			// line.
			String result = modules.get(i).getText();
			if (result != null) {
				writer.println(result);
			}
		}
		writer.println("=============== snowden service stop ================");

	}

	/**
	 * Worker for one module; it counts the latch down after isActive returns.
	 */
	class DumpTask implements Runnable {

		private CountDownLatch latch;
		private MonitorSource module;

		public DumpTask(MonitorSource module, CountDownLatch latch) {
			this.latch = latch;
			this.module = module;
		}

		@Override
		public void run() {
			module.isActive();
			latch.countDown();
		}
	}

}
