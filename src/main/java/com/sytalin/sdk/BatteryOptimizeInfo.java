/*
 * Finds which of several known power-management settings screens exists on this device, and lets
 * the app describe and open it. The constructor probes an ordered list of candidates with the
 * package manager and keeps the first match as activeTarget. The public getters and startActivity
 * then delegate to that target, or return an empty string or do nothing when no candidate matched.
 * Opening a screen runs an "am start" shell command and adds the current user's serial on API 17
 * and later.
 */
package com.sytalin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class BatteryOptimizeInfo {

    private List<OptimizerTarget> targets;
    /**
     * Holds the first candidate that resolved, or null if none did; every public method checks it
     * before use.
     */
    private OptimizerTarget activeTarget = null;

    private class OptimizerTarget {
        private String packageName;
        private String activityName;
        private String title;
        private String info;
        private String button;
        private boolean dotPrefixed = true; // launch the component as "package/.activity"?
        private boolean activityRelative = false; // is activity name relative to the package name?
        private Context context;

        private OptimizerTarget(Context context, String packageName, String activityName, String title,
                                String info, String button, boolean activityRelative,
                                boolean dotPrefixed) {
            this.context = context;
            this.activityName = activityName;
            this.packageName = packageName;
            this.title = title;
            this.info = info;
            this.button = button;
            this.dotPrefixed = dotPrefixed;
            this.activityRelative = activityRelative;
        }

        /**
         * Builds an explicit intent and asks the package manager for matching activities; any
         * match counts as installed. With activityRelative the class name is the package joined to
         * the activity, e.g. package "p.q" and activity "ui.A" give "p.q.ui.A". Otherwise the
         * activity name must already be fully qualified.
         */
        private boolean isInstalled() {
            Intent batteryOptimizerIntent = new Intent();
            String namespace = activityRelative ? packageName + "." + activityName : activityName;
            batteryOptimizerIntent.setClassName(packageName, namespace);
            PackageManager packageManager = this.context.getPackageManager();
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(batteryOptimizerIntent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            return resolveInfos.size() > 0;
        }

        private void launchOptimizer() {
            // With dotPrefixed the component is written "p.q/.ui.A", which am resolves relative to
            // the package. Without it the activity part must be the full class name, as the third
            // candidate supplies.
            String name = (dotPrefixed) ? packageName + "/." + activityName :
                    packageName + "/" + activityName;

            try {
                String com = String.format("am start -n %s", name);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    com += (" --user " + getUserSerial());
                }
                // The command is started but not waited on, so a failure inside am goes unseen
                // here; only an IOException from starting the process is logged.
                Runtime.getRuntime().exec(com);

            } catch (IOException exp) {
                Log.e("BatteryOptimizeInfo", "Exception in openBatteryOptimizer");
            }
        }

        private String getTitle() {
            return title;
        }

        private String getInfo() {
            return info;
        }

        private String getButton() {
            return button;
        }

        /**
         * Looks up the calling user's serial through reflection. Process.myUserHandle is static,
         * so the receiver passed to invoke is ignored, and the returned handle is then passed to
         * getSerialNumberForUser on the user service. Returns an empty string when that service is
         * missing, a reflected method is absent or a call fails.
         */
        private String getUserSerial() {
            //noinspection ResourceType
            Object userManager = this.context.getSystemService(Context.USER_SERVICE);
            if (userManager == null) return "";

            try {
                Method myUserHandle = android.os.Process.class.getMethod("myUserHandle");
                Object userHandle = myUserHandle.invoke(android.os.Process.class);
                Method getSerialNumberForUser = userManager.getClass().getMethod("getSerialNumberForUser", userHandle.getClass());
                Long userSerial = (Long) getSerialNumberForUser.invoke(userManager, userHandle);
                return (userSerial != null) ? String.valueOf(userSerial) : "";
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                return "";
            }
        }
    }

    public BatteryOptimizeInfo(Context context) {
        targets = new ArrayList<>();

        targets.add(new OptimizerTarget(
                context,
                "com.samsung.android.sm",
                "ui.battery.BatteryActivity",
                "Samsung Battery Optimization",
                "Please disable App Optimization for %1$s in 'Battery Usage' to make sure incident notifications work properly.",
                "Battery Optimization",
                true,
                true
        ));

        //specific Huawei Phones
        //note: Priority of activities is determined by their sequence in 'targets' list
        targets.add(new OptimizerTarget(
                context,
                "com.huawei.systemmanager",
                "optimize.process.ProtectActivity",
                "Huawei Protected Apps",
                "Please enable %1$s in 'Protected Apps' to make sure incident notifications work properly",
                "Protected apps",
                true,
                true
        ));

        //specific Samsung Phones
        targets.add(new OptimizerTarget(
                context,
                "com.samsung.android.lool",
                "com.samsung.android.sm.ui.battery.BatteryActivity",
                "Samsung App Power Monitor",
                "Please add  %1$s to 'Unmonitored apps' to make sure incident notifications work properly.",
                "App Power Monitor",
                false,
                false
        ));

        // The first match wins, so the order of the adds above is the priority order; probing
        // happens only here, once per instance.
        for (OptimizerTarget target : targets) {
            if (target.isInstalled()) {
                activeTarget = target;
                break;
            }
        }
    }

    /**
     * True only when one of the candidate screens resolved; it does not read any power setting.
     */
    public boolean isBatteryOptimized() {
        return activeTarget != null;
    }

    public void startActivity() {
        if (activeTarget != null) {
            activeTarget.launchOptimizer();
        }
    }

    public String getTitle() {
        if (activeTarget != null) {
            return activeTarget.getTitle();
        }
        return "";
    }

    /**
     * The returned text keeps its %1$s placeholder, so callers must format it before display.
     */
    public String getInfo() {
        if (activeTarget != null) {
            return activeTarget.getInfo();
        }
        return "";
    }

    public String getButton() {
        if (activeTarget != null) {
            return activeTarget.getButton();
        }
        return "";
    }
}
