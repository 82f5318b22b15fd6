/*
 * Stand-in for the device's screen-capture service, which Robolectric 4.18.1 lacks: shadows of
 * MediaProjectionManager and MediaProjection. A consent answered with RESULT_OK gives a projection;
 * its virtual display takes the recorder's surface. Used by the tests as the device would provide it.
 */
package dev.privinia.fusioncore.tools;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class ProjecaoDoAparelho {
    static Surface superficie;
    static int largura, altura;

    private ProjecaoDoAparelho() {}

    @Implements(MediaProjectionManager.class)
    public static class Gerente {
        @Implementation
        protected MediaProjection getMediaProjection(int codigo, Intent dados) {
            return codigo == Activity.RESULT_OK && dados != null
                    ? Shadow.newInstanceOf(MediaProjection.class) : null;
        }
    }

    @Implements(MediaProjection.class)
    public static class Projecao {
        @Implementation
        protected void registerCallback(MediaProjection.Callback cb, Handler h) {}

        @Implementation
        protected void unregisterCallback(MediaProjection.Callback cb) {}

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String nome, int l, int a, int dpi, int flags,
                Surface s, VirtualDisplay.Callback cb, Handler h) {
            superficie = s;
            largura = l;
            altura = a;
            return null;
        }

        @Implementation
        protected void stop() {}
    }
}
