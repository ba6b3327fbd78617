/*
 * Keeps one process-wide binding to the external DVR service and drives camera preview through it.
 * connect starts and binds the service, and onServiceConnected links a death recipient and
 * registers both callbacks. Binder death or disconnection clears local state and schedules another
 * connect on the main-thread handler. startPreview and stopPreview track one active channel and
 * report each phase through emit, while the raw variants start or stop channels without changing
 * state.
 */
package de.garsarix.camperdvr.dvr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.spd.dvr.aidl.IDVRService;
import com.spd.dvr.aidl.IDVRServiceCallback;
import com.spd.dvr.aidl.IDVRServiceFilePathCallback;

import de.garsarix.camperdvr.common.AppLog;

public class DvrServiceConnector {
    /**
     * Receives every state change, each new recording file path, and a text line for each service
     * callback.
     */
    public interface Listener { void onState(DvrConnectionState s); void onFile(String path); void onCallback(String msg); }
    private static DvrServiceConnector instance;
    /**
     * Holds the application context, so the singleton never keeps an activity alive.
     */
    public static synchronized DvrServiceConnector get(Context ctx){ if(instance==null) instance=new DvrServiceConnector(ctx.getApplicationContext()); return instance; }
    /**
     * The name identifies this client when registering and unregistering callbacks; active is -1
     * when no channel is tracked, and retry counts scheduled reconnects since the last successful
     * connect.
     */
    private final Context ctx; private final String name = "de.garsarix.camperdvr"; private IDVRService svc; private boolean bindRequested=false; private boolean callbacks=false; private int active=-1; private DvrConnectionState state=DvrConnectionState.DISCONNECTED; private Listener listener; private final Handler handler=new Handler(Looper.getMainLooper()); private int retry=0;
    /**
     * Runs when the service process dies: clears the proxy and flags so that connect will bind
     * again, then backs off.
     */
    private final IBinder.DeathRecipient deathRecipient = () -> { AppLog.i("DVR binderDied"); cleanupLocal(); scheduleReconnect(); };
    private final ServiceConnection connection = new ServiceConnection(){
        // Resetting retry makes the next outage start again at the one-second delay; callbacks are
        // registered right after CONNECTED, so a listener normally sees CONNECTED and then
        // CALLBACKS_REGISTERED.
        @Override public void onServiceConnected(ComponentName c, IBinder b){try{svc=IDVRService.Stub.asInterface(b);b.linkToDeath(deathRecipient,0);bindRequested=false;retry=0;AppLog.i("DVR connected "+c+" descriptor="+b.getInterfaceDescriptor());emit(DvrConnectionState.CONNECTED);registerCallbacks();}catch(Exception e){AppLog.i("connect error "+e);emit(DvrConnectionState.ERROR);} }
        @Override public void onServiceDisconnected(ComponentName c){AppLog.i("DVR disconnected "+c);cleanupLocal();scheduleReconnect();} };
    private final IDVRServiceCallback callback = new IDVRServiceCallback.Stub(){ @Override public void onDvrStateChanged(int msgId, int args){String m="DVR callback state msg="+msgId+" args="+args;AppLog.i(m);if(listener!=null)listener.onCallback(m);} @Override public void onFileInfoChanged(int eventId, int status){String m="DVR callback fileInfo type="+eventId+" count="+status;AppLog.i(m);if(listener!=null)listener.onCallback(m);} };
    /**
     * A new recording file reaches the listener twice, once as a path through onFile and once as a
     * text note.
     */
    private final IDVRServiceFilePathCallback fileCallback = new IDVRServiceFilePathCallback.Stub(){ @Override public void onRecordVieoFileChanged(String path){AppLog.i("DVR new file callback");if(listener!=null){listener.onFile(path);listener.onCallback("new recording file");}} @Override public void onTakePictureChanged(String path){if(listener!=null)listener.onCallback("picture changed");} };
    private DvrServiceConnector(Context c){ctx=c;}
    public int activeChannel(){return active;}
    public boolean connected(){return svc!=null;}
    /**
     * Replays the current state, so a listener attached late still learns whether the service is
     * up.
     */
    public void setListener(Listener l){listener=l;emit(state);}
    public DvrConnectionState state(){return state;}
    private void emit(DvrConnectionState s){state=s;AppLog.i("DVR state="+s);if(listener!=null)listener.onState(s);}
    private Intent intent(){Intent i=new Intent("com.spd.service.dvrservice");i.setPackage("com.spd.dvr");return i;}
    /**
     * Returns at once while connected or while a bind is pending, so repeated calls from the
     * reconnect timer bind only once. A false bindService result means no connection callback will
     * follow, so the pending flag is cleared and a retry is scheduled.
     */
    public synchronized void connect(){ if(svc!=null||bindRequested)return; emit(retry>0?DvrConnectionState.RECONNECTING:DvrConnectionState.CONNECTING); bindRequested=true; try{ctx.startService(intent()); boolean ok=ctx.bindService(intent(),connection,Context.BIND_AUTO_CREATE); AppLog.i("bindService result="+ok); if(!ok){bindRequested=false;scheduleReconnect();}}catch(Exception e){bindRequested=false;AppLog.i("bind exception "+e);emit(DvrConnectionState.ERROR);scheduleReconnect();}}
    /**
     * Forgets the proxy without calling it, so it works when the binder is already dead.
     */
    private void cleanupLocal(){svc=null;callbacks=false;bindRequested=false;active=-1;}
    // Exponential backoff: 1s, 2s, 4s ... capped at 32s by the shift and 30s overall
    private void scheduleReconnect(){emit(DvrConnectionState.RECONNECTING);int d=Math.min(30000,(1<<Math.min(retry++,5))*1000);handler.postDelayed(this::connect,d);}
    /**
     * Stops preview and unregisters before unbinding, since both need the live service proxy. A
     * pending bind is unbound too, and a scheduled reconnect is dropped.
     */
    public synchronized void disconnect(){handler.removeCallbacksAndMessages(null);stopPreview();unregisterCallbacks();if(svc!=null){try{svc.asBinder().unlinkToDeath(deathRecipient,0);}catch(Exception ignored){}}if(svc!=null||bindRequested){try{ctx.unbindService(connection);}catch(Exception ignored){}}cleanupLocal();emit(DvrConnectionState.DISCONNECTED);}    
    /**
     * The flag is set only after both registrations return, and a second call while registered
     * does nothing.
     */
    public synchronized void registerCallbacks(){if(svc==null||callbacks)return;try{svc.registerDVRServiceCallback(name,callback);svc.registerDVRServiceRecordFilePathCallback(name,fileCallback);callbacks=true;emit(DvrConnectionState.CALLBACKS_REGISTERED);}catch(Exception e){AppLog.i("registerCallbacks error "+e);emit(DvrConnectionState.ERROR);}}
    /**
     * Each unregister is tried separately, so a failing first call does not skip the second; the
     * flag is cleared either way.
     */
    public synchronized void unregisterCallbacks(){if(svc==null||!callbacks)return;try{svc.unRegisterDVRCallback(name);}catch(Exception e){AppLog.i("unRegisterDVRCallback error "+e);}try{svc.unRegisterDVRFilePathCallback(name);}catch(Exception e){AppLog.i("unRegisterDVRFilePathCallback error "+e);}callbacks=false;}
    /**
     * Switching to another channel stops the old one first. active is recorded only after the
     * service call returns.
     */
    public synchronized void startPreview(int channel, Surface surface){if(svc==null||surface==null||!surface.isValid()){AppLog.i("startPreview ignored svc/surface invalid");return;}if(active>=0&&active!=channel)stopPreview();try{emit(DvrConnectionState.PREVIEW_STARTING);svc.startPreviewByChannel(channel,surface);active=channel;emit(DvrConnectionState.PREVIEW_ACTIVE);AppLog.i("preview active channel="+channel);}catch(Exception e){AppLog.i("startPreview error "+e);emit(DvrConnectionState.ERROR);}}
    /**
     * Leaves active and the reported state untouched, so several channels can run side by side;
     * returns false when the service or surface is unusable or the call throws.
     */
    public synchronized boolean startPreviewRaw(int channel, Surface surface){if(svc==null||surface==null||!surface.isValid()){AppLog.i("raw preview ignored svc/surface invalid ch="+channel);return false;}try{svc.startPreviewByChannel(channel,surface);AppLog.i("raw preview active channel="+channel);return true;}catch(Exception e){AppLog.i("raw startPreview error ch="+channel+" "+e);return false;}}
    // Command 1001 stops the preview of the given channel
    public synchronized void stopPreviewChannel(int channel){if(svc!=null)try{svc.dvrControlCmd(1001,0,channel);AppLog.i("preview stopped channel="+channel);}catch(Exception e){AppLog.i("stopPreviewChannel error "+e);}if(active==channel)active=-1;}
    /**
     * Falls back to CALLBACKS_REGISTERED or CONNECTED even when no preview was running, which is
     * why disconnect reports one of them just before DISCONNECTED. active is reset whether or not
     * the stop command succeeded.
     */
    public synchronized void stopPreview(){if(svc!=null&&active>=0)try{svc.dvrControlCmd(1001,0,active);AppLog.i("preview stopped channel="+active);}catch(Exception e){AppLog.i("stopPreview error "+e);}active=-1;if(svc!=null)emit(callbacks?DvrConnectionState.CALLBACKS_REGISTERED:DvrConnectionState.CONNECTED);}
}
