/*
 * Hosts a native game in one activity. onCreate shows a loading message, then unpacks the bundled
 * payload and initializes native code on a background thread before building the surface UI or
 * showing the failure. Lifecycle, surface, sensor, key and touch events become native calls.
 * Static methods toggle the sensor, drive music and show message dialogs against the current
 * activity. The finished flag set in onDestroy stops the unpacking, the FPS loop and queued UI
 * work.
 */
package org.lorvolin.revoltclassic;

import app.revolt.support.DialogDismissListener;
import app.revolt.support.DialogRunnable;
import app.revolt.support.DismissClickListener;
import app.revolt.support.FlagApplier;
import app.revolt.support.FocusChangeListener;
import app.revolt.support.FpsCounter;
import app.revolt.support.MusicPlayer;
import app.revolt.support.UiSetupRunnable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class Main extends Activity implements SurfaceHolder.Callback, SensorEventListener {
    /**
     * One player for the whole process, kept across activity instances.
     */
    public static final MusicPlayer music;
    /**
     * Weak, so this static field does not keep a destroyed activity alive. It stays empty until
     * onCreate.
     */
    public static WeakReference<Main> current;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public SurfaceView surfaceView;
    public SensorManager sensorManager;
    public Sensor sensor;
    public AudioManager audioManager;
    public AudioFocusRequest focusRequest;
    public TextView fpsView;
    public File gameDir;
    /**
     * Scaled surface size set by surfaceChanged. It is 0 until then, which makes TouchListener
     * drop touches.
     */
    public int surfaceWidth;
    public int surfaceHeight;
    public long lastFrames;
    public long lastTime;
    public boolean resumed;
    public boolean sensorRequested;
    public boolean sensorListening;
    /**
     * Volatile because the unpacking thread polls it.
     */
    public volatile boolean finished;

    static {
        System.loadLibrary("revolt");
        music = new MusicPlayer();
        current = new WeakReference<>(null);
    }

    public final FpsCounter fpsCounter = new FpsCounter(this);

    private static native long frames();
    private static native void initialize(Activity activity, String gameDir);
    private static native void surface(Surface surface, String gameDir);
    private static native void pause(boolean paused);
    private static native void touch(int phase, int pointer, int x, int y);
    private static native void key(int code, boolean down);
    private static native void quit();
    private static native void messageComplete();
    private static native void sensorValues(int x, int y, int z, boolean available);
    private static native void audioFocus(boolean focused);

    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        current=new WeakReference<>(this); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
        sensor=sensorManager==null?null:sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Native code learns whether an accelerometer exists, with zeroed readings, before it is
        // initialized.
        sensorValues(0,0,0,sensor!=null); audioManager=(AudioManager)getSystemService(AUDIO_SERVICE);
        focusRequest=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build())
            .setOnAudioFocusChangeListener(new FocusChangeListener(this),mainHandler).build();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        gameDir=new File(getFilesDir(),"classic-probe"); final TextView loadingMessage=new TextView(this); loadingMessage.setText("Preparing RE-VOLT Classic Premium…");
        loadingMessage.setTextColor(Color.WHITE); loadingMessage.setTextSize(20); loadingMessage.setGravity(Gravity.CENTER);
        setContentView(loadingMessage);
        // Unpacking and native initialization run off the UI thread. Only on success is the game
        // UI built; any exception replaces the loading text with the error message.
        new Thread(()->{try{prepareGameFiles(); initialize(this,gameDir.getAbsolutePath());
            runOnUiThread(new UiSetupRunnable(this));} catch(final Exception error){Log.e("RevoltProbe","Preparation failed",error);
            runOnUiThread(new DialogRunnable(this,loadingMessage,error,1));}},"revolt-prepare").start();
    }

    /**
     * Skips extraction when the marker holds the same text as the probe-id asset, the obb file has
     * the expected length, and both assets and game.bin exist. Otherwise every entry of
     * payload.zip is extracted again.
     */
    public final void prepareGameFiles() throws IOException {
        if(!gameDir.isDirectory()&&!gameDir.mkdirs()) throw new IOException("Cannot create game directory");
        File marker=new File(gameDir,"ready.v1"); String id=readText(getAssets().open("probe-id.txt"));
        File obb=new File(gameDir,"obb/com.wego.revolt_global_live_premium/main.1022022123.com.wego.revolt_global_live_premium.obb");
        long size=88014005L;
        if(marker.isFile()&&id.equals(readText(new FileInputStream(marker)))&&obb.length()==size&&
            new File(gameDir,"assets").isDirectory()&&new File(gameDir,"game.bin").isFile()) return;
        // The trailing separator makes a sibling such as files/classic-probe2/x fail the prefix
        // check.
        String root=gameDir.getCanonicalPath()+File.separator; byte[] bytes=new byte[256*1024];
        long copied=0; int entries=0; try(ZipInputStream input=new ZipInputStream(getAssets().open("payload.zip"))){ZipEntry entry;
            while((entry=input.getNextEntry())!=null){if(finished) throw new IOException("Activity closed");
                if(++entries>2000) throw new IOException("Entry limit"); File output=new File(gameDir,entry.getName());
                // Canonical paths resolve .. segments, so an entry like ../x that leaves gameDir
                // is rejected.
                if(!output.getCanonicalPath().startsWith(root)) throw new IOException("Invalid payload path");
                if(entry.isDirectory()){if(!output.isDirectory()&&!output.mkdirs()) throw new IOException("Directory failed"); continue;}
                File parent=output.getParentFile(); if(!parent.isDirectory()&&!parent.mkdirs()) throw new IOException("Directory failed");
                // A file is written as name.part and renamed only once fully copied, so an
                // interrupted copy leaves partial data only under the .part name.
                File temporary=new File(parent,output.getName()+".part"); try(FileOutputStream stream=new FileOutputStream(temporary)){
                    int read; while((read=input.read(bytes))!=-1){if(finished) throw new IOException("Activity closed"); copied+=read;
                        // The 300 MiB cap counts decompressed bytes across all entries, not per
                        // file.
                        if(copied>300L*1024*1024) throw new IOException("Payload size limit"); stream.write(bytes,0,read);}}
                input.closeEntry(); if(!temporary.renameTo(output)) throw new IOException("Cannot commit payload");}}
        // The marker is written last and synced to disk, so a failed extraction never receives a
        // fresh marker.
        try (FileOutputStream output=new FileOutputStream(marker)){output.write(id.getBytes(StandardCharsets.UTF_8)); output.getFD().sync();}
    }

    /**
     * Reads a whole stream as UTF-8 and closes it. A 4096-byte identity is accepted, while 4097
     * bytes throws.
     */
    public static String readText(InputStream input) throws IOException {
        try (InputStream source=input; ByteArrayOutputStream output=new ByteArrayOutputStream()) {byte[] buffer=new byte[4096];
            int read; while((read=source.read(buffer))!=-1){output.write(buffer,0,read); if(output.size()>4096) throw new IOException("Oversized identity");}
            return new String(output.toByteArray(),StandardCharsets.UTF_8);}
    }

    @Override public final void surfaceCreated(SurfaceHolder holder) {}

    /**
     * Caps the surface at 1280 pixels wide while keeping the view's aspect ratio, so a 2400x1080
     * view gives 1280x576 and a 1000x600 view stays 1000x600. When the holder is not yet at that
     * size, setFixedSize is requested. The following surfaceChanged, with matching sizes, then
     * hands the surface to native code.
     */
    @Override public final void surfaceChanged(SurfaceHolder holder, int format, int requestedWidth, int requestedHeight) {
        int width=surfaceView.getWidth(); int height=surfaceView.getHeight(); if(width<=0||height<=0) return;
        int scaledWidth=Math.min(1280,width); int scaledHeight=Math.max(1,Math.round((float)scaledWidth/width*height));
        surfaceWidth=scaledWidth; surfaceHeight=scaledHeight;
        if(requestedWidth!=scaledWidth||requestedHeight!=scaledHeight) holder.setFixedSize(scaledWidth,scaledHeight);
        else surface(holder.getSurface(),gameDir.getAbsolutePath()); }
    @Override public final void surfaceDestroyed(SurfaceHolder holder) { surface(null,null); }
    /**
     * resumed is cleared first, so the sensor update unregisters and the focus update asks the
     * music to pause.
     */
    @Override public final void onPause() { resumed=false; updateSensorListener(); onAudioFocusChanged(false); audioManager.abandonAudioFocusRequest(focusRequest); pause(true); super.onPause(); }
    @Override public final void onResume() {
        super.onResume(); resumed=true; pause(false); updateSensorListener();
        onAudioFocusChanged(audioManager.requestAudioFocus(focusRequest)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED); }
    /**
     * finished is set first so other threads and queued work stop. Command 4 releases the player
     * and skips the file check, which only command 0 performs.
     */
    @Override public final void onDestroy(){finished=true; quit(); music.command(null,4,0); mainHandler.removeCallbacks(fpsCounter); super.onDestroy();}

    /**
     * Listens only while resumed, requested, and an accelerometer exists, with a 20000 microsecond
     * period. sensorListening takes registerListener's result, so a failed registration is retried
     * on the next call.
     */
    public final void updateSensorListener(){boolean desired=resumed&&sensorRequested&&sensor!=null;
        if(desired&&!sensorListening) sensorListening=sensorManager.registerListener(this,sensor,20000);
        if(!desired&&sensorListening){sensorManager.unregisterListener(this); sensorListening=false;}}
    /**
     * Readings are negated, scaled by 100 and truncated, so 9.81 becomes -981. x and y are then
     * turned to match the display rotation: at 90 degrees, x=100, y=0 becomes x=0, y=100. z is
     * left unchanged.
     */
    @Override public final void onSensorChanged(SensorEvent event){int x=(int)(event.values[0]*-100); int y=(int)(event.values[1]*-100);
        int z=(int)(event.values[2]*-100); switch(getWindowManager().getDefaultDisplay().getRotation()){
            case Surface.ROTATION_90:{int temporary=x; x=-y; y=temporary;} break;
            case Surface.ROTATION_180:x=-x; y=-y; break;
            case Surface.ROTATION_270:{int temporary=y; y=-x; x=temporary;} break;}
        sensorValues(x,y,z,true);}
    @Override public final void onAccuracyChanged(Sensor changedSensor,int accuracy){}
    /**
     * Music plays only while the activity is both resumed and focused.
     */
    public final void onAudioFocusChanged(boolean focused){audioFocus(focused); music.handler.post(new FlagApplier(music,resumed&&focused,1));}

    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        // maps Android key codes to the game's key numbers; arrows and Enter also send a second code
        int code=event.getKeyCode(); int native_code=-1; int extra_code=-1;
        // With KEYCODE_A at 29, A sends 23. With KEYCODE_0 at 7, 0 sends 13.
        if(code>=KeyEvent.KEYCODE_A&&code<=KeyEvent.KEYCODE_Z){native_code=code-6; }
        else if(code>=KeyEvent.KEYCODE_0&&code<=KeyEvent.KEYCODE_9){native_code=code+6; }
        else switch(code){ case KeyEvent.KEYCODE_BACK: native_code=126; break; case KeyEvent.KEYCODE_ENTER:
                native_code=4; extra_code=208; break; case KeyEvent.KEYCODE_ESCAPE: native_code=1; break; case KeyEvent.KEYCODE_DPAD_UP:
                native_code=10; extra_code=204; break; case KeyEvent.KEYCODE_DPAD_DOWN: native_code=12; extra_code=205; break;
                case KeyEvent.KEYCODE_DPAD_LEFT: native_code=9; extra_code=206; break; case KeyEvent.KEYCODE_DPAD_RIGHT:
                native_code=11; extra_code=207; break; case KeyEvent.KEYCODE_SPACE: native_code=8; break; case KeyEvent.KEYCODE_DEL: native_code=3; break; }
        if(native_code<0) return super.dispatchKeyEvent(event);
        // Mapped keys are always consumed, but only down and up reach native code. Auto-repeat
        // events are also ACTION_DOWN, so they are sent again.
        if(event.getAction()==KeyEvent.ACTION_DOWN||event.getAction()==KeyEvent.ACTION_UP){key(native_code,event.getAction()==KeyEvent.ACTION_DOWN);
            if(extra_code>=0) key(extra_code,event.getAction()==KeyEvent.ACTION_DOWN);} return true;
    }
    /**
     * Scales a pointer from view pixels to the scaled surface, so x 1200 in a 2400-wide view with
     * surfaceWidth 1280 becomes 640.
     */
    public final void sendTouch(MotionEvent event,int index,int phase){
        touch(phase,event.getPointerId(index),
            (int)(event.getX(index)*surfaceWidth/surfaceView.getWidth()),
            (int)(event.getY(index)*surfaceHeight/surfaceView.getHeight()));
    }
    /**
     * Returns 1 when there is no activity or no accelerometer. Otherwise it queues the change on
     * the UI thread and returns 0.
     */
    public static int sensor(boolean enabled){Main main=current.get(); if(main==null||main.sensor==null) return 1;
        main.runOnUiThread(new FlagApplier(main,enabled,0)); return 0;}
    public static int music(String path,int command,int argument){return music.command(path,command,argument);}
    public static long getFrames(){return frames();}
    public static void showMessage(final String title, final String text) {
        final Main main=current.get(); if(main==null||main.finished) {messageComplete(); return;}
        main.runOnUiThread(new DialogRunnable(main,title,text,0));
    }
    public static void showErrorDialog(Main main,String title,String text){
        // Checked again on the UI thread, since the activity may have finished after the request
        // was queued.
        if(main.finished||main.isFinishing()){messageComplete(); return;}
        Dialog dialog=new AlertDialog.Builder(main).setTitle(title).setMessage(text)
            .setPositiveButton("OK",new DismissClickListener()).create();
        // Completion is reported from the dismiss listener, which covers the OK button and every
        // other way the dialog closes.
        dialog.setOnDismissListener(new DialogDismissListener()); dialog.show();}
    public static void finishDialog(){messageComplete();}
}
