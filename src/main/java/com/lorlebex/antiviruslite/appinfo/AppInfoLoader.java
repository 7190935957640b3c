/*
 * Builds app records for a list of installed packages in parallel and appends them to a list the
 * caller owns. Each package gets its own callable on a fixed-size pool. The calling thread then
 * waits on the futures in submission order, so the target list only grows from that thread and
 * keeps package order.
 */
package com.lorlebex.antiviruslite.appinfo;

import android.content.pm.PackageInfo;
import android.util.Log;

import com.lorlebex.antiviruslite.AntivirusApp;
import com.lorlebex.antiviruslite.data.AppInfo;
import com.lorlebex.antiviruslite.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AppInfoLoader {
    private int threadCount;
    List<AppInfo> appInfos;

    public AppInfoLoader(int threadCount, List<AppInfo> appInfos) {
        this.threadCount = threadCount;
        this.appInfos = appInfos;
    }

    public void loadAppInfos(List<PackageInfo> packages) {
        // threadCount must be positive or the pool cannot be created; GenAppInfoTask passes twice
        // the core count, e.g. 8 on a 4-core device.
        ExecutorService pool = Executors.newFixedThreadPool(threadCount);
        List<Future> futures = new ArrayList<Future>();
        for (PackageInfo pkg : packages) {
            Future future = pool.submit(new PackageInfoCallable(pkg));
            futures.add(future);
        }
        // Shutdown only stops new submissions; queued callables still run, and get() below blocks
        // on each one.
        pool.shutdown();
        int doneCount = 0;
        for (Future f : futures) {
            try {
                appInfos.add((AppInfo) f.get());
                doneCount++;
                Log.d("AV", "app done " + doneCount);
            } catch (InterruptedException ex) {
                Log.d("AV", "InterruptedException");
            } catch (ExecutionException ex) {
                Log.d("AV", "ExecutionException");
            }
        }
    }

    public class PackageInfoCallable implements Callable {
        PackageInfo packageInfo;

        @Override
        public Object call() {
            return loadAppInfo();
        }

        public PackageInfoCallable(PackageInfo packageInfo) {
            this.packageInfo = packageInfo;
        }

        public AppInfo loadAppInfo() {
            return PackageUtils.buildAppInfoLite(AntivirusApp.getContext(), packageInfo);
        }
    }
}
