/*
 * Builds a diagnostic control screen in code for the DVR link, the recording index and the web
 * streaming server. Buttons and incoming intent commands start and stop channel previews, the
 * server and experimental direct captures that draw on the shared preview surface. Surface
 * callbacks and connector callbacks update shared fields that refresh() turns into a status text
 * every 3 seconds. The surface holder is null until surfaceCreated or surfaceChanged runs, so
 * every surface use checks it at run time, and onDestroy clears pending posts and listeners before
 * teardown.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import de.garsarix.camperdvr.capture.DvrGlCaptureController;
import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.common.CameraConfig;
import de.garsarix.camperdvr.dvr.DvrConnectionState;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;
import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.web.NetInfo;
import de.garsarix.camperdvr.web.SimpleWebServer;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Listens both to its own preview surface and to the DVR connector, so one instance owns the
 * surface the connector renders to.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback, DvrServiceConnector.Listener {
    /**
     * holder stays null until the first surface callback and is reset in surfaceDestroyed; lastCb
     * and lastFile show "-" until the connector reports a callback or a file.
     */
    TextView status, logView; SurfaceView surfaceView; SurfaceHolder holder; DvrServiceConnector connector; SimpleWebServer webServer; RecordingIndex index; CameraConfig config; boolean surfaceReady=false; String lastCb="-", lastFile="-";
    /**
     * The Handler is built during construction on the UI thread, so every delayed post, the
     * refresh loop and PixelCopy results run there.
     */
    DvrGlCaptureController capture; Handler handler=new Handler();
    @Override public void onCreate(Bundle s){ super.onCreate(s); connector=DvrServiceConnector.get(this); index=new RecordingIndex(this); config=new CameraConfig(this); webServer=new SimpleWebServer(this,connector,index); capture=new DvrGlCaptureController(this,connector);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); status=new TextView(this); status.setTextSize(13); root.addView(status); surfaceView=new SurfaceView(this); surfaceView.getHolder().addCallback(this); root.addView(surfaceView,new LinearLayout.LayoutParams(MATCH_PARENT,420));
        // The loop copies i into ch so each lambda keeps its own channel number; holder is read at
        // click time, so a press before the surface exists passes a null surface.
        LinearLayout channelRow=new LinearLayout(this); channelRow.setOrientation(LinearLayout.HORIZONTAL); root.addView(channelRow); for(int i=0;i<4;i++){int ch=i; btn(channelRow,"Kanal "+i,v->connector.startPreview(ch,holder==null?null:holder.getSurface()));} btn(channelRow,"Stop",v->connector.stopPreview());
        LinearLayout actionRow=new LinearLayout(this); actionRow.setOrientation(LinearLayout.HORIZONTAL); root.addView(actionRow);
        btn(actionRow,"Live",v->startActivity(new Intent(this,LiveActivity.class)));
        btn(actionRow,"Verbinden",v->connector.connect()); btn(actionRow,"Index",v->{index.scan(); refresh();}); btn(actionRow,"Streaming starten",v->startWeb()); btn(actionRow,"Streaming stoppen",v->stopWeb()); btn(actionRow,"Token",v->showTokenDialog()); btn(actionRow,"Zuordnung",v->mappingDialog()); btn(actionRow,"Screenshots",v->captureMapping());
        LinearLayout captureRow=new LinearLayout(this); captureRow.setOrientation(LinearLayout.HORIZONTAL); root.addView(captureRow); btn(captureRow,"Exp Capture 0 30s",v->startDirectCapture(0,30)); btn(captureRow,"Exp Capture 0 60s",v->startDirectCapture(0,60)); btn(captureRow,"Exp Capture Stop",v->{if(capture!=null)capture.stop();}); btn(captureRow,"Encoderliste",v->showEncoderReport());
        LinearLayout channelCaptureRow=new LinearLayout(this); channelCaptureRow.setOrientation(LinearLayout.HORIZONTAL); root.addView(channelCaptureRow); btn(channelCaptureRow,"Exp Ch1 30s",v->startDirectCapture(1,30)); btn(channelCaptureRow,"Exp Ch2 30s",v->startDirectCapture(2,30)); btn(channelCaptureRow,"Exp Ch3 30s",v->startDirectCapture(3,30));
        ScrollView sv=new ScrollView(this); logView=new TextView(this); logView.setTextSize(11); sv.addView(logView); root.addView(sv,new LinearLayout.LayoutParams(MATCH_PARENT,0,1)); setContentView(root);
        // The log listener may be called off the UI thread, so the text update goes through
        // runOnUiThread. handleIntent runs last so a launch command sees a connected connector and
        // a scanned index, and refreshLoop then reposts itself every 3 seconds until onDestroy
        // removes all posts.
        AppLog.setListener(s2->runOnUiThread(()->logView.setText(s2))); connector.setListener(this); connector.connect(); index.scan(); handleIntent(getIntent()); refreshLoop(); }
    /**
     * Dispatches on the "cmd" extra; unknown or missing commands do nothing. The preview and
     * direct commands are posted with 1000 ms and 1200 ms delays, and the lambda reads holder only
     * when it runs, so a launch intent handled in onCreate can still find the surface created in
     * the meantime.
     */
    void handleIntent(Intent i){ if(i==null)return; String c=i.getStringExtra("cmd"); if(c==null)return; AppLog.i("intent cmd="+c); if("preview".equals(c)){handler.postDelayed(()->connector.startPreview(i.getIntExtra("channel",0),holder==null?null:holder.getSurface()),1000);} else if("web".equals(c)) startWeb(); else if("live".equals(c)) startActivity(new Intent(this,LiveActivity.class)); else if("stopweb".equals(c)) stopWeb(); else if("stop".equals(c)) connector.stopPreview(); else if("direct".equals(c)){handler.postDelayed(()->startDirectCapture(i.getIntExtra("channel",0),i.getIntExtra("seconds",30)),1200);} else if("scan".equals(c)){index.scan(); refresh();}}
    /**
     * setIntent keeps getIntent() in step with the latest command before it is dispatched.
     */
    @Override public void onNewIntent(Intent i){ super.onNewIntent(i); setIntent(i); handleIntent(i);}
    /**
     * Each button gets weight 1 and width 0, so all buttons in a row share its width equally.
     */
    void btn(LinearLayout p,String t,View.OnClickListener l){Button b=new Button(this); b.setText(t); b.setAllCaps(false); b.setOnClickListener(l); p.addView(b,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));}
    /**
     * The space level compares free space as a whole percentage of the total: free 10 GB of 100 GB
     * gives 10, which is not above 15 but at least 5, so WARNUNG; a total of 0 or less shows
     * unbekannt and avoids the division. startWeb rescans the index before binding on all
     * interfaces at port 18443 and starts the foreground service, and stopWeb undoes both in the
     * same order.
     */
    void refresh(){StringBuilder ips=new StringBuilder(); for(NetInfo.IfAddr a:NetInfo.all()) ips.append(a.name).append('=').append(a.addr).append(' '); long free=index.free(), total=index.total(); String space=total>0?(free*100/total>15?"OK":free*100/total>=5?"WARNUNG":"KRITISCH"):"unbekannt"; status.setText("DVR="+connector.state()+" Kanal="+connector.activeChannel()+" Surface="+surfaceReady+"\nLetzter Callback="+lastCb+"\nLetzte Datei="+lastFile+"\nUSB frei="+free/1024/1024+"MB/"+total/1024/1024+"MB "+space+"\nServer="+(webServer.running()?"läuft":"gestoppt")+" "+webServer.bindIp+":"+webServer.port+" URL="+NetInfo.displayUrl(webServer.bindIp,webServer.port)+" Clients="+webServer.clients+"\nWLAN-IP="+NetInfo.wlanIp()+"\nIPs="+ips+"\nDirectCapture="+(capture==null?"-":capture.status())+"\nToken: verborgen; nicht in Logs/Screenshots ausgeben");} void refreshLoop(){refresh(); handler.postDelayed(this::refreshLoop,3000);} void startWeb(){index.scan(); String bind=NetInfo.chooseBind("all",null); webServer.start(bind,18443); startService(new Intent(this,StreamForegroundService.class)); refresh();} void stopWeb(){webServer.stop(); stopService(new Intent(this,StreamForegroundService.class)); refresh();}
    /**
     * surfaceDestroyed stops the preview before clearing holder so the connector is not left
     * drawing to a destroyed surface. onFile passes each new file to the index before the status
     * is redrawn.
     */
    @Override public void surfaceChanged(SurfaceHolder h,int f,int w,int hh){holder=h;surfaceReady=true;AppLog.i("surfaceChanged "+w+"x"+hh); refresh();} @Override public void surfaceCreated(SurfaceHolder h){holder=h;surfaceReady=true;AppLog.i("surfaceCreated"); refresh();} @Override public void surfaceDestroyed(SurfaceHolder h){connector.stopPreview(); holder=null; surfaceReady=false; refresh();} @Override public void onCallback(String s){lastCb=s; refresh();} @Override public void onFile(String s){lastFile=s; index.onFile(s); refresh();} @Override public void onState(DvrConnectionState s){refresh();}
    /**
     * Shows the admin token only in this local dialog, which matches the status line's note that
     * it is kept out of logs and screenshots.
     */
    void showTokenDialog(){new AlertDialog.Builder(this).setTitle("Admin-Token nur lokal anzeigen").setMessage(webServer.adminTokenForLocalDisplayOnly()).setPositiveButton("Schließen",null).show();}
    /**
     * Spinners start at position 0, and the pos>0 check means that initial selection and any
     * choice of "Unzugeordnet" are never stored, so an existing label is kept. Each other choice
     * is saved at once through config.setLabel, which is why the OK button needs no action.
     */
    void mappingDialog(){String[] opts={"Unzugeordnet","Front","Heck","Links","Rechts"}; LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); for(int i=0;i<4;i++){Spinner sp=new Spinner(this); sp.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,opts)); TextView tv=new TextView(this); tv.setText("Kanal "+i+" aktuell="+config.label(i)); p.addView(tv); p.addView(sp); int ch=i; sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>x,View v,int pos,long id){ if(pos>0) config.setLabel(ch,opts[pos]); } public void onNothingSelected(AdapterView<?>x){}});} new AlertDialog.Builder(this).setTitle("Kanalzuordnung").setView(p).setPositiveButton("OK",null).show();}
    /**
     * Runs on a worker thread so the 2.5 s waits per channel do not block the UI; only
     * startPreview and the PixelCopy of the surface's video frame go back to the UI thread. Each
     * channel gets its own PNG named with channel and second-resolution time, and a failed copy or
     * write is logged while the loop continues.
     */
    void captureMapping(){new Thread(()->{for(int ch=0; ch<4; ch++){int c=ch; runOnUiThread(()->connector.startPreview(c,holder==null?null:holder.getSurface())); try{Thread.sleep(2500);}catch(Exception e){} Bitmap b=Bitmap.createBitmap(surfaceView.getWidth(),surfaceView.getHeight(),Bitmap.Config.ARGB_8888); CountDownLatch copied=new CountDownLatch(1); int[] res={-1}; runOnUiThread(()->{ try{PixelCopy.request(surfaceView,b,r->{res[0]=r; copied.countDown();},handler);}catch(Exception e){copied.countDown();} }); try{copied.await(5,TimeUnit.SECONDS);}catch(Exception e){} if(res[0]!=PixelCopy.SUCCESS){AppLog.i("screenshot failed copy="+res[0]); continue;} File d=new File(getExternalFilesDir(null),"mapping"); d.mkdirs(); String ts=new SimpleDateFormat("yyyyMMdd-HHmmss",Locale.US).format(new Date()); File out=new File(d,"channel-"+c+"-"+ts+".png"); try(FileOutputStream fos=new FileOutputStream(out)){b.compress(Bitmap.CompressFormat.PNG,100,fos); AppLog.i("saved mapping screenshot "+out.getAbsolutePath());}catch(Exception e){AppLog.i("screenshot failed "+e);}}}).start();}
    /**
     * Writes the full codec report to the app's external files directory, ignoring write failures,
     * but the dialog shows at most the first 3000 characters.
     */
    void showEncoderReport(){String s=DvrGlCaptureController.codecReport(); File d=new File(getExternalFilesDir(null),"encoder"); d.mkdirs(); try(FileOutputStream f=new FileOutputStream(new File(d,"avc-encoder-capabilities.txt"))){f.write(s.getBytes());}catch(Exception ignored){} new AlertDialog.Builder(this).setTitle("AVC Encoder").setMessage(s.length()>3000?s.substring(0,3000):s).setPositiveButton("OK",null).show();}
    /**
     * Needs a valid preview surface, which is handed to the capture, so the normal preview is
     * stopped first. A stop is scheduled 3 s after the requested length as a fallback; a new
     * capture drops the fallback of the one before.
     */
    void startDirectCapture(int channel,int seconds){ if(holder==null||holder.getSurface()==null||!holder.getSurface().isValid()){AppLog.i("direct capture no preview surface"); return;} connector.stopPreview(); capture.start(channel,holder.getSurface(),seconds); handler.removeCallbacksAndMessages(capture); handler.postAtTime(()->{if(capture!=null)capture.stop();},capture,SystemClock.uptimeMillis()+(seconds+3)*1000L);}
    /**
     * Capture and preview are stopped before super.onDestroy so neither keeps rendering to this
     * activity's surface; the refresh loop, pending stops and both listeners are dropped.
     */
    @Override protected void onDestroy(){handler.removeCallbacksAndMessages(null); AppLog.setListener(null); connector.setListener(null); if(capture!=null)capture.stop(); connector.stopPreview(); super.onDestroy();}
}
