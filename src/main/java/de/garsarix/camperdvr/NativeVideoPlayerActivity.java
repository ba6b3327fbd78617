/*
 * Plays one recording, chosen by the "recordingId" intent extra, in a VideoView. A background
 * thread rescans the RecordingIndex, resolves the id and asks RecordingPlaybackCache for a
 * playable file. The result then goes back to the UI thread, where playFile hides the spinner,
 * shows the file size and starts playback once the player is prepared. Any failure on the way
 * hides the spinner and shows the exception message.
 */
package de.garsarix.camperdvr;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import de.garsarix.camperdvr.recording.RecordingIndex;
import de.garsarix.camperdvr.ui.Theme;
import de.garsarix.camperdvr.ui.Ui;
import de.garsarix.camperdvr.web.RecordingPlaybackCache;

import java.io.File;
import java.io.IOException;

/** Native video player for a single recording. */
public class NativeVideoPlayerActivity extends Activity {
    private VideoView video; private TextView status; private ProgressBar bar;
    private RecordingIndex idx; private RecordingPlaybackCache cache;
    /**
     * The cache needs idx, so idx is created first; build must also run before status is written.
     * Without an id, only a message is shown and nothing is prepared.
     */
    @Override public void onCreate(Bundle s){ super.onCreate(s); Theme.sync(this); idx=new RecordingIndex(this); cache=new RecordingPlaybackCache(this,idx); build(); String id=getIntent().getStringExtra("recordingId"); if(id==null){status.setText("Keine Aufnahme ausgewählt");return;} prepareRecording(id); }
    private LinearLayout.LayoutParams cell(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);int m=Theme.dp(this,4);p.setMargins(m,m,m,m);return p;}
    /**
     * The video frame has height 0 and weight 1, so it takes all the vertical space left after the
     * app bar, status, spinner and buttons. Play/Pause toggles on isPlaying, and restart seeks to
     * 0 before starting.
     */
    private void build(){LinearLayout root=Ui.column(this);root.addView(Ui.appBar(this,"Aufnahme",this::finish));FrameLayout fl=new FrameLayout(this);fl.setBackgroundColor(Color.BLACK);video=new VideoView(this);fl.addView(video,new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT,Gravity.CENTER));LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(MATCH_PARENT,0,1);vp.topMargin=Theme.dp(this,12);root.addView(fl,vp);status=Ui.body(this,"Vorbereitung…");root.addView(status,Ui.stack(this,8));bar=new ProgressBar(this);root.addView(bar,Ui.stack(this,8));LinearLayout buttons=new LinearLayout(this);buttons.setOrientation(LinearLayout.HORIZONTAL);Button play=Ui.secondary(this,"Play/Pause"),rs=Ui.secondary(this,"Neu starten");play.setOnClickListener(v->{if(video.isPlaying())video.pause();else video.start();});rs.setOnClickListener(v->{video.seekTo(0);video.start();});for(Button b:new Button[]{play,rs})buttons.addView(b,cell());root.addView(buttons,Ui.stack(this,12));setContentView(root);}
    /**
     * The status text is picked from the file extension, ignoring case. cache.playable runs off
     * the main thread and may be slow, so the File is only handed to the player back on the UI
     * thread. A missing id raises an IOException that goes through the same error path.
     */
    private void prepareRecording(String id){new Thread(()->{try{idx.scan();RecordingIndex.Rec rec=idx.byId(id);if(rec==null)throw new IOException("Aufnahme nicht gefunden");runOnUiThread(()->status.setText(rec.name.toLowerCase().endsWith(".mp4")?"Öffne MP4…":"Bereite TS als MP4 vor…"));File f=cache.playable(rec);runOnUiThread(()->playFile(f,rec));}catch(Exception e){runOnUiThread(()->{bar.setVisibility(android.view.View.GONE);status.setText("Wiedergabe nicht möglich: "+e.getMessage());});}},"native-video-prepare").start();}
    /**
     * The size uses 1048576 bytes per MB with a US locale, so 5242880 bytes shows as "5.0 MB".
     * Playback starts only in the prepared callback. The error listener returns true, which marks
     * the error as handled and shows the what/extra codes.
     */
    private void playFile(File f,RecordingIndex.Rec rec){bar.setVisibility(android.view.View.GONE);status.setText("Bereit · "+String.format(java.util.Locale.US,"%.1f MB",f.length()/1048576d));video.setVideoURI(Uri.fromFile(f));video.setOnPreparedListener(p->{p.setLooping(false);video.start();});video.setOnErrorListener((p,w,e)->{status.setText("Player-Fehler "+w+"/"+e);return true;});}
}
