/*
 * Keeps looping sound tracks keyed by a long identifier and drives them from a background thread
 * started in the constructor. handleMessage turns numbered messages into create, delete, play,
 * stop, pause, resume and volume changes on tracks in mAudioTrackMap, then calls NotifyThread to
 * wake the worker. The worker copies mAudioTrackList under that list's lock and calls run() on
 * each copied track, dropping those whose run() returns true. It then sleeps on threadStateMonitor
 * when no track is active or while the app is paused. threadState and threadNotified are shared
 * between the threads through that monitor, and destroy() tears down every track and moves the
 * state to Shutdown so the worker leaves its loop.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.media.AudioManager;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

public final class AudioTrackManager implements MessageHandler, Runnable  {

	enum ThreadState { Active, Pause, Shutdown }
	private Object threadStateMonitor = new Object();
	private ThreadState  threadState = ThreadState.Active;
	/**
	 * Set by NotifyThread so that a wake-up sent while the worker is busy running tracks still
	 * stops its next wait; cleared by the worker after each pass.
	 */
	private boolean threadNotified = false;
	
	/**
	 * Lookup by message identifier; the worker never reads it and only iterates its own snapshot
	 * of mAudioTrackList.
	 */
	private LongSparseArray<AudioTrack> mAudioTrackMap = new LongSparseArray<AudioTrack>();
	private ArrayList<AudioTrack> mAudioTrackList = new ArrayList<AudioTrack>();

    private AudioManager mAudioManager;

    public AudioTrackManager(Context context) {

        mAudioManager = (AudioManager)(context.getSystemService(Context.AUDIO_SERVICE));
		new Thread(this, "AudioTrackManager").start();
	}

    /**
     * Reads a public static int field called resName from class c by reflection and returns its
     * value, or 0 if the field is missing or cannot be read.
     */
    public static int getResId(String resName, Class<?> c) {

        try {
            Field idField = c.getField(resName);
            try {
                return idField.getInt(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
	
	public void destroy() {
		
		AudioTrack audioTrack;
		int trackCount = mAudioTrackMap.size();
		
		for (int index = 0; index < trackCount; index++) {
			
			audioTrack = mAudioTrackMap.valueAt(index);
			// Each track is destroyed in its own try so that one failure does not leave the
			// remaining tracks alive.
			try
			{
				audioTrack.destroy();
	        } catch(Exception e) {
	           Log.e("destroyAll", "AudioTrack::destroy threw an exception " + e);
	        }
		}
		mAudioTrackMap.clear();

		// notifyAll wakes the worker from either of its waits so it can see Shutdown and leave its
		// loop.
		synchronized(threadStateMonitor) {
		    threadState = ThreadState.Shutdown;
		    threadStateMonitor.notifyAll();
		}
	}

	@Override
	public void run() {
		
		int trackCount = 0;

		AudioTrack activeTrack;
		// Reused snapshot buffer with room for 25 tracks; it is replaced only when the list grows
		// past its length.
		AudioTrack[] trackArray = new AudioTrack[25];
		
		while (this.threadState != ThreadState.Shutdown) {
			
			synchronized(mAudioTrackList) {
				trackCount = mAudioTrackList.size();
				if (trackCount > trackArray.length)
					trackArray = new AudioTrack[trackCount*2];
				for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
					trackArray[trackIndex] = mAudioTrackList.get(trackIndex);
				}
			}
			
			// Tracks run outside the list lock, so handleMessage can add tracks while audio work
			// happens.
			for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
				activeTrack = trackArray[trackIndex];
                // A true result means the track is finished; it leaves the list but stays in the
                // map.
                if (activeTrack.run()) {
                	synchronized(mAudioTrackList) {
                		mAudioTrackList.remove(activeTrack);
                	}
                }
			}
			
			synchronized(threadStateMonitor) {
				try {
				boolean trackActive = false;
				// While paused, every snapshot track is run once per wake-up, so each track's own
				// paused state is applied before the thread sleeps again.
				while (threadState == ThreadState.Pause) {
					// sync tracks
					for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
						activeTrack = trackArray[trackIndex];
						activeTrack.run();
					}
					threadStateMonitor.wait();
				}
										
				// check active tracks state
				int trackIndex = 0;
				// Stops at the first active track; with one active track the thread loops again
				// without waiting.
				while ( (trackIndex < trackCount) && (!trackActive) ) {
					trackActive = trackArray[trackIndex].isActive();
					trackIndex++;
				}
				// A wake-up that came while the tracks ran is not lost.
				if (!trackActive && threadState != ThreadState.Shutdown && !threadNotified) {
					threadStateMonitor.wait();
				}
				// Any exception, including an interrupted wait, is swallowed and the loop goes on.
				threadNotified = false;
				} catch(Exception e) { }
			}
		}
	}

    private void NotifyThread() {

		synchronized(threadStateMonitor) {
		    threadNotified = true;
		    threadStateMonitor.notify();
		}
    }
	
	@Override
	public int handleMessage(int messageType, Object messageData, int messageFlags) {

		switch (messageType) {
			// Only looping sounds get a track; a second create with an identifier already in the
			// map keeps the existing track.
			case 6: { // create sound
				Messages.MsgLoadSoundData msgData = (Messages.MsgLoadSoundData) messageData;

                if (msgData.isLooping)  {

                    long identifier = msgData.identifier;

                    AudioTrack audioTrack = mAudioTrackMap.get(identifier);
                    if (audioTrack == null) {
                        audioTrack = new AudioTrack(msgData.filename);
                        mAudioTrackMap.put(identifier, audioTrack);

                        synchronized (mAudioTrackList) {
                            mAudioTrackList.add(audioTrack);
                        }

                        // wake up audio thread
                        NotifyThread();
                    }
                }
	        }
			break;
			case 7: { // delete sound
				long id = ((Messages.MsgSoundIdData) messageData).identifier;
				AudioTrack audioTrack = mAudioTrackMap.get(id);
				if (audioTrack != null) {
                    audioTrack.destroy();
                    // The track leaves the map here, but its list entry is removed only when the
                    // worker's run() for it returns true.
                    mAudioTrackMap.remove(id);

                    // wake up audio thread
                    NotifyThread();
				}
			}
			break;
			case 8: { // play sound
                Messages.MsgPlaySoundData msgData = ((Messages.MsgPlaySoundData) messageData);
                long id = msgData.identifier;
                try {
                    AudioTrack audioTrack = mAudioTrackMap.get(id);
                    if (audioTrack != null) {
                        float volume = msgData.volume;

                        int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        int maxStreamVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Scales the requested volume by the music stream level; 0.8 with stream
                        // volume 5 of a maximum of 15 gives about 0.267.
                        volume = volume * streamVolume / maxStreamVolume;

                        audioTrack.play(volume, (msgData.loop != 0));
                        // wake up audio thread
                        NotifyThread();
                    }
                } catch (Exception ex) {
                    Log.e("AudioThreadManager", "Msg_Play_Sound failed: \n" + ex);
                }
            }
                break;
			case 9: { // stop sound
				long id = ((Messages.MsgSoundIdData)messageData).identifier;
				AudioTrack audioTrack = mAudioTrackMap.get(id);
				if (audioTrack != null) {
                    audioTrack.stop();
                    // wake up audio thread
                    NotifyThread();
				}
			}
			break;
			case 10: { // pause sound
				long id = ((Messages.MsgSoundIdData) messageData).identifier;
				AudioTrack audioTrack = mAudioTrackMap.get(id);
				if (audioTrack != null) {
                    audioTrack.pause();
                    // wake up audio thread
                    NotifyThread();
				}
			}
			break;
			case 11: { // resume sound
				long id = ((Messages.MsgSoundIdData) messageData).identifier;
				AudioTrack audioTrack = mAudioTrackMap.get(id);
				if (audioTrack != null) {
                    audioTrack.resume();
                    // wake up audio thread
                    NotifyThread();
				}
			}
			break;
			case 13: { // resume all sounds
				int trackCount = mAudioTrackMap.size();
				for (int index = 0; index < trackCount; index++) {
                    mAudioTrackMap.valueAt(index).resume();
                }
                // wake up audio thread
                NotifyThread();
				break;
			}
			case 12: { // pause all sounds
				int trackCount = mAudioTrackMap.size();
				for (int index = 0; index < trackCount; index++) {
                    mAudioTrackMap.valueAt(index).pause();
                }
                // wake up audio thread
                NotifyThread();
				break;
			}
			case 14: { // stop all sounds
				int trackCount = mAudioTrackMap.size();
				for (int index = 0; index < trackCount; index++) {
                    mAudioTrackMap.valueAt(index).stop();
                }
                // wake up audio thread
                NotifyThread();
				break;
			}
			case 15: { // set volume
				Messages.MsgSoundVolumeData msgData = (Messages.MsgSoundVolumeData) messageData;
				long id = msgData.identifier;
				AudioTrack audioTrack = mAudioTrackMap.get(id);
				if (audioTrack != null) {
					float volume = msgData.volume;
					// Unlike play, this passes the message volume on without scaling it by the
					// stream volume.
					audioTrack.setVolume(volume);
				}
			}
			break;
			case 28: { // app will deactivate
				// Pausing the tracks and setting Pause happen under the monitor, so the worker
				// enters its pause loop only after every track is paused.
				synchronized(threadStateMonitor) {
					AudioTrack audioTrack;
					int trackCount = mAudioTrackMap.size();
					for (int index = 0; index < trackCount; index++) {
						audioTrack = mAudioTrackMap.valueAt(index);
						audioTrack.pause();
					}
					threadState = ThreadState.Pause;
				    threadStateMonitor.notify();
				}
			}
			break;
		    case 29: { // app did activate
		    	synchronized(threadStateMonitor) {
			    	// Leaving Pause lets the worker exit its pause loop after the notify.
			    	threadState = ThreadState.Active;
			    	threadStateMonitor.notify();
		    	}
			}
			break;
		}
		// The return value is 0 for every message type, whether handled or not.
		return 0;
	
	}

}
