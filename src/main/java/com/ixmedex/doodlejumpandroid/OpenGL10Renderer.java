/*
 * Draws frames on the GL thread: it pulls the input gathered since the last frame from its
 * delegate, packs it into fixed arrays and runs one native game-loop step. It also answers
 * NotificationCenter messages, building the scoremarker and currency textures with Canvas drawing
 * and uploading them to GL. The first surface created in the process sends the system
 * configuration to native code and marks the native side ready; later surfaces send id 37 instead.
 * A small thread-state machine lets Shutdown, called from another thread, ask the GL thread to
 * stop drawing and wait briefly for it before dropping the delegate, context and GL handle.
 */
package com.ixmedex.doodlejumpandroid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.opengl.GLES11;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.util.Log;

import com.dormetix.doodlejumpmod.R;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class OpenGL10Renderer implements GLSurfaceView.Renderer, MessageHandler
{
    //-------------------------------------------------------------------------
    // Types & enums.
    public interface OpenGL10RendererDelegate {
        /**
         * Called once per frame on the GL thread. OpenGLSurfaceView's implementation takes back
         * the objects in the passed lists and refills the lists with the events gathered since the
         * previous call.
         */
        public void exchangeInputEvents(ArrayList<UITouch> touches,
                ArrayList<UIAccel> accels,
                ArrayList<UIKey> keys);
        public int getHeight();
        public int getWidth();
    }
    
    //-------------------------------------------------------------------------
    // GLSurfaceView notifications.
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        this.gl10 = gl;
        
        // Pairs with Shutdown's locked check-and-set, so a stop requested before the first
        // surface, which leaves the state at Stopped, is not overwritten with Running.
        synchronized(this)
        {
            if (this.threadState == ThreadState.NotStarted)
            {
                this.threadState = ThreadState.Running;
            }
        }
        
        // Both flags are static, so only the first surface in the process, across all renderer
        // instances, sends id 0 with the configuration built from the delegate's size. A surface
        // recreated later, for example after the GL context was lost, sends 37. sendMessage
        // delivers both ids to native code synchronously.
        if (!didDispatchSystemConfigurationMessage)
        {
            NotificationCenter.sendMessage(
                0,
                Messages.MsgSystemConfigurationData.createSystemConfigurationMessage(mContext, delegate.getWidth(), delegate.getHeight()),
                0,
                0);
            didDispatchSystemConfigurationMessage = true;
            nativeEnvironmentReady = true;
        }
        else 
        {
            NotificationCenter.sendMessage(
                37,
                null,
                0,
                0);
        }
    }
    
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Runs after onSurfaceCreated and on every size change, mapping drawing onto the whole
        // surface.
        GLES11.glViewport(0, 0, width, height);
    }
    
    public void onDrawFrame(GL10 gl)
    {
        // Shutdown asks for WaitForStop, and this thread answers by moving to Stopped, which
        // Shutdown polls for. The state is volatile and read here without the lock.
        switch(this.threadState)
        {
	        case Stopped:
	        {
	            return;
	        }
	        case WaitForStop:
	        {
	            // Acknowledges Shutdown's request; this frame and every later one return before
	            // touching input or native code.
	            this.threadState = ThreadState.Stopped;
	            return;
	        }
	        default:
	        {
	            break;
	        }
        }
        
        // Read once: Shutdown may clear the field while this frame runs.
        final OpenGL10RendererDelegate delegate = this.delegate;
        if (delegate != null)
        {
            delegate.exchangeInputEvents(touchEvents, accelEvents, keyEvents);
        }
        
        // Until native code is ready, frames still exchange input so pooled events keep getting
        // recycled, but nothing reaches native code.
        if (nativeEnvironmentReady)
        {
            // Counts are clamped to the array capacity, and events past the limit go back to the
            // pool at the next exchange without native code seeing them. Example: 20 queued
            // touches give touchNum 16, filling touches[0..63].
            final int touchNum = Math.min(touchEvents.size(), MAX_TOUCHES);
            final int accelNum = Math.min(accelEvents.size(), MAX_ACCELS);
            final int keyNum = Math.min(keyEvents.size(), MAX_KEYS);

            {
                // Touch i fills slots 4i to 4i+3 as id, eventType, x, y, with the int fields
                // stored as floats.
                int index = 0;
                for (int i = 0; i < touchNum; i++)
                {
                    UITouch event = touchEvents.get(i);
                    touches[index++] = event.id;
                    touches[index++] = event.eventType;
                    touches[index++] = event.x;
                    touches[index++] = event.y;
                }
            }
            
            {
                int index = 0;
                for (int i = 0; i < accelNum; i++)
                {
                    UIAccel event = accelEvents.get(i);
                    accels[index++] = event.x;
                    accels[index++] = event.y;
                    accels[index++] = event.z;
                }
            }
            
            {
                int index = 0;
                for (int i = 0; i < keyNum; i++)
                {
                    UIKey event = keyEvents.get(i);
                    keys[index++] = event.keyCode;
                    keys[index++] = event.action;
                }
            }
            // Only the first 4*touchNum, 3*accelNum and 2*keyNum entries were written this frame;
            // slots beyond them hold values from earlier frames.
            NotificationCenter.runGameLoopNative(touchNum, touches, accelNum, accels, keyNum, keys);
        }
    }
    
    //-------------------------------------------------------------------------
    // Platform initialization handling.
    public boolean isNativeEnvironmentReady()
    {
        return nativeEnvironmentReady;
    }
    
  //-------------------------------------------------------------------------
    // Platform message handling.
    @Override
    public int handleMessage(int msgId, Object msgData, int sender) {
        switch(msgId)
        {
            // -----------------------------
            // Informing that native environment is ready to accept messages.
            case -3:
            {
                // A second way to set the ready flag besides the first onSurfaceCreated; nothing
                // in this class ever clears it.
                nativeEnvironmentReady = true;
                break;
            }

            // GENERATE SCOREMARKER TEXTURE
            case 21:
            {
                // Status codes written back into the message for the sender to read after dispatch
                // returns.
                final int ERROR = 0;
                final int OK = 1;
                
                // Deserialize message.
                final Messages.MsgGenerateScoremarkerTextureData scoremarkerData = (Messages.MsgGenerateScoremarkerTextureData) msgData;
                // Failure is the default, so the early exit and any caught exception both leave
                // status ERROR and texture_id 0.
                scoremarkerData.status = ERROR;
                scoremarkerData.texture_id = 0;
                
                // gl10 is null until the first onSurfaceCreated, and both fields are null after
                // Shutdown.
                if (mContext == null || this.gl10 == null)
                {
                	break;
                }
                
                final int textureName[] = new int[1];
                try
                {
                    // Generate texture.
                    final GL10 gl = this.gl10;
                    
                    // Layout values are in unscaled units; every position and the text size are
                    // multiplied by texture_multiplier.
                    final String NamesListFont = "Helvetica";
                    final int NamesListFontSize = 12;
                    final float NameMarginLeft = 0.0f;
                    final float NameMarginRight = 0.0f;
                    final float NamesListRowSpread = 24.0f;

                    final float scoremarkerWidth = 56.0f;

                    final int W = scoremarkerData.width;
                    final int H = scoremarkerData.height;
                    final float multiplier = scoremarkerData.texture_multiplier;

                    // 4 bits per channel; the bitmap is exactly the width and height the message
                    // asks for.
                    final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_4444);
                    final Canvas canvas = new Canvas(bitmap);

                    // Flip texture.
                    canvas.scale(1, -1, W / 2.0f, H / 2.0f);
                    // Clears to fully transparent, so only markers and text end up visible.
                    bitmap.eraseColor(0);
             
                    // Draw scoremarker.
                    {
                        // One Drawable is re-bounded and drawn for every row on both sides.
                        final Drawable drawable = mContext.getResources().getDrawable(R.drawable.blue_scoremark);
                        
                        // Draw ScoreMarks names.
                        
                        Typeface tf = Typeface.create(NamesListFont, Typeface.BOLD);
                               	
                        Paint textPaint = new Paint();
                        textPaint.setTypeface(tf);
                        // Example: a multiplier of 2 gives 24-pixel text.
                        textPaint.setTextSize(NamesListFontSize * multiplier);
                        textPaint.setAntiAlias(true);
                        textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
                        // Right alignment makes drawText's x the end of the string, so names end
                        // just inside the marker's right edge: at 54m for local names and at W -
                        // 2m for recent ones.
                        textPaint.setTextAlign(Paint.Align.RIGHT);
                        
                        {
                            // Rows are drawn from the last index down to 0; an empty array draws
                            // no rows.
                            for (int i = scoremarkerData.local_names.length - 1; i > -1; i--) {
                                // The canvas is flipped around its centre, mapping y to H - y, so
                                // a y of H - m*c lands m*c pixels from the bitmap's top. Row i is
                                // centred at c = 24i + 5: with m = 2, row 0's marker spans bitmap
                                // rows 6 to 14 and row 1's spans 54 to 62.
                                float centeredY = i*NamesListRowSpread + 5;
                                drawable.setBounds(
                                    (int)(multiplier * (NameMarginLeft + 0.0f)),
                                    (int)(H - multiplier * (centeredY + 2)),
                                    (int)(multiplier * (NameMarginLeft + scoremarkerWidth)),
                                    (int)(H - multiplier * (centeredY - 2)));
                                drawable.draw(canvas);
                                
                                // Names longer than eight characters are cut to their first eight.
                                canvas.drawText(
                                    scoremarkerData.local_names[i].substring(0, (scoremarkerData.local_names[i].length() > 8? 8: scoremarkerData.local_names[i].length())),
                                    multiplier * (NameMarginLeft + (scoremarkerWidth - 2)),
                                    H - multiplier * (centeredY + 2),
                                    textPaint);
                            }
                        }

                        {
                            // Recent names stand at the right edge, local names at the left.
                            for (int i = scoremarkerData.recent_names.length - 1; i > -1; i--) {
                                float centeredY = i * NamesListRowSpread + 5;
                                
                                // Mirror of the local marker: it spans x from W - 56m to W, on the
                                // same rows.
                                drawable.setBounds(
                                    (int)(W - multiplier * (NameMarginRight + scoremarkerWidth)),
                                    (int)(H - multiplier * (centeredY + 2)),
                                    (int)(W - multiplier * (NameMarginRight + 0.0f)),
                                    (int)(H - multiplier * (centeredY - 2)));
                                drawable.draw(canvas);
                                
                                canvas.drawText(
                                    scoremarkerData.recent_names[i].substring(0, (scoremarkerData.recent_names[i].length() > 8? 8: scoremarkerData.recent_names[i].length())),
                                    W - multiplier * (NameMarginRight + 2),
                                    H - multiplier * (centeredY + 2),
                                    textPaint);
                            }
                        }
                    }

                    // Upload generated texture.
                    gl.glGenTextures(1, textureName, 0);
                    gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureName[0]);
                    // With a non-mipmap min filter, level 0 alone makes the texture complete.
                    gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    
                    // GL copies the pixels during the upload, so the bitmap can be recycled right
                    // after.
                    GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
                    bitmap.recycle();
                    
                    // Reached only when every step succeeded; texture_id is then the GL name of
                    // the new texture.
                    scoremarkerData.status = OK;
                    scoremarkerData.texture_id = textureName[0];
                }
                catch(Exception e)
                {
                    // The exception is swallowed, so the sender sees status ERROR.
                    Log.e("DoodleJump", "Failed to generate scoremarker texture!");
                }
                break;
            }
            
            // Same flow as 21, but with no canvas flip, and one centred text per row instead of
            // markers and names.
            case 63:
            {
                final int ERROR = 0;
                final int OK = 1;
                
                // Deserialize message.
                final Messages.MsgGenerateCurrencyTextureData currencyData = (Messages.MsgGenerateCurrencyTextureData) msgData;
                currencyData.status = ERROR;
                currencyData.texture_id = 0;
                
                if (mContext == null || this.gl10 == null)
                {
                	break;
                }
                
                final int textureName[] = new int[1];
                try
                {
                    // Generate texture.
                    final GL10 gl = this.gl10;
                    
                    // Row i is centred at (50i + 25) times the multiplier.
                    final float scoreNumberWidth = 50.0f;

                    final int W = currencyData.width;
                    final int H = currencyData.height;
                    final float multiplier = currencyData.texture_multiplier;

                    final Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_4444);
                    final Canvas canvas = new Canvas(bitmap);
                    
                    bitmap.eraseColor(0);
             
                    // Draw currency texts.
                    {
                        Typeface tf = Typeface.create("Helvetica", Typeface.BOLD);
                        
                        Paint textPaint = new Paint();
                        textPaint.setTypeface(tf);
                        textPaint.setTextSize(12 * multiplier);
                        textPaint.setAntiAlias(true);
                        textPaint.setARGB(0xFF, 0x00, 0x00, 0x00);
                        textPaint.setTextAlign(Paint.Align.CENTER);
                        
                        {
                            for (int i = 0; i < currencyData.texts.length; i++) {
                                
                                Rect bound = new Rect();
                                // The bounds give the text height, and half of it moves the
                                // baseline down so the glyphs straddle the row centre. Example:
                                // row 1, multiplier 2, text 16 pixels high gives a baseline of 75
                                // * 2 + 8 = 158.
                                textPaint.getTextBounds(currencyData.texts[i], 0, currencyData.texts[i].length(), bound);
                                // x uses integer division before scaling: W/2*256/W is 128 for W =
                                // 256 and 127 for W = 255, and the result is then multiplied by
                                // the multiplier.
                                canvas.drawText(
                                		currencyData.texts[i],
                                    (W/2*256)/W*multiplier,
                                    (i*scoreNumberWidth + scoreNumberWidth/2) * multiplier + Math.abs(bound.height()) / 2,
                                    textPaint);
                            }
                        }
                    }

                    // Upload generated texture.
                    gl.glGenTextures(1, textureName, 0);
                    gl.glBindTexture(GLES11.GL_TEXTURE_2D, textureName[0]);
                    gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
                    gl.glTexParameterf(GLES11.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
                    
                    GLUtils.texImage2D(GLES11.GL_TEXTURE_2D, 0, bitmap, 0);
                    bitmap.recycle();
                    
                    currencyData.status = OK;
                    currencyData.texture_id = textureName[0];
                }
                catch(Exception e)
                {
                    Log.e("DoodleJump", "Failed to generate currency texture!");
                }
                break;
            }
        }
        
        // Always 0; results travel back only through the message data objects.
        return 0;
    }
    
    //-------------------------------------------------------------------------
    // OpenGL10Renderer methods.
    public OpenGL10Renderer(OpenGL10RendererDelegate delegate, Context context)
    {
        this.delegate = delegate;
        mContext = context;
        // From here until Shutdown, this renderer receives every NotificationCenter dispatch.
        NotificationCenter.registerMessageHandler(this);
    }
    
    /**
     * Called off the GL thread. It requests a stop and polls up to four times with an 8 ms sleep
     * after each, about 32 ms in all, then cleans up whether or not the GL thread has
     * acknowledged.
     */
    public void Shutdown()
    {
        for (int i = 0; i < 4 && this.threadState != ThreadState.Stopped; i++)
        {
            synchronized(this)
            {
                // Request the GL thread to stop.
                if (this.threadState == ThreadState.NotStarted)
                {
                    // With no surface created yet, no frame needs to acknowledge, so the stop
                    // takes effect at once and the loop ends.
                    this.threadState = ThreadState.Stopped;
                }
                else if (this.threadState == ThreadState.Running)
                {
                    // onDrawFrame moves WaitForStop to Stopped on its next frame.
                    this.threadState = ThreadState.WaitForStop;
                }
            }
            
            if (this.threadState != ThreadState.Stopped)
            {
                try {
                    Thread.sleep(8);
                }
                catch (Exception e) {}
            }
        }
        
        // Cleanup.
        NotificationCenter.unregisterMessageHandler(this);
        // onDrawFrame copies the delegate into a local, so clearing it here does not affect a
        // frame that already passed its null check.
        this.delegate = null;
        mContext = null;
        // With gl10 null, later texture requests end at once with status ERROR.
        this.gl10 = null;
    }
    
    //-------------------------------------------------------------------------
    // Members.
    private OpenGL10RendererDelegate delegate = null;
    
    /**
     * These lists are refilled by the delegate every frame. The arrays hold the packed copies for
     * runGameLoopNative, sized by the limits below: 64 touch floats, 12 accel floats and 32 key
     * ints.
     */
    private ArrayList<UITouch> touchEvents = new ArrayList<UITouch>(MAX_TOUCHES );
    private float[] touches = new float[MAX_TOUCHES * 4];
    
    private ArrayList<UIAccel> accelEvents = new ArrayList<UIAccel>(MAX_ACCELS);
    private float[] accels = new float[MAX_ACCELS * 3];
    
    private ArrayList<UIKey> keyEvents = new ArrayList<UIKey>(MAX_KEYS);
    private int[] keys = new int[MAX_KEYS * 2];
    
    private static final int MAX_TOUCHES  = 16;
    private static final int MAX_ACCELS = 4;
    private static final int MAX_KEYS   = 16;    
    
    /**
     * Static, so shared by every renderer in the process and kept after Shutdown: a renderer
     * created later skips the configuration message and starts out ready.
     */
    private static boolean didDispatchSystemConfigurationMessage = false;
    private static boolean nativeEnvironmentReady = false;
    
    /**
     * Set on the GL thread in onSurfaceCreated and used by the texture handlers, whose GL calls
     * act on the context current on that thread.
     */
    public GL10 gl10;
    
    private Context mContext;

    //-------------------------------------------------------------------------
    enum ThreadState
    {
        /**
         * States only move forward: NotStarted to Running in onSurfaceCreated, Running to
         * WaitForStop in Shutdown, WaitForStop to Stopped in onDrawFrame, or NotStarted straight
         * to Stopped in Shutdown.
         */
        NotStarted,
        Running,
        WaitForStop,
        Stopped,
    }
    
    /**
     * Volatile so that onDrawFrame's unlocked reads and Shutdown's polling see writes made on the
     * other thread.
     */
    volatile ThreadState threadState = ThreadState.NotStarted;
}
