/*
 * Runs one file upload or one file download as a WorkManager job, chosen by the "action" input,
 * under a foreground progress notification. doWork parses the input into transferData and waits on
 * a shared per-direction semaphore. It then calls upload or download, which open requests through
 * connect and stream bytes through transfer. Login, account scope, sync state and the record-clear
 * counter are rechecked between steps and per chunk, so a logout, account switch, sync stop or
 * record clear aborts the job. Progress and outcomes go through status into the event store
 * record, and through notifyProgress and notifyResult into notifications.
 */
package com.telnovex.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.work.ForegroundInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance handles exactly one transfer. The fields below are filled inside doWork, in a
 * fixed order, before the helpers read them, so the helpers assume doWork has already run its
 * setup.
 */
public class FileWorker extends Worker {
    /**
     * Static, so one permit is shared by every upload worker in the process. Uploads therefore run
     * one at a time. The fair flag hands the permit to waiting uploads in arrival order.
     */
    private static final Semaphore uploads = new Semaphore(1, true);
    /**
     * Separate from the upload gate, so one upload and one download can run at the same time while
     * downloads still queue one by one.
     */
    private static final Semaphore downloads = new Semaphore(1, true);
    /**
     * baseUrl and token are read once, after the gate is acquired. connect and transfer compare
     * the captured token with the stored one to detect a login change. connection is volatile
     * because onStopped runs on another thread and disconnects it. progressAt throttles progress
     * updates. keepStagedFile tells the finally block whether to keep the staged upload file.
     */
    private String baseUrl, token; private volatile HttpURLConnection connection; private JSONObject transferData; private long progressAt; private boolean keepStagedFile;
    public FileWorker(@NonNull Context context, @NonNull WorkerParameters params){super(context,params);}
    /**
     * Clipboard-group items fail at once. The foreground notification is set before queuing on the
     * gate, so a waiting job shows the "waiting" text (progress -3). The gate is polled every
     * second so that cancellation is noticed while queued. Socket, timeout, unknown-host and 5xx
     * errors retry while getRunAttemptCount() is below 3; on the run where it reaches 3 they fail
     * instead. Retries and still-valid stops keep the staged file. Any other case deletes it, but
     * only when its canonical path lies strictly inside files/shared/. The trailing separator
     * means a sibling such as files/sharedX/a is never deleted.
     */
    @NonNull @Override public Result doWork(){Context context=getApplicationContext(); boolean upload="UPLOAD".equals(getInputData().getString("action")); Semaphore gate=upload?uploads:downloads; boolean acquired=false; try{transferData=upload?new JSONObject().put("fileName",getInputData().getString("name")).put("requestId",getInputData().getString("requestId")):new JSONObject(getInputData().getString("file")); if(getInputData().getString("clipboardGroup")!=null||!transferData.optString("clipboardGroup").isEmpty())return Result.failure(); if(!currentSession()||isStopped()||recordsWereCleared())throw new IOException("文件传输已取消"); setForegroundAsync(foreground()).get(); if(upload)context.getSystemService(NotificationManager.class).cancel(FileTransfer.resultNoticeId(getInputData(),getId())); while(!gate.tryAcquire(1,TimeUnit.SECONDS)){if(isStopped()||!currentSession()||recordsWereCleared())throw new IOException("文件传输已取消");} acquired=true; if(isStopped()||!currentSession()||recordsWereCleared())throw new IOException("文件传输已取消"); notifyProgress(-1); progressAt=SystemClock.elapsedRealtime(); baseUrl=SyncPreferences.getBaseUrl(context); token=SyncPreferences.getToken(context); if(upload)upload(); else download(); return Result.success(); } catch(Exception exception){if(isStopped()){keepStagedFile=currentSession()&&!recordsWereCleared(); return Result.failure();} if(currentSession()&&!recordsWereCleared()){if((exception instanceof SocketException||exception instanceof SocketTimeoutException||exception instanceof UnknownHostException||exception instanceof RetryableTransferException)&&getRunAttemptCount()<3){keepStagedFile=true; status(transferData,"连接暂时失败，等待重试"); notifyResult(transferData,"等待传输","连接暂时失败，等待重试"); return Result.retry();} try{status(transferData,"失败："+exception.getMessage());notifyResult(transferData,"传输失败",exception.getMessage());}catch(Exception ignored){} if(!recordsWereCleared())SyncEventStore.addError(context,"SYSTEM","文件传输失败",exception);return Result.failure();} return Result.failure(); } finally{if(acquired)gate.release(); if(connection!=null)connection.disconnect(); String staged=getInputData().getString("path"); if(!keepStagedFile&&staged!=null){File file=new File(staged); try{if(file.getCanonicalPath().startsWith(new File(context.getFilesDir(),"shared").getCanonicalPath()+File.separator))file.delete();}catch(IOException ignored){}}}}
    // 上传只校验登录与账号会话；下载还要求实时同步开启且停止代数未变
    private boolean currentSession(){Context context=getApplicationContext(); if(SyncPreferences.getToken(context).isEmpty()||!BackupWorker.scope(context).equals(getInputData().getString("accountSession")))return false; if("UPLOAD".equals(getInputData().getString("action")))return true; return SyncPreferences.isRealtimeEnabled(context)&&SyncPreferences.syncStopGeneration(context)==getInputData().getLong("syncStopGeneration",0);}
    /**
     * Disconnecting the live connection makes a blocked read or write in transfer throw. doWork's
     * catch then sees isStopped() and returns failure without posting a result.
     */
    @Override public void onStopped(){getApplicationContext().getSystemService(NotificationManager.class).cancel(progressNoticeId()); if(connection!=null)connection.disconnect();}
    /**
     * The same id is used for the ForegroundInfo and for later progress posts, so each update
     * replaces the foreground notification instead of adding another.
     */
    private int progressNoticeId(){return FileTransfer.noticeId(getInputData(),getId());}
    /**
     * Progress codes: -3 means waiting for an earlier transfer, any other negative value means
     * preparing with an indeterminate bar, and 0 to 100 is a percentage. Math.max clamps the bar
     * to 0 for the negative codes. Before transferData is set, the title falls back to the "name"
     * input, then to a default word. The cancel button uses WorkManager's cancel intent for this
     * work id. On API 31+ the notification is shown immediately rather than deferred.
     */
    private Notification progressNotification(int progress){Context context=getApplicationContext(); boolean upload="UPLOAD".equals(getInputData().getString("action")); String detail=progress==-3?"等待前面的文件传输完成":progress<0?"准备传输":progress+"%"; JSONObject item=transferData; RemoteViews view=new RemoteViews(context.getPackageName(),R.layout.file_transfer_notification); String name=FileTransfer.displayName(item==null?Objects.toString(getInputData().getString("name"),"文件"):item.optString("fileName")); view.setTextViewText(R.id.transfer_title,(upload?"正在分享：":"正在下载：")+name); view.setTextViewText(R.id.transfer_detail,detail); view.setProgressBar(R.id.transfer_progress,100,Math.max(0,progress),progress<0); view.setViewVisibility(R.id.transfer_cancel,View.VISIBLE); view.setOnClickPendingIntent(R.id.transfer_cancel,WorkManager.getInstance(context).createCancelPendingIntent(getId())); NotificationCompat.Builder builder=FileTransfer.notification(context,(upload?"正在分享：":"正在下载：")+name,detail,FileTransfer.fileHome(context,getId().toString()),true).setCategory(NotificationCompat.CATEGORY_MESSAGE).setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setCustomContentView(view); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE); return builder.setOngoing(true).build();}
    /**
     * Skipped once the job is stopped, the session has changed or records were cleared. This keeps
     * a late progress tick from re-posting a notification that onStopped has just cancelled.
     */
    private void notifyProgress(int progress){if(!isStopped()&&currentSession()&&!recordsWereCleared())FileTransfer.notify(getApplicationContext(),progressNoticeId(),progressNotification(progress));}
    /**
     * From API 29 the data-sync service type is passed. Older releases use the two-argument
     * constructor, which takes no type. The first notification shows the -3 "waiting" state.
     */
    private ForegroundInfo foreground(){Notification notification=progressNotification(-3); return Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q?new ForegroundInfo(progressNoticeId(),notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC):new ForegroundInfo(progressNoticeId(),notification);}
    private HttpURLConnection connect(String path) throws Exception{Context context=getApplicationContext(); if(isStopped()||recordsWereCleared()||!token.equals(SyncPreferences.getToken(context))||!(SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context)).equals(getInputData().getString("accountScope")))throw new IOException("传输已取消或账户已切换"); HttpURLConnection http=(HttpURLConnection)new URL(baseUrl.replaceAll("/+$","")+path).openConnection(); http.setConnectTimeout(15000); http.setReadTimeout(60000); http.setInstanceFollowRedirects(false); http.setRequestProperty("Cookie","telnovex="+token); http.setRequestProperty("User-Agent","TelnovexSync-Android/1.0"); http.setRequestProperty("Accept-Language","zh-CN"); return connection=http;}

    // 上传使用固定长度流，避免把完整文件复制进 JVM 堆内存。
    private void upload()throws Exception{Context context=getApplicationContext(); File source=new File(Objects.requireNonNull(getInputData().getString("path"))); if(!source.isFile())throw new IOException("待上传文件已不存在，请重新分享"); String boundary="telnovex"+UUID.randomUUID(); String name=Objects.requireNonNull(getInputData().getString("name")).replace('"','_').replace('\r','_').replace('\n','_'); StringBuilder head=new StringBuilder(); Map<String,String> fields=new LinkedHashMap<>(); fields.put("requestTimestamp",Long.toString(getInputData().getLong("requestTimestamp",System.currentTimeMillis()))); fields.put("deviceId",SyncPreferences.getDeviceId(context)); fields.put("deviceType","ANDROID"); fields.put("deviceName",Build.MANUFACTURER+" "+Build.MODEL); fields.put("requestId",getInputData().getString("requestId")); for(Map.Entry<String,String> field:fields.entrySet())head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n\r\n").append(field.getValue()).append("\r\n"); String type=getInputData().getString("mime"); if(type==null||!type.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+"))type="application/octet-stream"; head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\nContent-Type: ").append(type).append("\r\n\r\n"); byte[] prefix=head.toString().getBytes(StandardCharsets.UTF_8); byte[] suffix=("\r\n--"+boundary+"--\r\n").getBytes(StandardCharsets.UTF_8); HttpURLConnection http=connect("/deviceSyncFile/upload"); http.setRequestMethod("POST"); http.setDoOutput(true); http.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary); http.setFixedLengthStreamingMode(source.length()+prefix.length+suffix.length); MessageDigest digest=MessageDigest.getInstance("SHA-256"); status(new JSONObject().put("fileName",name).put("requestId",getInputData().getString("requestId")),"正在上传"); try(OutputStream output=http.getOutputStream();InputStream input=new FileInputStream(source)){output.write(prefix); transfer(input,output,digest,source.length()); output.write(suffix);} int code=http.getResponseCode(); if(code>=500)throw new RetryableTransferException("上传服务暂时不可用，请稍后重试"); if(code!=HttpURLConnection.HTTP_OK)throw new IOException(code==HttpURLConnection.HTTP_ENTITY_TOO_LARGE?"文件超过服务器上传限制，请联系管理员检查上传设置":"分享失败，服务器返回 "+code); JSONObject response; try(InputStream input=http.getInputStream();ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[4096]; for(int read;(read=input.read(buffer))!=-1;){if(output.size()+read>1048576)throw new IOException("响应过大");output.write(buffer,0,read);} response=new JSONObject(output.toString("UTF-8"));} if(!"1".equals(response.optString("code")))throw new IOException(response.optString("msg")); if(isStopped()||recordsWereCleared()||!token.equals(SyncPreferences.getToken(context)))throw new IOException("传输已取消或登录状态已变化"); JSONObject data=response.getJSONObject("data"); if(data.optLong("size")!=source.length()||!data.optString("sha256").equals(hex(digest.digest())))throw new IOException("上传校验失败"); data.put("localUri",getInputData().getString("localUri")); status(data,"已上传"); notifyResult(data,"分享完成","点击查看文件记录"); }

    // 下载先写共享下载目录，再做 SHA-256 校验，避免保存不完整文件
    private void download()throws Exception{Context context=getApplicationContext(); JSONObject data=new JSONObject(Objects.requireNonNull(getInputData().getString("file"))); String name=FileTransfer.displayName(data.getString("fileName")).replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_"); status(data,"正在下载"); Uri output=null; File file=null; boolean complete=false; try{ if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){String safeName=uniqueDownloadName(context,name); ContentValues values=new ContentValues(); values.put(MediaStore.Downloads.DISPLAY_NAME,safeName); values.put(MediaStore.Downloads.MIME_TYPE,data.optString("mimeType","application/octet-stream")); values.put(MediaStore.Downloads.RELATIVE_PATH,Environment.DIRECTORY_DOWNLOADS+"/telnovex"); values.put(MediaStore.Downloads.IS_PENDING,1); output=context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values); } else {File directory=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"telnovex"); if(!directory.isDirectory()&&!directory.mkdirs())throw new IOException("无法创建下载目录，请授予存储权限"); file=createUniqueDownloadFile(directory,name); output=FileProvider.getUriForFile(context,context.getPackageName()+".files",file);} if(output==null)throw new IOException("无法创建下载文件"); HttpURLConnection http=connect("/deviceSyncFile/"+URLEncoder.encode(data.getString("fileId"),"UTF-8")+"/download"); int code=http.getResponseCode(); if(code>=500)throw new RetryableTransferException("下载服务暂时不可用，请稍后重试"); if(code!=HttpURLConnection.HTTP_OK)throw new IOException("下载失败 HTTP "+code); MessageDigest digest=MessageDigest.getInstance("SHA-256"); long total; try(InputStream input=http.getInputStream();OutputStream stream=context.getContentResolver().openOutputStream(output)){if(stream==null)throw new IOException("不能写入下载文件"); total=transfer(input,stream,digest,data.getLong("size"));} if(total!=data.getLong("size")||!hex(digest.digest()).equals(data.getString("sha256")))throw new IOException("下载大小或SHA256校验失败"); if(isStopped()||recordsWereCleared())throw new IOException("传输已取消"); if(!currentSession())throw new IOException("同步已关闭或账户已切换"); if(!token.equals(SyncPreferences.getToken(getApplicationContext())))throw new IOException("登录状态已变化，停止传输"); if(!(SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context)).equals(getInputData().getString("accountScope")))throw new IOException("账户已切换，停止传输"); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&file==null){ContentValues values=new ContentValues(); values.put(MediaStore.Downloads.IS_PENDING,0); context.getContentResolver().update(output,values,null,null);} complete=true; data.put("localUri",output.toString()); if(file!=null)data.put("localName",file.getName()); else try(Cursor cursor=context.getContentResolver().query(output,new String[]{MediaStore.MediaColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst())data.put("localName",cursor.getString(0));} status(data,"下载完成 · Download/telnovex"); notifyResult(data,"下载完成","已保存到 Download/telnovex · 点击打开文件"); } finally{if(!complete&&output!=null){if(file!=null)file.delete();else context.getContentResolver().delete(output,null,null);}} }

    // MediaStore 重名时自动改名，避免覆盖用户已有文件
    private String uniqueDownloadName(Context context,String name){Set<String> existing=new HashSet<>(); String path=Environment.DIRECTORY_DOWNLOADS+"/telnovex/"; try(Cursor cursor=context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,new String[]{MediaStore.MediaColumns.DISPLAY_NAME},MediaStore.MediaColumns.RELATIVE_PATH+"=?",new String[]{path},null)){if(cursor!=null)while(cursor.moveToNext())existing.add(cursor.getString(0));} String candidate=name; for(int index=1;existing.contains(candidate);index++)candidate=numberedName(name,index); return candidate;}
    /**
     * createNewFile creates the file only when no file of that name exists, so the loop stops at
     * the first free name: a.txt, then a (1).txt, a (2).txt, and so on. The returned file already
     * exists, empty. If the directory cannot be written, createNewFile throws and the IOException
     * propagates to download.
     */
    private File createUniqueDownloadFile(File directory,String name)throws IOException{File candidate=new File(directory,name); int index=1; while(!candidate.createNewFile())candidate=new File(directory,numberedName(name,index++)); return candidate;}
    /**
     * The counter goes before the last dot, so "report.tar.gz" with 2 becomes "report.tar (2).gz".
     * With no dot, or a dot at index 0, it is appended, so ".env" with 1 becomes ".env (1)".
     */
    private String numberedName(String name,int index){int dot=name.lastIndexOf('.'); if(dot<=0)return name+" ("+index+")"; return name.substring(0,dot)+" ("+index+")"+name.substring(dot);}

    /**
     * Copies in 64 KiB chunks and rechecks cancellation, session, token and account scope before
     * writing each chunk. Bytes past limit throw before they are written, so an oversized body
     * never lands on disk. The digest sees exactly the bytes written. A progress update is sent
     * after more than a second: 3,000,000 of 12,000,000 bytes gives 3,000,000*100/12,000,000 = 25.
     * Math.max(1, limit) avoids a divide-by-zero when the size is 0. The returned total lets
     * download detect a short body.
     */
    private long transfer(InputStream input,OutputStream output,MessageDigest digest,long limit)throws IOException{byte[] buffer=new byte[65536]; long total=0;for(int read;(read=input.read(buffer))!=-1;){if(isStopped()||recordsWereCleared())throw new IOException("传输已取消"); if(!currentSession())throw new IOException("同步已关闭或账户已切换"); if(!token.equals(SyncPreferences.getToken(getApplicationContext())))throw new IOException("登录状态已变化，停止传输"); Context context=getApplicationContext(); if(!(SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context)).equals(getInputData().getString("accountScope")))throw new IOException("账户已切换，停止传输"); total+=read; if(total>limit)throw new IOException("文件超出允许大小"); output.write(buffer,0,read); digest.update(buffer,0,read); if(SystemClock.elapsedRealtime()-progressAt>1000){progressAt=SystemClock.elapsedRealtime(); int progress=(int)(total*100/Math.max(1,limit)); notifyProgress(progress); if(transferData!=null){try{transferData.put("progress",progress);}catch(JSONException ignored){} status(transferData,("UPLOAD".equals(getInputData().getString("action"))?"正在上传 ":"正在下载 ")+progress+"%");}}} return total;}

    // 每个文件只有一条可更新记录；保留旧记录中未被覆盖的字段
    private void status(JSONObject data,String status){transferData=data; Context context=getApplicationContext(); if(recordsWereCleared()||!(SyncPreferences.getBaseUrl(context)+"|"+SyncPreferences.getUsername(context)).equals(getInputData().getString("accountScope")))return; try{data.put("accountScope",getInputData().getString("accountScope"));}catch(JSONException ignored){} String scope=getInputData().getString("accountScope"); String id=("UPLOAD".equals(getInputData().getString("action"))?"file-upload:"+scope+"|"+getInputData().getString("requestId"):"file:"+scope+"|"+data.optString("fileId")); JSONObject old=SyncEventStore.getRecord(context,id); if(old!=null)try{JSONObject detail=new JSONObject(old.optString("detail")); Iterator<String> keys=detail.keys(); while(keys.hasNext()){String key=keys.next(); if(!data.has(key))data.put(key,detail.get(key));}}catch(JSONException ignored){} long time=old!=null?old.optLong("time"):data.optLong("uploadedAt",getInputData().getLong("requestTimestamp",System.currentTimeMillis())); SyncEventStore.recordMessage(context,id,"FILE",status,data.optString("fileName"),data.toString(),time,false,data.optString("sourceDeviceId"),data.optString("sourceDeviceName"));}
    /**
     * The notification id falls back to the work id when there is no fileId. A completed download
     * carries the JSON record plus an "open" action. A waiting state adds a WorkManager cancel
     * button. A failed download adds a retry action that asks the file screen to download again.
     * Request codes come from the hashCode of id plus a suffix, keeping each file's open and retry
     * intents distinct, and FLAG_UPDATE_CURRENT refreshes their extras. Waiting states and all
     * download results alert only once. The result id differs from the progress id, which lets
     * doWork cancel an old result when a new upload starts.
     */
    private void notifyResult(JSONObject data,String title,String text){Context context=getApplicationContext(); if(isStopped()||!currentSession()||recordsWereCleared())return; boolean complete="下载完成".equals(title); String id=data.optString("fileId",getId().toString()); Intent launch=FileTransfer.fileHome(context,id); if(complete)launch.putExtra("file_actions",data.toString()).putExtra("file_action","打开"); boolean waiting="等待传输".equals(title); boolean quiet=waiting||"DOWNLOAD".equals(getInputData().getString("action")); NotificationCompat.Builder builder=FileTransfer.notification(context,title+"："+FileTransfer.displayName(data.optString("fileName")),text,launch,quiet); if(complete){Intent open=FileTransfer.fileHome(context,id+"打开").putExtra("file_actions",data.toString()).putExtra("file_action","打开"); builder.addAction(new NotificationCompat.Action.Builder(0,"打开",PendingIntent.getActivity(context,(id+"打开").hashCode(),open,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build());} if(waiting)builder.addAction(new NotificationCompat.Action.Builder(0,"取消",WorkManager.getInstance(context).createCancelPendingIntent(getId())).build()); if("传输失败".equals(title)&&"DOWNLOAD".equals(getInputData().getString("action"))){Intent retry=FileTransfer.fileHome(context,id+":retry").putExtra("file_actions",data.toString()).putExtra("file_action","下载"); builder.addAction(new NotificationCompat.Action.Builder(0,"重试",PendingIntent.getActivity(context,(id+":retry").hashCode(),retry,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT)).build());} FileTransfer.notify(context,FileTransfer.resultNoticeId(getInputData(),getId()),builder.setOnlyAlertOnce(quiet).build());}
    /**
     * A job counts as cleared when the stored accountScope+":fileClear" counter (default 0)
     * differs in either direction from the clearVersion captured in its input. hex writes each
     * byte as two lowercase digits, masking with 0xff so negative bytes do not sign-extend. The
     * server hash is compared with case-sensitive equals.
     */
    private boolean recordsWereCleared(){return getApplicationContext().getSharedPreferences("sync_clear",Context.MODE_PRIVATE).getLong(getInputData().getString("accountScope")+":fileClear",0)!=getInputData().getLong("clearVersion",0);}private String hex(byte[] value){StringBuilder output=new StringBuilder();for(byte item:value)output.append(String.format(Locale.ROOT,"%02x",item&0xff));return output.toString();}

    /**
     * Thrown for HTTP 5xx replies. Because it extends IOException, it fits the existing throws
     * clauses, and doWork retries it the same way it retries socket errors.
     */
    private static final class RetryableTransferException extends IOException{RetryableTransferException(String message){super(message);}}
}
