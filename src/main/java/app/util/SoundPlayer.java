/*
 * Plays one of two raw audio resources on a single background thread, at most once per 20 seconds
 * and never while an earlier play task is unfinished.
 */
package app.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.quavitra.floatview.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SoundPlayer {

    //singleton design model
    public static SoundPlayer instance;
    public ExecutorService executor;
    public Future playTask;
    /**
     * Static, so the 20-second window holds across instances. It is stamped before the running
     * check, so a call turned away as still running also restarts the window.
     */
    public static long lastPlayTime;
    public static SoundPlayer getInstance(){
        if(instance == null){
            instance = new SoundPlayer();
        }
        return instance;
    }

    public SoundPlayer(){
        executor = Executors.newSingleThreadExecutor();
        playTask = null;
    }
    public void playSound(final Context context, final int index){
        // Because of Math.abs, a wall clock moved back by less than 20 s also blocks playback.
        if(Math.abs(System.currentTimeMillis() - lastPlayTime) < 20_000){
            Logger.error("playSound is in 20s");
            return;
        }
        lastPlayTime = System.currentTimeMillis();
        if(playTask!=null && !playTask.isDone()) {
            Logger.error("playSound is running!");
            return;
        }
        playTask = executor.submit(new Runnable() {
            @Override
            public void run() {
                try{
                    // A negative index selects s54321; zero or a positive index selects s575859.
                    int resId = index<0 ? R.raw.s54321 : R.raw.s575859;
                    if(resId>0) {
                        final MediaPlayer player = MediaPlayer.create(context, resId);
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                Log.d("debug", "completed");
                                try{
                                    player.release();
                                }catch (Exception e){e.printStackTrace();}
                            }
                        });
                        // start returns while the audio keeps playing, so the task finishes early
                        // and the completion listener releases the player later; a null player
                        // from create is caught below.
                        player.start();
                    }else{
                        Logger.error("playSound resId error: " + resId);
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        });
    }

}
