/*
 * Routes messages, identified by integer ids, between Java listeners and native code. The id
 * decides whether delivery runs on the calling thread, on the UI thread through mUIThreadHandler,
 * or on the GL thread through mSurfaceView.queueEvent. Outgoing Java messages reach registered
 * MessageHandler instances first and are then queued for native code. Messages from native code
 * are either handled on the spot or posted to the UI thread. initialize must run before any path
 * that uses mUIThreadHandler, and native queueing happens only while mSurfaceView is set.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import java.util.ArrayList;

public class NotificationCenter
{
    //-------------------------------------------------------------------------
    // Class to pass messages asynchronously.
    static class Message implements Runnable {
        /**
         * Holds all four values so the call to sendMessageNative can be deferred and run later on
         * whichever thread runs this Runnable.
         */
        public Message(int msgId, Object msgData, int target, int sender)
        {
            this.msgId = msgId;
            this.msgData = msgData;
            this.target = target;
            this.sender = sender;
        }
       
        public void run()
        {
            sendMessageNative(this.msgId, this.msgData, this.target, this.sender);
        }
        
        public int msgId;
        public Object msgData;
        public int target;
        public int sender;
    }
    
    //-------------------------------------------------------------------------
    // Handler dispatching messages on the UI thread.
    public static class LocalMessageHandler extends Handler
    {
        /**
         * Unpacks the fields as sendMessageThreadSafe and receiveMessageFromNative packed them:
         * what is the id, obj the data, arg1 the target and arg2 the sender.
         */
        @Override
        public void handleMessage(final android.os.Message msg)
        {
            NotificationCenter.handleNativeMessage(msg.what, msg.obj, msg.arg1, msg.arg2);
        }
    };
    
    //-------------------------------------------------------------------------
    // Messages - native methods.
    private static native int sendMessageNative(int msgId, Object msgData, int target, int sender);
    
    /**
     * The renderer packs these arrays each frame: four floats per touch, three per accelerometer
     * sample and two ints per key, and the counts say how many entries are filled.
     */
    public static native int runGameLoopNative(int touchNum, float[] touches, int accelNum, float[] accels, int keyNum, int[] keys);
    
    //-------------------------------------------------------------------------
    // Message handling.
    public static int handleNativeMessage(int msgId, Object msgData, int target, int sender)
    {
    	// Target is ignored: every registered handler sees every message, in registration order,
    	// and the result is always 0.
    	for (int i = 0, size = messageHandlers.size(); i < size; i ++)
        {
            messageHandlers.get(i).handleMessage(msgId, msgData, sender);
        }
        return 0;
    }
    
    //-------------------------------------------------------------------------
    // Message posting - synchronous, asynchronous.
    public static int sendMessage(int msgId, Object msgData, int target, int sender)
    {
        switch(msgId)
        {
            // Send these messages to native code synchronously.
            case 0:
            // These two ids skip the Java handlers and go straight to native code on the caller's
            // thread. The renderer sends both from onSurfaceCreated, which runs on the GL thread.
            case 37:
            {
                sendMessageNative(msgId, msgData, target, sender);
                break;
            }
            
            // Dispatch to handlers, then queue for native code on GL thread.
            default:
            {
                // Handle certain messages synchronously.
	            for (int i = 0, size = messageHandlers.size(); i < size; i ++)
	            {
	                // Handlers run on the caller's thread before queueing, so anything they write
	                // into msgData is in place before native code gets the message.
	                messageHandlers.get(i).handleMessage(msgId, msgData, sender);
	            }
            	
                // Before the view exists or after onDestroy, the message reaches only the Java
                // handlers.
                if (mSurfaceView != null)
                    mSurfaceView.queueEvent(new Message(msgId, msgData, target, sender));
                break;
            }
        }
        return 0;
    }
    
    /**
     * Callable from any thread. Java handlers get the message later on the UI thread and native
     * code gets it on the GL thread, with no order between the two; mUIThreadHandler must already
     * exist.
     */
    public static int sendMessageThreadSafe(int msgId, Object msgData, int target, int sender)
    {
        android.os.Message msg = NotificationCenter.mUIThreadHandler.obtainMessage();
        msg.what = msgId;
        msg.arg1 = target;
        msg.arg2 = sender;
        msg.obj = msgData;
        NotificationCenter.mUIThreadHandler.sendMessage(msg);

        if (mSurfaceView  != null)
            mSurfaceView.queueEvent(new Message(msgId, msgData, target, sender));
        return 0;
    }
    
    public static int receiveMessageFromNative(int msgId, Object msgData, int target, int sender)
    {
        switch (msgId)
        {
            // Handle following messages synchronously.
            case 1:
            // These ids are handled before this returns. The renderer answers 21 and 63 by writing
            // status and texture_id into msgData, and the caller can read them only because
            // handling is already finished.
            case 17:
            case 18:
            case 21:
            case 27:
            case 30:
            case 31:
            case 43:
            case 63:
            {
                handleNativeMessage(msgId, msgData, target, sender);
                break;
            }
            
            // Schedule messages asynchronously on UI thread.
            default:
            {
                // Every other id is posted to the UI thread and this returns at once; initialize
                // must have created mUIThreadHandler.
                android.os.Message msg = NotificationCenter.mUIThreadHandler.obtainMessage();
                msg.what = msgId;
                msg.arg1 = target;
                msg.arg2 = sender;
                msg.obj = msgData;
                NotificationCenter.mUIThreadHandler.sendMessage(msg);
                break;
            }
        }
        return 0;
    }
    
    /**
     * Wraps the sound values into the data object for the id: 8 keeps identifier, volume and loop,
     * 15 keeps identifier and volume, and any other id keeps only the identifier. Target and
     * sender are 0, and since 8 and 15 are not in the synchronous list, they are delivered later
     * on the UI thread.
     */
    public static int receiveAudioMessageFromNative(int msgId, long soundId, float soundVolume, int soundLoop)
    {
        switch(msgId)
        {
            case 8:
            {
                Messages.MsgPlaySoundData msgPlaySoundData = new Messages.MsgPlaySoundData();
                msgPlaySoundData.identifier = soundId;
                msgPlaySoundData.volume = soundVolume;
                msgPlaySoundData.loop = soundLoop;
                receiveMessageFromNative(msgId, msgPlaySoundData, 0, 0);
                break;
            }
            case 15:
            {
                Messages.MsgSoundVolumeData msgSoundVolumeData = new Messages.MsgSoundVolumeData();
                msgSoundVolumeData.identifier = soundId;
                msgSoundVolumeData.volume = soundVolume;
                receiveMessageFromNative(msgId, msgSoundVolumeData, 0, 0);
                break;
            }
            default:
            {
                Messages.MsgSoundIdData msgSoundIdData = new Messages.MsgSoundIdData();
                msgSoundIdData.identifier = soundId;
                receiveMessageFromNative(msgId, msgSoundIdData, 0, 0);
                break;
            }
        }
        return 0;
    }
    
    //-------------------------------------------------------------------------
    // Initialization.
    public static void initialize(AssetManager assetManager)
    {
        NotificationCenter.assetManager = assetManager;
        // The no-argument Handler binds to the Looper of the thread running initialize, so calling
        // this on the UI thread is what makes LocalMessageHandler deliver there.
        NotificationCenter.mUIThreadHandler = new LocalMessageHandler();
        // Id -1 goes to native code directly, without passing through the Java handlers.
        sendMessageNative(-1, null, 0, 0);
    }
    
    public static void onDestroy()
    {
        // Once cleared, sendMessage and sendMessageThreadSafe stop queueing work for native code,
        // while Java handlers still receive messages.
        mSurfaceView = null;
    }
    
    public static Object getAssetManager()
    {
        return NotificationCenter.assetManager;
    }

    //-----------------------------------------------------------------
    private static ArrayList<MessageHandler> messageHandlers = new ArrayList<MessageHandler>(16);
    
    public static AssetManager assetManager = null;
    public static LocalMessageHandler mUIThreadHandler = null;
    /**
     * Set by OpenGLSurfaceView's constructor.
     */
    public static GLSurfaceView mSurfaceView;
    
    //-----------------------------------------------------------------
    // Register messages listener.
    public static void registerMessageHandler(MessageHandler handler)
    {
        // Duplicates by equals are ignored, so a handler is called once per dispatch.
        if (!messageHandlers.contains(handler))
        {
            messageHandlers.add(handler);
        }
    }
    
    //-----------------------------------------------------------------
    // Unregister messages listener.
    public static void unregisterMessageHandler(MessageHandler handler)
    {
        // A handler that was never registered makes this a no-op.
        messageHandlers.remove(handler);
    }
}
