// The device side of push for the start and the tests: what FCM's servers, the passing of time and the
// notification shade would do on a phone. Line verbs:
//   push [Service] <json data>   FCM hands a message with this data to the app's FCM service (the first service the
//                                manifest declares for com.google.firebase.MESSAGING_EVENT), or to the named one
//   fcmtoken [Service]           FCM hands the device token (FirebaseInstanceId's) to that service (onNewToken)
//   wait <seconds>               that much time passes: due JobScheduler jobs, alarms and WorkManager work run
//   click <id> / dismiss <id>    the user taps / swipes away the posted notification with this id
// Each verb answers with the notifications posted or removed and the platform logs sent meanwhile.
// WorkManager is set up as the app's start-up would (androidx.work.testing, synchronous executor).
package com.zalvovan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.PersistableBundle;
import android.service.notification.StatusBarNotification;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PushDevice {
    public static final String MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** Platform logs sent since the last report, as "logId/detailId {…}". */
    public static final List<String> logs = Collections.synchronizedList(new ArrayList<>());

    private static boolean logEventAdded;
    private static long waitedMs;
    private static final Map<Integer, Long> jobsSeen = new HashMap<>();
    private static Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private static int messageCount;

    private PushDevice() {
    }

    /** Adds the verbs to Player and sets up WorkManager for this application. */
    public static void install() {
        Player.verbs.put("push", (p, rest) -> report(p, push(rest)));
        Player.verbs.put("fcmtoken", (p, rest) -> report(p, token(rest)));
        Player.verbs.put("wait", (p, rest) -> report(p, passTime(p, Integer.parseInt(rest.trim()))));
        Player.verbs.put("click", (p, rest) -> report(p, tap(Integer.parseInt(rest.trim()), true)));
        Player.verbs.put("dismiss", (p, rest) -> report(p, tap(Integer.parseInt(rest.trim()), false)));
        setUp();
    }

    /** WorkManager as the app's start-up would set it up, a fresh notification record, the log listener. */
    public static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        waitedMs = 0;
        jobsSeen.clear();
        shown = Collections.newSetFromMap(new IdentityHashMap<>());
        logs.clear();
        if (!logEventAdded) {
            try {
                Class<?> logEvent = Class.forName("com.zalvovan.plugin.ILogEvent");
                Object listener = Proxy.newProxyInstance(logEvent.getClassLoader(), new Class<?>[] {logEvent}, (proxy, m, a) -> {
                    if (m.getName().equals("onSendLog")) logs.add(a[0] + "/" + a[1] + " " + a[2]);
                    return null;
                });
                Object logImpl = Class.forName("com.zalvovan.core.LogImpl").getMethod("getInstance").invoke(null);
                logImpl.getClass().getMethod("addLogEvent", logEvent).invoke(logImpl, listener);
                logEventAdded = true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** FCM delivers a data message: "[Service] {json}". Gives the service's class name. */
    public static String push(String rest) throws Exception {
        String text = rest.trim(), target = null;
        if (!text.startsWith("{")) {
            int space = text.indexOf(' ');
            target = text.substring(0, space);
            text = text.substring(space + 1).trim();
        }
        JSONObject data = new JSONObject(text);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("from", "fcm");
        intent.putExtra("google.message_id", "0:" + (++messageCount));
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String key = it.next();
            intent.putExtra(key, String.valueOf(data.get(key)));
        }
        return deliver(target, intent);
    }

    /** FCM hands the device token to the service: "[Service]". Gives the token. */
    public static String token(String rest) throws Exception {
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        while (!task.isComplete()) shadowOf(Looper.getMainLooper()).idle();
        String token = task.getResult().getToken();
        deliver(rest.trim().isEmpty() ? null : rest.trim(),
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        return token;
    }

    private static String deliver(String target, Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(MESSAGING_EVENT).setPackage(app.getPackageName()), 0);
        String name = null;
        for (ResolveInfo info : services) {
            String cls = info.serviceInfo.name;
            if (target == null || cls.equals(target) || cls.endsWith("." + target)) {
                name = cls;
                break;
            }
        }
        if (name == null) throw new IllegalArgumentException("no FCM service " + (target == null ? "declared" : target));
        ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
        FirebaseMessagingService service = (FirebaseMessagingService) controller.get();
        // what FirebaseMessagingService.handleIntent hands on (its own path needs a configured FirebaseApp)
        if (intent.getAction().endsWith("NEW_TOKEN")) service.onNewToken(intent.getStringExtra("token"));
        else service.onMessageReceived(new RemoteMessage(intent.getExtras()));
        runStartedServices();
        controller.destroy();
        return name;
    }

    /** Lets seconds pass and runs what is due by then. Gives what ran. */
    public static String passTime(Player player, int seconds) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long before = waitedMs;
        waitedMs += seconds * 1000L;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        List<String> ran = new ArrayList<>();

        // JobScheduler: a job is due when its minimum latency has passed since it was first seen
        Set<JobScheduler> schedulers = Collections.newSetFromMap(new IdentityHashMap<>());
        schedulers.add(app.getSystemService(JobScheduler.class));
        if (player != null) schedulers.add(player.activity().getSystemService(JobScheduler.class));
        for (JobScheduler jobScheduler : schedulers) for (JobInfo job : new ArrayList<>(jobScheduler.getAllPendingJobs())) {
            long seen = jobsSeen.computeIfAbsent(job.getId(), id -> before);
            if (seen + job.getMinLatencyMillis() > waitedMs) continue;
            jobScheduler.cancel(job.getId());
            jobsSeen.remove(job.getId());
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create();
            ((JobService) controller.get()).onStartJob(jobParameters(job.getId(), job.getExtras()));
            controller.destroy();
            ran.add("job " + job.getId() + " " + job.getService().getShortClassName());
        }

        // AlarmManager: alarms whose trigger time has come
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms())) {
            boolean wall = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            long now = wall ? System.currentTimeMillis() + waitedMs : android.os.SystemClock.elapsedRealtime();
            if (alarm.getTriggerAtMs() > now || alarm.operation == null) continue;
            app.getSystemService(AlarmManager.class).cancel(alarm.operation);
            alarm.operation.send();
            ran.add("alarm");
        }

        // WorkManager: enqueued work whose initial delay has passed
        WorkManager workManager = WorkManager.getInstance(app);
        long deadline = System.currentTimeMillis() + waitedMs;
        for (WorkInfo info : workManager.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (info.getNextScheduleTimeMillis() > deadline) continue;
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(info.getId());
            ran.add("work " + info.getTags());
        }
        runStartedServices();
        if (player != null) player.idle();
        return ran.isEmpty() ? "nothing due" : String.join(", ", ran);
    }

    /** The user taps (content intent) or swipes away (delete intent) notification id. */
    public static String tap(int id, boolean click) throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (sbn.getId() != id) continue;
            Notification n = sbn.getNotification();
            PendingIntent intent = click ? n.contentIntent : n.deleteIntent;
            if (click && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0 || !click) manager.cancel(sbn.getTag(), id);
            if (intent == null) return "no " + (click ? "content" : "delete") + " intent";
            intent.send();
            shadowOf(Looper.getMainLooper()).idle();
            runStartedServices();
            return (click ? "clicked " : "dismissed ") + id;
        }
        throw new IllegalArgumentException("no notification " + id);
    }

    /** Runs the services that were started (as Android would): IntentServices handle their intent. */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            ServiceController<? extends Service> controller = Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create();
            Service service = controller.get();
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
        }
    }

    /** Notifications posted and removed since the last look, and the logs sent meanwhile. */
    public static String changes() {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        StringBuilder out = new StringBuilder();
        Set<Notification> now = Collections.newSetFromMap(new IdentityHashMap<>());
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.add(n);
            if (shown.contains(n)) continue;
            out.append("\n  notification: #").append(sbn.getId()).append(" [").append(n.getChannelId()).append("] ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" / ")
                    .append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) out.append(" (group summary ").append(n.getGroup()).append(')');
            else if (n.getGroup() != null) out.append(" (group ").append(n.getGroup()).append(')');
        }
        shown.removeAll(now);
        if (!shown.isEmpty()) out.append("\n  notifications removed: ").append(shown.size());
        shown = now;
        synchronized (logs) {
            for (String log : logs) out.append("\n  log: ").append(log);
            logs.clear();
        }
        return out.toString();
    }

    private static String report(Player player, String result) {
        if (player != null) player.idle();
        return result + changes();
    }

    /** JobParameters as the system hands them to a job (its constructor is hidden): job id and extras. */
    private static JobParameters jobParameters(int jobId, PersistableBundle extras) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (widest == null || c.getParameterCount() > widest.getParameterCount()) widest = c;
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class && !idSet) {
                args[i] = jobId;
                idSet = true;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            } else if (types[i] == int.class || types[i] == long.class) {
                args[i] = types[i] == int.class ? (Object) 0 : (Object) 0L;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }
}
