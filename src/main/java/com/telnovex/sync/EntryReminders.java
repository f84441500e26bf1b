/*
 * Fetches reminder plans from the workbench server, caches them per account in private
 * preferences, and posts notifications when their notify time arrives. Refresh requests go through
 * requestRefresh into a single-thread executor, where runRefresh uses the pending flag and fetch
 * pages through the reminders endpoint. fetch stores the records together with a server clock
 * anchor, brings the shown notifications in line with them, and calls schedule. schedule estimates
 * server time from that anchor, posts every due record that has no delivered marker, and then arms
 * one alarm or main-looper timer for the next notify time or retry. Static state is shared across
 * these paths under the class lock.
 */
package com.telnovex.sync;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the broadcast receiver for its own alarm intent and for boot and clock-change
 * broadcasts; every other entry point is static.
 */
public class EntryReminders extends BroadcastReceiver {
    /**
     * Used both to build the alarm PendingIntent and to filter actions in onReceive, so the two
     * must stay equal.
     */
    private static final String ALARM="com.telnovex.sync.ENTRY_REMINDER";
    /**
     * Serves as the channel id and as the prefix of every notification tag; clearCachedReminders
     * and synchronizeNotifications find their own cards by this prefix.
     */
    private static final String CHANNEL="workbench_due_reminders";
    /**
     * Extra stored in each posted card so that notify can find and cancel an older card of the
     * same group.
     */
    private static final String EXTRA_GROUP_KEY="telnovex_reminder_group_key";
    private static final String API="/lawyer/api/workbench/entries/";
    /**
     * Preference key prefix for delivered markers; each value is the estimated server time in
     * millis when the card was posted.
     */
    private static final String DELIVERED="delivered:";
    /**
     * Example: a reminder 60 minutes away gets a plain wake at 46 minutes; it is then 14 minutes
     * away, inside the 15-minute window, so an alarm clock is armed.
     */
    private static final long PRE_WAKE_LEAD_MS=14*60*1000L;
    private static final long MAX_IDLE_REFRESH_MS=12*60*60*1000L;
    private static final long ALARM_CLOCK_WINDOW_MS=15*60*1000L;
    /**
     * One thread, so runRefresh chains and receiver work never overlap with each other.
     */
    private static final ScheduledExecutorService executor=Executors.newSingleThreadScheduledExecutor();
    /**
     * Main-thread timer for waits of up to 15 minutes; schedule removes all of its callbacks each
     * time it plans.
     */
    private static final android.os.Handler reminderTimer=new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Backoff steps in minutes, indexed by failures; the index is capped at the last entry.
     */
    private static final long[]RETRY_MINUTES={5,15,30};
    /**
     * Last seen "account|token" pair; a different pair triggers the per-session reset in
     * requestRefresh.
     */
    private static String session="";
    /**
     * pending marks a requested refresh that has not been taken yet; running marks a queued or
     * active runRefresh chain.
     */
    private static boolean pending;
    private static boolean running;
    /**
     * Set after a login rejection and cleared only by a new session or clear; while set, nothing
     * is fetched and alarms are cancelled.
     */
    private static boolean authenticationRejected;
    private static int failures;
    /**
     * Wall-clock millis before which non-forced refreshes skip the network; 0 means no backoff.
     */
    private static long retryAt;
    /**
     * Last armed trigger time and kind, which let schedule skip re-arming an alarm that is
     * practically the same.
     */
    private static long scheduledAlarmAt;
    private static boolean scheduledAlarmClock;
    private static boolean watchingNetwork;

    //每次刷新先判断登录和网络，再排队取一次最新提醒。
    static void refresh(Context context){requestRefresh(context,true);}

    //待办变化不强制取数，退避期内只重新排程。
    static void onWorkbenchChanged(Context context){requestRefresh(context,false);}

    /**
     * Example: with force false and retryAt five minutes ahead, this still reschedules from the
     * cache but returns before setting pending, so no request is made.
     */
    private static synchronized void requestRefresh(Context context,boolean force){
        Context app=context.getApplicationContext();
        String token=SyncPreferences.getToken(app);
        if(token.isEmpty())return;
        // The token is part of the pair, so logging in again to the same account also starts a new
        // session.
        String pair=account(app)+"|"+token;
        //账号或登录令牌变化时才重置账号内状态，网络回调不覆盖退避步骤。
        if(!session.equals(pair)){
            session=pair;
            SharedPreferences prefs=preferences(app);
            String nextAccount=account(app);
            String oldAccount=prefs.getString("account","");
            // The cache is dropped only when a different account was stored; an empty stored
            // account means there is nothing to drop.
            if(!oldAccount.isEmpty()&&!nextAccount.equals(oldAccount))clearCachedReminders(app);
            boolean matchingAccount=nextAccount.equals(prefs.getString("retryAccount",""));
            // Backoff step and time survive a process restart through preferences, but they are
            // reused only when they were saved for this same account.
            failures=matchingAccount?prefs.getInt("retryStep",0):0;
            retryAt=matchingAccount?prefs.getLong("retryAt",0):0;
            authenticationRejected=false;
        }
        watchNetwork(app);
        // Scheduling from the cache comes first, so cached reminders still fire when the fetch is
        // skipped or fails.
        if(!authenticationRejected)schedule(app,"refresh");
        // 登录被拒或退避期内的非强制刷新不取数。
        if(authenticationRejected||!force&&retryAt>System.currentTimeMillis())return;
        pending=true;
        // When a chain is already active, setting pending is enough: runRefresh re-checks it in
        // its finally block and queues one more pass. The one-second delay lets a burst of
        // requests collapse into one fetch.
        if(running)return;
        running=true;
        executor.schedule(()->runRefresh(app),1,TimeUnit.SECONDS);
    }

    //连接恢复时立刻追一次，旧任务返回前保持串行。
    private static synchronized void watchNetwork(Context app){
        if(watchingNetwork)return;
        ConnectivityManager manager=app.getSystemService(ConnectivityManager.class);
        if(manager==null)return;
        // Each time a default network becomes available, forced refreshes are requested for these
        // reminders and for EntryCalendarSync, so the backoff time does not hold them back.
        manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback(){
            @Override public void onAvailable(android.net.Network network){
                refresh(app);
                EntryCalendarSync.refresh(app);
            }
        });
        watchingNetwork=true;
    }

    private static boolean networkAvailable(Context context){
        ConnectivityManager manager=context.getSystemService(ConnectivityManager.class);
        // No active network gives null capabilities, which counts as offline.
        NetworkCapabilities capabilities=manager==null?null:manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities!=null&&capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private static void runRefresh(Context context){
        synchronized(EntryReminders.class){
            // Offline, the chain stops and pending stays set; the network callback starts it again
            // later.
            if(!pending||authenticationRejected||!networkAvailable(context)){running=false;return;}
            // Clearing pending before the fetch means a request that arrives during the fetch sets
            // it again and earns one more pass.
            pending=false;
        }
        try{
            fetch(context);
        }finally{
            synchronized(EntryReminders.class){
                // A failed fetch sets retryAt or authenticationRejected, so no further pass is
                // queued after it; running is cleared so the next requestRefresh starts a new
                // chain.
                if(pending&&retryAt<=System.currentTimeMillis()&&networkAvailable(context)&&!authenticationRejected)executor.schedule(()->runRefresh(context),1,TimeUnit.SECONDS);
                else running=false;
            }
        }
    }

    private static void fetch(Context context){
        // Token and account are captured once; later checks compare against them to discard
        // results from a session that changed mid-fetch.
        String token=SyncPreferences.getToken(context),base=SyncPreferences.getBaseUrl(context),account=account(context);
        if(token.isEmpty())return;
        JSONArray all=new JSONArray();
        java.util.HashSet<String>keys=new java.util.HashSet<>();
        String cursor="",next="",serverNow="";
        long clockElapsed=0;
        try{
            do{
                //服务端按投递时间分页，本地账号或令牌任一变化后直接放弃旧会话结果。
                if(!token.equals(SyncPreferences.getToken(context))||!account.equals(account(context)))return;
                JSONObject data=request(base+API+"reminders?delivery=true&zone="+Uri.encode(ZoneId.systemDefault().getId())+"&cursor="+Uri.encode(cursor),token,null).getJSONObject("data");
                JSONArray items=data.getJSONArray("items");
                for(int index=0;index<items.length();index++){
                    JSONObject item=items.getJSONObject(index);
                    String key=deliveryKey(item);
                    // Items are deduplicated by delivery key across pages and the extra lists,
                    // since HashSet.add returns false for a repeat; items without a key are always
                    // kept.
                    if(key.isEmpty()||keys.add(key))all.put(item);
                }
                // server_now, upcoming and next are read only from the first page.
                if(cursor.isEmpty()){
                    serverNow=data.getString("server_now");
                    // The elapsed-realtime reading is taken right after the first page arrives and
                    // paired with server_now; serverNow later adds the elapsed time since then.
                    clockElapsed=SystemClock.elapsedRealtime();
                    JSONArray upcoming=data.optJSONArray("upcoming");
                    if(upcoming!=null)for(int index=0;index<upcoming.length();index++){
                        JSONObject item=upcoming.getJSONObject(index);
                        String key=deliveryKey(item);
                        if(key.isEmpty()||keys.add(key))all.put(item);
                    }
                    JSONObject nextItem=data.optJSONObject("next");
                    if(nextItem!=null){
                        // The next notify time is kept apart so schedule can still wake when no
                        // cached record is pending.
                        next=nextItem.getString("notify_at");
                        String key=deliveryKey(nextItem);
                        if(key.isEmpty()||keys.add(key))all.put(nextItem);
                    }
                }
                // A JSON null or empty cursor ends paging; isNull is checked first so null is not
                // read as text.
                cursor=data.isNull("cursor")?"":data.getString("cursor");
            }while(!cursor.isEmpty());
            synchronized(EntryReminders.class){
                // Checked again under the lock, because the token or account can change while
                // pages download.
                if(!token.equals(SyncPreferences.getToken(context))||!account.equals(account(context)))return;
                SharedPreferences prefs=preferences(context);
                if(!account.equals(prefs.getString("account","")))clearCachedReminders(context);
                failures=0;retryAt=0;
                // On success the backoff is reset in memory and in preferences; the boot count is
                // stored so the clock anchor is discarded after a reboot.
                prefs.edit().putString("records",all.toString()).putString("account",account).putString("next",next).putString("serverNow",serverNow).putLong("clockElapsed",clockElapsed).putInt("clockBoot",Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1)).remove("retryAccount").remove("retryStep").remove("retryAt").apply();
                // Notifications are brought in line with the new records before schedule posts any
                // new due ones.
                synchronizeNotifications(context,all);
                schedule(context,"plan");
            }
        }catch(Exception error){
            synchronized(EntryReminders.class){
                if(!token.equals(SyncPreferences.getToken(context))||!account.equals(account(context)))return;
                // Only a login-expired error stops further work; any other error, whether network,
                // HTTP status or JSON, enters backoff.
                authenticationRejected=error instanceof SyncAuthClient.LoginExpiredException;
                long delay=0;retryAt=0;
                if(!authenticationRejected&&networkAvailable(context)){
                    // Example: the first failure waits 5 minutes and moves the step to 1, the next
                    // waits 15, and from then on every failure waits 30 because the step stays at
                    // 2. Failures while offline set no retryAt and keep the step.
                    delay=TimeUnit.MINUTES.toMillis(RETRY_MINUTES[failures]);
                    failures=Math.min(failures+1,RETRY_MINUTES.length-1);
                    retryAt=System.currentTimeMillis()+delay;
                }
                // The step is saved together with the account so requestRefresh can restore it
                // after a restart.
                preferences(context).edit().putString("retryAccount",account).putInt("retryStep",failures).putLong("retryAt",retryAt).apply();
                // With a rejection this cancels all timers and alarms; otherwise it arms the
                // earlier of the retry time and the next reminder.
                schedule(context,"retry");
            }
            Log.w("EntryReminders","刷新提醒失败",error);
        }
    }

    /**
     * A null body means GET. Redirects are not followed, so a 3xx fails the non-200 check.
     */
    private static JSONObject request(String address,String token,JSONObject body)throws Exception{
        HttpURLConnection connection=(HttpURLConnection)new URL(address).openConnection();
        try{
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4000);
            connection.setReadTimeout(4000);
            connection.setRequestProperty("Cookie","telnovex="+token);
            connection.setRequestProperty("Accept","application/json");
            if(body!=null){
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setDoOutput(true);
                try(OutputStream output=connection.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}
            }
            int code=connection.getResponseCode();
            // A 401 and a body message accepted by SyncAuthClient.loginRejected both raise
            // LoginExpiredException, which stops retries in fetch.
            if(code==HttpURLConnection.HTTP_UNAUTHORIZED)throw new SyncAuthClient.LoginExpiredException("登录已失效");
            if(code!=HttpURLConnection.HTTP_OK)throw new IOException("提醒请求失败："+code);
            try(InputStream input=connection.getInputStream()){
                JSONObject response=new JSONObject(readText(input));
                // Success requires the code field to read "1"; optString also yields "1" for a
                // numeric 1.
                if(!"1".equals(response.optString("code"))){
                    String message=response.optString("msg");
                    if(SyncAuthClient.loginRejected(message))throw new SyncAuthClient.LoginExpiredException(message);
                    throw new IOException(message);
                }
                return response;
            }
        }finally{connection.disconnect();}
    }

    /**
     * Reads the whole stream as UTF-8 in 4 KB chunks; closing the reader also closes the stream.
     */
    static String readText(InputStream input)throws IOException{
        try(InputStreamReader reader=new InputStreamReader(input,StandardCharsets.UTF_8)){
            StringBuilder text=new StringBuilder();
            char[]buffer=new char[4096];
            for(int read;(read=reader.read(buffer))!=-1;)text.append(buffer,0,read);
            return text.toString();
        }
    }

    private static String account(Context context){
        // Base URL and username together, so the same username on another server counts as another
        // account.
        return SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context);
    }

    private static SharedPreferences preferences(Context context){
        // One private file holds the records, the clock anchor, the backoff and the delivered
        // markers; clearing it wipes them all.
        return context.getSharedPreferences("entryReminders",Context.MODE_PRIVATE);
    }

    private static PendingIntent alarm(Context context){
        // Same request code and action every time, so each call refers to the one alarm and cancel
        // or set replaces it.
        return PendingIntent.getBroadcast(context,0,new Intent(context,EntryReminders.class).setAction(ALARM),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    //闹钟卡片打开时直接发出手机日程定位请求。
    private static PendingIntent alarmShowIntent(Context context){
        // Request code 1 and no data keep this intent distinct from the per-reminder content
        // intents.
        return PendingIntent.getActivity(context,1,new Intent(context,MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("internalEntriesTarget","/entries?filter=schedule").putExtra("reminderAccount",account(context)),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static synchronized void clear(Context context){
        // running and watchingNetwork are left as they are; a queued chain ends through its own
        // checks.
        session="";pending=false;failures=0;retryAt=0;authenticationRejected=false;
        clearCachedReminders(context);
    }

    //退出或换号时同步撤销未触发的提醒，按账号保存的投递标记随之清空。
    private static void clearCachedReminders(Context context){
        // Removing all callbacks also drops any pending timer runs.
        reminderTimer.removeCallbacksAndMessages(null);
        scheduledAlarmAt=0;scheduledAlarmClock=false;
        preferences(context).edit().clear().apply();
        context.getSystemService(AlarmManager.class).cancel(alarm(context));
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        for(StatusBarNotification item:manager.getActiveNotifications()){
            String tag=item.getTag();
            // Only cards tagged with the channel or its prefix are cancelled; the app's other
            // notifications stay.
            if(tag!=null&&(CHANNEL.equals(tag)||tag.startsWith(CHANNEL+":")))manager.cancel(tag,item.getId());
        }
    }

    /**
     * A missing key yields an empty string, which fetch always keeps and schedule always skips.
     */
    private static String deliveryKey(JSONObject item){return item.optString("delivery_key");}

    //服务器时点与本机单调时钟和系统启动次数成对保存，重启后不再推算。
    private static Instant serverNow(Context context,SharedPreferences prefs){
        // Example: server_now 10:00:00Z anchored at elapsed 1,000,000 ms gives 10:01:30Z at
        // elapsed 1,090,000. The result is null when there is no anchor, after a reboot, or when
        // the clock went backwards, and then schedule skips every record until the next fetch.
        long clockElapsed=prefs.getLong("clockElapsed",-1),now=SystemClock.elapsedRealtime();
        int bootCount=Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1);
        // The stored-count default of -2 can never equal a valid current count, so a missing value
        // always rejects the anchor.
        if(clockElapsed<0||now<clockElapsed||bootCount<0||bootCount!=prefs.getInt("clockBoot",-2))return null;
        // A missing or malformed stored time fails to parse and yields null.
        try{return Instant.parse(prefs.getString("serverNow","")).plusMillis(now-clockElapsed);}
        catch(DateTimeException ignored){return null;}
    }

    private static String notificationText(JSONObject item){
        // synchronizeNotifications compares this text, so a change here re-posts every shown
        // reminder.
        return item.optString("title")+"\n开始时间："+item.optString("due_text");
    }

    /**
     * One tag per delivery key, always posted with id 0, so there is at most one card per key.
     */
    private static String notificationTag(String deliveryKey){return CHANNEL+":"+deliveryKey;}

    //服务端重排时撤回已失效的卡片；文字没变时不重新提醒。
    private static void synchronizeNotifications(Context context,JSONArray records){
        // Keyed by tag to match the tags of active notifications.
        java.util.HashMap<String,JSONObject>current=new java.util.HashMap<>();
        for(int i=0;i<records.length();i++){
            JSONObject item=records.optJSONObject(i);
            current.put(notificationTag(deliveryKey(item)),item);
        }
        SharedPreferences prefs=preferences(context);
        SharedPreferences.Editor editor=prefs.edit();
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        // 不在当前计划中的投递标记：无效或超过 7 天的删除，对应通知撤回。
        for(String name:prefs.getAll().keySet())if(name.startsWith(DELIVERED)){
            String deliveryKey=name.substring(DELIVERED.length());
            if(!current.containsKey(notificationTag(deliveryKey))){
                Object value=prefs.getAll().get(name);
                Instant now=serverNow(context,prefs);
                if(!(value instanceof Long)||now!=null&&(Long)value<now.minusSeconds(7*24*60*60).toEpochMilli())editor.remove(name);
                manager.cancel(notificationTag(deliveryKey),0);
            }
        }
        editor.apply();
        // Own cards that are no longer in the plan are cancelled; planned cards whose text or
        // title changed are posted again through notify, which adds no marker.
        for(StatusBarNotification active:manager.getActiveNotifications()){
            JSONObject item=current.get(active.getTag());
            // 不在当前计划中的提醒通知直接撤回，文字或标题变化的重新发出。
            if(item==null&&active.getTag()!=null&&(CHANNEL.equals(active.getTag())||active.getTag().startsWith(CHANNEL+":")))manager.cancel(active.getTag(),active.getId());
            else if(item!=null){
                Bundle extras=active.getNotification().extras;
                if(!TextUtils.equals(extras.getCharSequence(Notification.EXTRA_TEXT),notificationText(item))||!TextUtils.equals(extras.getCharSequence(Notification.EXTRA_TITLE),notificationLabel(item)))notify(context,item);
            }
        }
    }

    //15 分钟内用闹钟唤醒并挂前台定时器，更远时提前 14 分钟设精确唤醒，最长间隔 12 小时。
    private static synchronized void schedule(Context context,String source){
        // Records with a future notify time and no marker give the smallest gap, nextDue. Records
        // that are past their notify time but not yet expired, and have no marker, are due.
        // Records are skipped when server time is unknown, the key is empty, or expires_at is
        // missing.
        AlarmManager manager=context.getSystemService(AlarmManager.class);
        SharedPreferences prefs=preferences(context);
        String account=account(context);
        if(SyncPreferences.getToken(context).isEmpty()||authenticationRejected){
            reminderTimer.removeCallbacksAndMessages(null);
            scheduledAlarmAt=0;scheduledAlarmClock=false;
            manager.cancel(alarm(context));return;
        }
        try{
            boolean currentAccount=account.equals(prefs.getString("account",""));
            Instant now=currentAccount?serverNow(context,prefs):null;
            JSONArray records=new JSONArray(currentAccount?prefs.getString("records","[]"):"[]");
            ArrayList<JSONObject>due=new ArrayList<>();
            long nextDue=Long.MAX_VALUE;
            for(int index=0;index<records.length();index++){
                JSONObject item=records.getJSONObject(index);
                Instant notifyAt=Instant.parse(item.getString("notify_at"));
                String deliveryKey=deliveryKey(item);
                if(now==null||deliveryKey.isEmpty()||!item.has("expires_at"))continue;
                Instant expiresAt=Instant.parse(item.getString("expires_at"));
                if(notifyAt.isAfter(now)){
                    if(!prefs.contains(DELIVERED+deliveryKey)){
                        long milliseconds=notifyAt.toEpochMilli()-now.toEpochMilli();
                        if(milliseconds>0&&milliseconds<nextDue)nextDue=milliseconds;
                    }
                }else if(!now.isAfter(expiresAt)&&!prefs.contains(DELIVERED+deliveryKey))due.add(item);
            }
            // Due cards are posted oldest first.
            due.sort(java.util.Comparator.comparing(item->Instant.parse(item.optString("notify_at"))));
            boolean notified=false;
            for(JSONObject item:due){
                Instant notifyAt=Instant.parse(item.getString("notify_at"));
                String deliveryKey=deliveryKey(item);
                // The marker is written only when notify succeeded, so a denied permission leaves
                // the record due on the next pass.
                if(!prefs.contains(DELIVERED+deliveryKey)&&notify(context,item)){
                    // The marker holds server time, which the 7-day pruning in
                    // synchronizeNotifications compares against.
                    prefs.edit().putLong(DELIVERED+deliveryKey,now.toEpochMilli()).apply();
                    notified=true;
                    Log.i("EntryReminders","提醒投递 source="+source+" id="+item.optInt("id")+" stage="+item.optString("stage")+" delayMs="+Math.max(0,now.toEpochMilli()-notifyAt.toEpochMilli()));
                }
            }
            // When no cached record is pending, the server's next notify time is used instead.
            if(nextDue==Long.MAX_VALUE&&currentAccount){
                String next=prefs.getString("next","");
                if(!next.isEmpty()&&now!=null){
                    long milliseconds=Instant.parse(next).toEpochMilli()-now.toEpochMilli();
                    if(milliseconds>0)nextDue=milliseconds;
                }
            }
            long currentTime=System.currentTimeMillis(),delay=Long.MAX_VALUE;
            // A retry counts only while online; offline, the network callback drives the next
            // attempt.
            if(retryAt>currentTime&&networkAvailable(context))delay=Math.max(1,retryAt-currentTime);
            long setDelay=Long.MAX_VALUE;boolean exact=false;
            if(nextDue!=Long.MAX_VALUE){
                // Example: nextDue of 10 minutes arms an alarm clock at 10 minutes. Three hours
                // gives a plain wake at 2 h 46 min. Two days is capped at a 12-hour wake.
                if(nextDue<=ALARM_CLOCK_WINDOW_MS){exact=true;setDelay=nextDue;}
                else{exact=false;setDelay=Math.min(nextDue-PRE_WAKE_LEAD_MS,MAX_IDLE_REFRESH_MS);}
            }
            // 闹钟提醒优先；否则取重试与计划唤醒中较早的一个。
            if(exact||delay>=setDelay)delay=setDelay;
            reminderTimer.removeCallbacksAndMessages(null);
            PendingIntent alarmIntent=alarm(context);
            Context app=context.getApplicationContext();
            // With nothing to wait for, the alarm is cancelled, and a timer-driven pass still asks
            // for a refresh.
            if(delay==Long.MAX_VALUE){
                scheduledAlarmAt=0;scheduledAlarmClock=false;
                manager.cancel(alarmIntent);
                if("timer".equals(source))reminderTimer.post(()->onWorkbenchChanged(app));
                return;
            }
            delay=Math.max(1,delay);
            // For short waits the main-thread handler also runs schedule with source timer, while
            // the process lives.
            if(delay<=ALARM_CLOCK_WINDOW_MS)reminderTimer.postDelayed(()->schedule(app,"timer"),delay);
            long triggerAt=currentTime+delay;
            // Re-arming is skipped when the kind matches and the trigger is within 1 s, except on
            // alarm or system passes: the previous alarm has fired or the clock has moved.
            if(scheduledAlarmAt>0&&scheduledAlarmClock==exact&&Math.abs(scheduledAlarmAt-triggerAt)<=1000&&!"alarm".equals(source)&&!"system".equals(source)){
                if("timer".equals(source)&&notified)reminderTimer.post(()->onWorkbenchChanged(app));
                return;
            }
            manager.cancel(alarmIntent);
            // The alarm clock uses wall-clock triggerAt and shows alarmShowIntent; the plain wake
            // uses elapsed realtime, so wall-clock changes do not shift it.
            if(exact)manager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAt,alarmShowIntent(context)),alarmIntent);
            else manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime()+delay,alarmIntent);
            scheduledAlarmAt=triggerAt;scheduledAlarmClock=exact;
            // A timer pass that posted cards or has no next time asks for a new plan without
            // forcing a fetch.
            if("timer".equals(source)&&(notified||nextDue==Long.MAX_VALUE))reminderTimer.post(()->onWorkbenchChanged(app));
        }catch(Exception error){
            Log.w("EntryReminders","读取提醒计划失败",error);
        }
    }

    private static String notificationLabel(JSONObject item){
        // The hearing flag picks the base label; a server stage_label overrides the built-in stage
        // suffixes.
        String base=item.optBoolean("hearing")?"开庭提醒":"待办提醒";
        String stageLabel=item.optString("stage_label");
        if(!stageLabel.isEmpty())return base+" · "+stageLabel;
        switch(item.optString("stage")){
            case "advance":return base+" · 提前提醒";
            case "due":return base+" · 到期";
            default:return base;
        }
    }

    private static String groupKey(JSONObject item){
        String value=item.optString("group_key");
        if(!value.isEmpty())return value;
        String type=item.optString("type"),occurrence=item.optString("occurrence");
        int id=item.optInt("id",0);
        // Example: type task, id 42, occurrence o1 gives task:42:o1; any missing part gives an
        // empty key, which disables grouping.
        return type.isEmpty()||id<=0||occurrence.isEmpty()?"":type+":"+id+":"+occurrence;
    }

    private static boolean notify(Context context,JSONObject item){
        // Returns false without the permission on API 33 and above, so the caller leaves the
        // record undelivered.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return false;
        NotificationManager manager=context.getSystemService(NotificationManager.class);
        // Creating an existing channel again with the same id does not reset the user's settings
        // for it.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,"待办提醒",NotificationManager.IMPORTANCE_HIGH));
        String deliveryKey=deliveryKey(item),tag=notificationTag(deliveryKey),groupKey=groupKey(item);
        // Cancels other cards of the same group, so a later stage replaces an earlier one.
        if(!groupKey.isEmpty())for(StatusBarNotification old:manager.getActiveNotifications()){
            String oldTag=old.getTag();
            if(oldTag!=null&&!oldTag.equals(tag)&&groupKey.equals(old.getNotification().extras.getString(EXTRA_GROUP_KEY)))manager.cancel(oldTag,old.getId());
        }
        // 以投递标识作为 data，使每条提醒的点击意图互不覆盖。
        PendingIntent open=PendingIntent.getActivity(context,0,new Intent(context,MainActivity.class).setData(Uri.parse("fabao-reminder:"+Uri.encode(deliveryKey))).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("internalEntriesTarget","/entries?filter=schedule&task="+item.optInt("id")+"&day="+item.optString("occurrence")).putExtra("reminderAccount",account(context)),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
        String title=notificationLabel(item);
        // 锁屏只显示提醒类型标题。
        Notification lockScreen=new Notification.Builder(context,CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).build();
        Bundle extras=new Bundle();
        if(!groupKey.isEmpty())extras.putString(EXTRA_GROUP_KEY,groupKey);
        // Auto-cancel removes the card on tap; only-alert-once keeps updates to the same tag
        // silent.
        manager.notify(tag,0,new Notification.Builder(context,CHANNEL).setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(notificationText(item)).setContentIntent(open).setExtras(extras).setPublicVersion(lockScreen).setVisibility(Notification.VISIBILITY_PRIVATE).setAutoCancel(true).setOnlyAlertOnce(true).build());
        return true;
    }

    /**
     * Handles its own alarm plus boot, time and time zone broadcasts and ignores every other
     * action. goAsync keeps the broadcast open while the work runs on the shared executor, and
     * finish is always called in finally.
     */
    @Override public void onReceive(Context context,Intent intent){
        String action=intent==null?null:intent.getAction();
        if(!Intent.ACTION_BOOT_COMPLETED.equals(action)&&!ALARM.equals(action)&&!Intent.ACTION_TIME_CHANGED.equals(action)&&!Intent.ACTION_TIMEZONE_CHANGED.equals(action))return;
        Context app=context.getApplicationContext();
        PendingResult result=goAsync();
        executor.execute(()->{
            PowerManager.WakeLock wakeLock=null;
            try{
                // 唤醒锁最多持有 15 秒。
                PowerManager manager=app.getSystemService(PowerManager.class);
                if(manager!=null){
                    wakeLock=manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"telnovex:EntryReminders");
                    wakeLock.setReferenceCounted(false);
                    // The timed acquire lets the lock release itself after 15 s even if the work
                    // hangs.
                    wakeLock.acquire(15_000);
                }
                // Posts due reminders from the cache before any network use.
                schedule(app,ALARM.equals(action)?"alarm":"system");
                if(!SyncPreferences.getToken(app).isEmpty()){
                    watchNetwork(app);
                    if(networkAvailable(app)){
                        // fetch is called directly here, bypassing backoff and the running flag;
                        // clearing pending makes any queued runRefresh stop instead of fetching
                        // again.
                        synchronized(EntryReminders.class){pending=false;}
                        fetch(app);
                    }
                }
            }catch(Exception error){
                Log.w("EntryReminders","后台唤醒处理提醒失败",error);
            }finally{
                // After the timeout the lock is no longer held, so release is guarded by isHeld.
                if(wakeLock!=null&&wakeLock.isHeld())try{wakeLock.release();}catch(Exception ignored){}
                result.finish();
            }
        });
    }
}
