/*
 * Drives MainActivity's OpenGLSurfaceView and its OpenGL10Renderer under Robolectric. It checks
 * how touch, key and accelerometer input reaches the arrays the renderer fills on each
 * onDrawFrame, and the textures built for engine messages. start must run first: it sets the
 * display rotation and adds an accelerometer before the activity is built, then takes the view
 * from NotificationCenter and the renderer from the view's private field. Input queued on the view
 * reaches the renderer's touches, accels and keys arrays only in frames drawn after
 * onSurfaceCreated. The Uploads shadow records each GLUtils.texImage2D bitmap so texture contents
 * can be checked.
 */
package com.ixmedex.doodlejumpandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import com.ixmedex.doodlejumpandroid.host.GL10StandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Replaces GLUtils with Uploads for every test in this class, so texture uploads need no real GL
 * context.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSurfaceTest.Uploads.class)
public class GameSurfaceTest
{
    /** Keeps a copy of the last bitmap uploaded as a texture. */
    @Implements(GLUtils.class)
    public static class Uploads
    {
        /**
         * Static, so it holds the last upload of any test; each test reads it only after its own
         * upload.
         */
        static Bitmap texture;

        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border)
        {
            // Copied so that later changes to, or recycling of, the passed bitmap cannot alter
            // what the test reads; ARGB_8888 keeps the alpha that the checks read.
            texture = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    /**
     * Supplies the gl object passed to the renderer, and lists the texture names it generated and
     * bound.
     */
    private final GL10StandIn gl = new GL10StandIn();
    private ActivityController<MainActivity> controller;
    private OpenGLSurfaceView view;
    private OpenGL10Renderer renderer;
    private SensorManager sensors;

    // Starts the activity on a display at the given rotation, with an accelerometer to listen to.
    private void start(int rotation)
    {
        // Set before the activity is built, since the acceleration remapping checked in the tests
        // depends on the rotation.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so that getDefaultSensor in accel finds one and the activity
        // has a sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity publishes its surface view through NotificationCenter.mSurfaceView; the
        // renderer has no getter, so it is read by reflection.
        view = (OpenGLSurfaceView) NotificationCenter.mSurfaceView;
        renderer = ReflectionHelpers.getField(view, "mRenderer");
    }

    @After
    public void tearDown()
    {
        // Null when a test already destroyed the activity itself, so it is not destroyed twice.
        if (controller != null)
            controller.pause().stop().destroy();
    }

    private static MotionEvent touch(int action, float... xy)
    {
        // xy holds x, y pairs: touch(ACTION_MOVE, 11, 21, 31, 41) makes two pointers, with ids 0
        // and 1, at (11, 21) and (31, 41).
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times are 0, and pressure and size are 1; only the action, pointer ids
        // and coordinates matter to the checks.
        return MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private void accel(float x, float y, float z)
    {
        // Sends one accelerometer sample with values x, y, z to the listeners registered with the
        // shadow SensorManager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] { x, y, z }).build());
    }

    private float[] handed(String array, int length)
    {
        // Reads the renderer's private array and copies its first length values, so later frames
        // cannot change what the test compares.
        float[] values = ReflectionHelpers.getField(renderer, array);
        return Arrays.copyOf(values, length);
    }

    @Test
    public void inputReachesTheFrameOnceTheSurfaceIsThereAndStopsAtShutdown()
    {
        start(Surface.ROTATION_0);
        // These statics outlive a single activity; resetting them lets this test see the first
        // surface again.
        ReflectionHelpers.setStaticField(OpenGL10Renderer.class, "didDispatchSystemConfigurationMessage", false);
        ReflectionHelpers.setStaticField(OpenGL10Renderer.class, "nativeEnvironmentReady", false);

        // Before the first surface no frame reaches the engine.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        renderer.onDrawFrame(gl.gl);
        // Still zero: the (5, 5) touch is not handed over, and the later frame shows it is not
        // kept either.
        assertArrayEquals(new float[4], handed("touches", 4), 0);

        // The first surface sends the configuration (0) and opens the frames; a later one sends 37.
        renderer.onSurfaceCreated(gl.gl, null);
        assertTrue(view.isNativeEnvironmentReady());
        assertTrue((Boolean) ReflectionHelpers.getStaticField(OpenGL10Renderer.class, "didDispatchSystemConfigurationMessage"));
        renderer.onSurfaceCreated(gl.gl, null);
        assertTrue(view.isNativeEnvironmentReady());

        // Puts pointer index 1 into the action, so the POINTER_DOWN and POINTER_UP events refer to
        // the second pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
        view.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        view.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        accel(1, 2, 3);
        renderer.onDrawFrame(gl.gl);

        // Five groups of four values, one for each touch event in order. Their first two values
        // are 0,0 / 1,0 / 0,1 / 1,2 / 0,2, and the last two are the acting pointer's x and y, so
        // the move reports only pointer 0 at (11, 21).
        assertArrayEquals(new float[] { 0, 0, 10, 20, 1, 0, 30, 40, 0, 1, 11, 21, 1, 2, 31, 41, 0, 2, 11, 21 },
                handed("touches", 20), 0);
        // ROTATION_0 keeps x and negates y.
        assertArrayEquals(new float[] { 1, -2, 3 }, handed("accels", 3), 0);
        // Keys are stored in pairs: the menu press with 0, then its release with 1.
        int[] keys = ReflectionHelpers.getField(renderer, "keys");
        assertArrayEquals(new int[] { KeyEvent.KEYCODE_MENU, 0, KeyEvent.KEYCODE_MENU, 1 }, Arrays.copyOf(keys, 4));

        // Destroying the activity shuts the renderer down: frames no longer take input.
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the activity a second time.
        controller = null;
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 60));
        renderer.onDrawFrame(gl.gl);
        renderer.onDrawFrame(gl.gl);
        // The touch sent after shutdown stays queued in the view, because the two frames do not
        // take it.
        assertEquals(1, view.touchEvents.size());
        assertEquals(OpenGL10Renderer.ThreadState.Stopped, renderer.threadState);
    }

    @Test
    public void texturesAreMadeOnlyWithASurface()
    {
        start(Surface.ROTATION_0);
        // Message 21 asks for a score-marker texture; status reports whether one was made, and
        // texture_id holds its GL name.
        Messages.MsgGenerateScoremarkerTextureData marks = new Messages.MsgGenerateScoremarkerTextureData();
        marks.width = 128;
        marks.height = 256;
        marks.texture_multiplier = 1;
        marks.local_names = new String[] { "Alexandrina", "Bo" };
        marks.recent_names = new String[] { "Christopherus" };
        // Set to 1 beforehand, so reading 0 back proves the call wrote a failure status.
        marks.status = 1;
        NotificationCenter.receiveMessageFromNative(21, marks, 0, 0);
        assertEquals(0, marks.status);
        assertEquals(0, marks.texture_id);

        // Once a surface exists, the same message builds the texture and uploads it through
        // GLUtils, which Uploads records.
        renderer.onSurfaceCreated(gl.gl, null);
        NotificationCenter.receiveMessageFromNative(21, marks, 0, 0);
        assertEquals(1, marks.status);
        // Local names stand at the left edge, recent ones at the right (the texture is drawn flipped).
        assertTrue(Color.alpha(Uploads.texture.getPixel(2, 5)) > 0);
        assertTrue(Color.alpha(Uploads.texture.getPixel(125, 5)) > 0);

        Messages.MsgGenerateCurrencyTextureData currency = new Messages.MsgGenerateCurrencyTextureData();
        currency.width = 256;
        currency.height = 128;
        currency.texture_multiplier = 1;
        currency.texts = new String[] { "100", "2500" };
        // Message 63 builds a currency texture from texts in the same way.
        NotificationCenter.receiveMessageFromNative(63, currency, 0, 0);
        assertEquals(1, currency.status);

        // Exactly two names were generated, in message order, and each was bound, so the attempt
        // without a surface created none.
        assertEquals(Arrays.asList(marks.texture_id, currency.texture_id), gl.textureNames());
        assertEquals(gl.textureNames(), gl.boundTextures());
    }

    @Test
    public void touchesAreCappedAt16AndAccelerationKeepsTheLast4RemappedForTheRotation()
    {
        // ROTATION_90 selects the remapping checked at the end.
        start(Surface.ROTATION_90);
        renderer.onSurfaceCreated(gl.gl, null);
        // Twenty moves of one pointer; move i is at (i, 100 + i).
        for (int i = 0; i < 20; i++)
            view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, i, 100 + i));
        // Six samples; sample i has the values (i, 10 + i, 20 + i).
        for (int i = 0; i < 6; i++)
            accel(i, 10 + i, 20 + i);
        // One frame hands over everything queued since the surface was created. Touches past 16
        // and samples before the last 4 are not in the arrays; for example, sample 2, (2, 12, 22),
        // becomes (-12, -2, 22).
        renderer.onDrawFrame(gl.gl);

        // 16 touches fill the 64 values; the last one handed over is touch 15.
        assertArrayEquals(new float[] { 0, 1, 15, 115 }, Arrays.copyOfRange(handed("touches", 64), 60, 64), 0);
        // Samples 2..5 survive; ROTATION_90 gives x = -y and y = -x.
        assertArrayEquals(new float[] { -12, -2, 22, -13, -3, 23, -14, -4, 24, -15, -5, 25 },
                handed("accels", 12), 0);
    }
}
