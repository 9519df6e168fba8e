// Stand-in for the device's OpenGL ES 1.0 driver: the GL10 that a GLSurfaceView's GL thread hands
// its renderer. Robolectric has no EGL or GL, so runs and tests call OpenGL10Renderer's
// onSurfaceCreated/onDrawFrame themselves with this. It hands out texture names from
// glGenTextures (1, 2, 3, ... like a fresh context) and records glBindTexture; every other call
// does nothing and answers 0/false/null.
package com.ixmedex.doodlejumpandroid.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public final class GL10StandIn implements InvocationHandler
{
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, this);

    private int nextTextureName = 1;
    private final List<Integer> textureNames = new ArrayList<Integer>();
    private final List<Integer> boundTextures = new ArrayList<Integer>();

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args)
    {
        String name = method.getName();
        if (name.equals("glGenTextures") && args.length == 3)
        {
            int n = (Integer) args[0];
            int[] textures = (int[]) args[1];
            int offset = (Integer) args[2];
            for (int i = 0; i < n; i++)
            {
                textures[offset + i] = nextTextureName;
                textureNames.add(nextTextureName++);
            }
        }
        else if (name.equals("glBindTexture"))
        {
            boundTextures.add((Integer) args[1]);
        }
        else if (name.equals("equals"))
        {
            return proxy == args[0];
        }
        else if (name.equals("hashCode"))
        {
            return System.identityHashCode(proxy);
        }
        else if (name.equals("toString"))
        {
            return "GL10StandIn" + textureNames;
        }

        Class<?> type = method.getReturnType();
        if (type == Boolean.TYPE)
            return false;
        if (type == Integer.TYPE)
            return 0;
        return null;
    }

    /** Texture names handed out so far, in order. */
    public synchronized List<Integer> textureNames()
    {
        return new ArrayList<Integer>(textureNames);
    }

    /** The texture names passed to glBindTexture, in order. */
    public synchronized List<Integer> boundTextures()
    {
        return new ArrayList<Integer>(boundTextures);
    }
}
