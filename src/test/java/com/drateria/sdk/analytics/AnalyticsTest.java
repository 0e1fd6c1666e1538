/*
 * Exercises the Analytics logger under Robolectric: events and log strings must reach both
 * Android's log under the GAv4 tag and CSV and data files under the app's external cache, and init
 * must prune old log files. Each test starts from a cleared singleton with logging off, and calls
 * init before any other Analytics call. The files helper walks the log tree recursively and
 * collects files by suffix, because the logger writes them into nested folders.
 */
package com.drateria.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private Application app;
    private File logRoot;

    @Before
    public void setUp() throws Exception {
        // Analytics is a process-wide singleton: each test starts from a fresh one on its own app
        Field f = Analytics.class.getDeclaredField("siAnalytics");
        f.setAccessible(true);
        // Setting the static field to null on a null target makes the next init build a new
        // instance instead of reusing the one from an earlier test.
        f.set(null, null);
        // Every test starts at OFF, so output appears only after a test sets a level itself, as
        // the first test does right after init.
        Analytics.setLogVerbosity(Analytics.Verbosity.OFF);
        app = RuntimeEnvironment.getApplication();
        // Init cleans this folder and the logger writes into it, and both tests search beneath it.
        logRoot = new File(app.getExternalCacheDir(), "Veridium/LOGDATA");
    }

    private List<File> files(File dir, String suffix) {
        List<File> out = new ArrayList<>();
        File[] list = dir.listFiles();
        // listFiles gives null when the folder does not exist yet or cannot be read; that case
        // yields an empty list instead of a failure.
        if (list != null) for (File f : list) {
            if (f.isDirectory()) out.addAll(files(f, suffix));
            else if (f.getName().endsWith(suffix)) out.add(f);
        }
        return out;
    }

    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void eventsAndLogsReachBothSinksAndSplitStartsNewFiles() throws Exception {
        Analytics.init(app);
        Analytics.setLogVerbosity(Analytics.Verbosity.INFO);
        Analytics.setLogLabel("enrol_session_1");
        Analytics.splitLog();
        Analytics.sendDeviceInfo("4FF");
        Analytics.send("4FF", "enrol", "SUCCESS");
        Analytics.logString(Analytics.Verbosity.INFO, "4FF", "enrol", "config a,b");
        // DEBUG lies below the INFO level set above, so this line must not reach the file, as
        // checked further down.
        Analytics.logString(Analytics.Verbosity.DEBUG, "4FF", "enrol", "dropped");
        byte[] data = {1, 2, 3};
        // The level resolved from 3 appears as ERROR in the log line checked below.
        Analytics.logData(Analytics.Verbosity.resolve(3), data, "4FF", "frame", "img");

        boolean hit = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            // The hit must carry the send call's arguments as parameters: SUCCESS as ea, enrol as
            // ec and 4FF as el.
            hit |= item.msg.contains("&ea=SUCCESS") && item.msg.contains("&ec=enrol") && item.msg.contains("&el=4FF");
        }
        assertTrue(hit);

        List<File> logs = files(logRoot, "_enrol_session_1_logfile.csv");
        List<File> dats = files(logRoot, "_enrol_session_1_datafile.dat");
        // Exactly one CSV and one data file carry the label, both from the first split.
        assertEquals(1, logs.size());
        assertEquals(1, dats.size());
        assertTrue(logs.get(0).getParentFile().getName().endsWith("_enrol_session_1"));
        String log = read(logs.get(0));
        assertTrue(log.contains("label:enrol_session_1"));
        assertTrue(log.contains(",INFO,COR,info,{\"DEVICE\" : \""));
        assertTrue(log.contains(",ANALYTICS,4FF,enrol,SUCCESS,"));
        // The comma inside the message becomes a semicolon, so the message keeps to one CSV
        // column.
        assertTrue(log.contains(",INFO,4FF,enrol,config a;b,"));
        assertFalse(log.contains("dropped"));
        String dat = read(dats.get(0));
        // 9 is the length of "message:{", so this cuts out the text between the braces. That text
        // must be lowercase hex joined to the argument img, and the CSV line for logData names the
        // same text.
        String msg = dat.substring(dat.indexOf("message:{") + 9, dat.indexOf("}\nblock:{"));
        assertTrue(msg.matches("[0-9a-f]+_img"));
        assertTrue(log.contains(",ERROR,4FF,frame," + msg + ","));
        // The block holds the raw bytes in unwrapped Base64, so for {1, 2, 3} it reads AQID.
        assertTrue(dat.contains("block:{" + Base64.encodeToString(data, Base64.NO_WRAP) + "}\n"));

        // A few milliseconds pass so that the second split's file can get a name different from
        // the first, which the check below requires.
        Thread.sleep(5);
        Analytics.splitLog();
        Analytics.logString(Analytics.Verbosity.ERROR, "4FF", "auth", "after split");
        List<File> logs2 = files(logRoot, "_enrol_session_1_logfile.csv");
        assertEquals(2, logs2.size());
        // Removing the first file leaves only the one opened by the second split.
        logs2.remove(logs.get(0));
        assertNotEquals(logs.get(0).getName(), logs2.get(0).getName());
        assertTrue(read(logs2.get(0)).contains(",ERROR,4FF,auth,after split,"));
        // Output after the split goes only to the new file.
        assertFalse(read(logs.get(0)).contains("after split"));
    }

    @Test
    public void initCleansOldLogs() throws Exception {
        // Session folders two levels under the log root, holding files with the logfile and
        // datafile suffixes the logger writes.
        File oldDir = new File(logRoot, "dev_id/2020-01-01_old");
        File keepDir = new File(logRoot, "dev_id/2020-01-02_keep");
        assertTrue(oldDir.mkdirs() && keepDir.mkdirs());
        File old = new File(oldDir, "1_old_logfile.csv");
        File recent = new File(keepDir, "2_keep_datafile.dat");
        // A file without a log suffix, which init must leave alone; it also keeps oldDir from
        // becoming empty.
        File other = new File(oldDir, "notes.txt");
        Files.write(old.toPath(), new byte[1]);
        Files.write(recent.toPath(), new byte[1]);
        Files.write(other.toPath(), new byte[1]);
        long now = System.currentTimeMillis();
        // Six days and one second old, against five days and one second for the kept file, so the
        // age limit init applies lies between five and six days.
        assertTrue(old.setLastModified(now - TimeUnit.DAYS.toMillis(6) - 1000));
        assertTrue(recent.setLastModified(now - TimeUnit.DAYS.toMillis(5) - 1000));
        // A folder whose only file is 30 days old: once init deletes the file, the folder itself
        // must go too.
        File oldOnly = new File(logRoot, "dev_id/2020-01-03_gone");
        assertTrue(oldOnly.mkdirs());
        File old2 = new File(oldOnly, "3_gone_datafile.dat");
        Files.write(old2.toPath(), new byte[1]);
        assertTrue(old2.setLastModified(now - TimeUnit.DAYS.toMillis(30)));

        Analytics.init(app);

        assertFalse(old.exists());
        assertFalse(old2.exists());
        assertFalse(oldOnly.exists());
        assertTrue(recent.exists());
        assertTrue(other.exists());
    }
}
