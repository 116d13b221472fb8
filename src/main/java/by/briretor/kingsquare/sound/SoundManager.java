/*
 * Plays the game's short sound effects through one shared SoundPool on the music stream.
 * getInstance builds the single instance, and initSounds must run before playback so that each raw
 * resource id maps to a loaded pool id. Each named method, such as turnPage or ring, goes through
 * playSound. Only the last started stream id is kept, so each new sound stops the one before it.
 */
package by.briretor.kingsquare.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import by.briretor.kingsquare.R;
import by.briretor.kingsquare.settings.Settings;

public class SoundManager {

	public static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;
	
	/**
	 * Maximum number of streams
	 */
	private static final int MAX_STREAMS = 4; 
	
	private static SoundManager instance;
	
	private Context ctx;
	private SoundPool soundPool;
	private SparseIntArray soundPoolMap;
	
	/**
	 * Id of the most recently started stream; stopWriting and the next playSound stop it, whatever
	 * sound it was.
	 */
	private int streamId;
	
	private SoundManager(Context ctx) {
		this.ctx = ctx;
		soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 100); 
		soundPoolMap = new SparseIntArray();
	}
	
	/**
	 * The Context passed on the first call is kept for the life of the instance; later arguments
	 * are ignored.
	 */
	public static synchronized SoundManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new SoundManager(ctx);
		}
		return instance;
	}
	
	/**
	 * Keys the map by raw resource id, with the pool's own sound id as the value; SoundPool loads
	 * asynchronously, so a sound played right after this may not be ready.
	 */
	public void initSounds() {
		soundPoolMap.put(R.raw.page_turn, soundPool.load(ctx, R.raw.page_turn, 1));
		soundPoolMap.put(R.raw.page_turn_back, soundPool.load(ctx, R.raw.page_turn_back, 1));
		soundPoolMap.put(R.raw.close, soundPool.load(ctx, R.raw.close, 1));		
		soundPoolMap.put(R.raw.writing, soundPool.load(ctx, R.raw.writing, 1));		
		soundPoolMap.put(R.raw.msg, soundPool.load(ctx, R.raw.msg, 1));		
		soundPoolMap.put(R.raw.knocking, soundPool.load(ctx, R.raw.knocking, 1));		
		soundPoolMap.put(R.raw.ring, soundPool.load(ctx, R.raw.ring, 1));		
		soundPoolMap.put(R.raw.turn, soundPool.load(ctx, R.raw.turn, 1));		
	}
	
	public void playSound(int sound) {
		if (Settings.getInstance(ctx).isSoundEnabled()) {
			soundPool.stop(streamId);
			
			AudioManager mgr = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		    float streamVolumeCurrent = mgr.getStreamVolume(STREAM_TYPE);
		    float streamVolumeMax = mgr.getStreamMaxVolume(STREAM_TYPE);
		    // Scales playback to the user's current music volume, e.g. level 5 of 15 gives 0.33
		    // for both channels.
		    float volume = streamVolumeCurrent / streamVolumeMax;

		    // A resource not registered in initSounds looks up as 0 in the SparseIntArray.
		    streamId = soundPool.play(soundPoolMap.get(sound), volume, volume, 1, 0, 1f);				
		}
	}

	public void startWriting() {
		playSound(R.raw.writing);
	}
	
	public void stopWriting() {
		soundPool.stop(streamId);
	}

	public void turnPage() {
		playSound(R.raw.page_turn);
	}
	
	public void turnPageBack() {
		playSound(R.raw.page_turn_back);
	}
	
	public void ring() {
		playSound(R.raw.ring);
	}
	
	public void knock() {
		playSound(R.raw.knocking);
	}
	
	public void myTurn() {
		playSound(R.raw.turn);
	}

	public void close() {
		playSound(R.raw.close);
	}
	
	public void newMessage() {
		playSound(R.raw.msg);
	}
}
