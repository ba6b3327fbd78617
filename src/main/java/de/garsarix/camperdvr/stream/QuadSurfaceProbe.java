/*
 * run posts setup to its own HandlerThread and schedules teardown on the same looper after
 * durationMs. It then blocks the caller on a latch for up to durationMs+8000 ms. Setup, frame
 * listeners and teardown all run on that one thread, so the counters are written without locks.
 * One-element and per-channel arrays captured by the lambdas carry state from setup to teardown.
 * If teardown has not produced a Result in time, an unattempted Result with "timeout" is returned.
 */
package de.garsarix.camperdvr.stream;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import de.garsarix.camperdvr.common.AppLog;
import de.garsarix.camperdvr.dvr.DvrServiceConnector;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Probes whether all four channels can preview at the same time. Each channel
 * gets its own SurfaceTexture on a shared offscreen EGL pbuffer context; after
 * the given duration the per-channel frame counts and start results are
 * reported. allLive==true means every channel delivered at least 3 frames.
 */
public final class QuadSurfaceProbe {
    public static final class Result {
        /**
         * frames and started are the same arrays the probe filled, not copies.
         */
        public final boolean attempted; public final int[] frames; public final boolean[] started; public final String error;
        Result(boolean a,int[] f,boolean[] s,String e){attempted=a;frames=f;started=s;error=e;}
        /**
         * A channel that never started stays at 0 frames, which makes this false.
         */
        public boolean allLive(){ for(int q:frames) if(q<3) return false; return true; }
        /**
         * Assumes four entries. Double quotes in error become apostrophes, and no other character
         * is escaped.
         */
        public String json(){ return "{\"attempted\":"+attempted+",\"supported\":"+allLive()+",\"frames\":["+frames[0]+","+frames[1]+","+frames[2]+","+frames[3]+"],\"started\":["+started[0]+","+started[1]+","+started[2]+","+started[3]+"],\"error\":\""+error.replace("\"","'")+"\"}"; }
    }

    public static Result run(final DvrServiceConnector conn,long durationMs){
        // This looper runs setup, every onFrameAvailable listener and teardown, in posting order.
        HandlerThread glt=new HandlerThread("quad-probe"); glt.start(); final Handler h=new Handler(glt.getLooper());
        final CountDownLatch done=new CountDownLatch(1); final Result[] out=new Result[1];
        final EGLDisplay[] egl=new EGLDisplay[1]; final EGLContext[] ctx=new EGLContext[1]; final EGLSurface[] surf=new EGLSurface[1];
        final SurfaceTexture[] sts=new SurfaceTexture[4]; final Surface[] surfaces=new Surface[4];
        // "-" in err means setup threw nothing.
        final int[] frames=new int[4]; final boolean[] started=new boolean[4]; final String[] err={"-"};

        h.post(() -> {
            try {
                EGLDisplay d=EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY); egl[0]=d; int[] v=new int[2]; EGL14.eglInitialize(d,v,0,v,1);
                // Asks for ES2 with pbuffer support and 8-bit RGB, and uses only the first
                // matching config.
                int[] cfgAttr={EGL14.EGL_RENDERABLE_TYPE,EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE,EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE,8,EGL14.EGL_GREEN_SIZE,8,EGL14.EGL_BLUE_SIZE,8, EGL14.EGL_NONE};
                EGLConfig[] cfgs=new EGLConfig[1]; int[] n=new int[1]; EGL14.eglChooseConfig(d,cfgAttr,0,cfgs,0,1,n,0);
                EGLContext c=EGL14.eglCreateContext(d,cfgs[0],EGL14.EGL_NO_CONTEXT,new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION,2,EGL14.EGL_NONE},0); ctx[0]=c;
                // The 16×16 pbuffer exists only to make the context current on this thread, which
                // updateTexImage in the listeners needs.
                EGLSurface s=EGL14.eglCreatePbufferSurface(d,cfgs[0],new int[]{EGL14.EGL_WIDTH,16,EGL14.EGL_HEIGHT,16,EGL14.EGL_NONE},0); surf[0]=s; EGL14.eglMakeCurrent(d,s,s,c);
                int[] tex=new int[4]; GLES20.glGenTextures(4,tex,0);
                for(int i=0;i<4;i++){
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,tex[i]);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES,GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                    final int ch=i;
                    // Requests a 1280×720 buffer from each producer.
                    sts[i]=new SurfaceTexture(tex[i]); sts[i].setDefaultBufferSize(1280,720);
                    // updateTexImage latches the frame so the next one can be delivered. A failed
                    // latch still counts as a frame.
                    sts[i].setOnFrameAvailableListener(st -> { try{st.updateTexImage();}catch(Exception ig){} frames[ch]++; }, h);
                    surfaces[i]=new Surface(sts[i]);
                    // An exception here leaves later channels null and false; teardown skips null
                    // entries.
                    started[i]=conn.startPreviewRaw(i,surfaces[i]);
                }
            } catch(Exception e){ err[0]=e.toString(); AppLog.i("quad probe setup failed "+e); }
        });

        // Channels are stopped before their surfaces and textures are released, and EGL is torn
        // down last. Each step has its own try, so one failure does not skip the rest.
        h.postDelayed(() -> {
            for(int i=0;i<4;i++){ try{conn.stopPreviewChannel(i);}catch(Exception ig){} try{if(surfaces[i]!=null)surfaces[i].release();}catch(Exception ig){} try{if(sts[i]!=null)sts[i].release();}catch(Exception ig){} }
            // The context is unbound before the surface and context are destroyed and the display
            // terminated.
            try{ if(egl[0]!=null){ EGL14.eglMakeCurrent(egl[0],EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_SURFACE,EGL14.EGL_NO_CONTEXT); if(surf[0]!=null)EGL14.eglDestroySurface(egl[0],surf[0]); if(ctx[0]!=null)EGL14.eglDestroyContext(egl[0],ctx[0]); EGL14.eglReleaseThread(); EGL14.eglTerminate(egl[0]); } }catch(Exception ig){}
            out[0]=new Result(true,frames,started,err[0]); done.countDown();
        }, durationMs);

        // If setup holds the looper past durationMs, teardown runs late and may miss this wait.
        try{ done.await(durationMs+8000,TimeUnit.MILLISECONDS); }catch(Exception ig){}
        // quitSafely still runs messages already due, so a late teardown can still finish.
        glt.quitSafely();
        return out[0]!=null? out[0] : new Result(false,new int[4],new boolean[4],"timeout");
    }
}
