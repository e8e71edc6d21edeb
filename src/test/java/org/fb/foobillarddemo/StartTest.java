package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsTheMainMenuOverTheTable() {
        Harness h = new Harness();
        h.run(0.3);
        List<String> texts = h.texts();
        assertTrue(texts.toString(), texts.contains("Play"));
        assertTrue(texts.contains("Settings"));
        assertTrue(texts.contains("Tutorial"));
        for (String name : new String[] { "camera", "table", "balls", "BallHUD", "Message", "tournament" })
            assertNotNull(name, h.main().getObjByName(name));
        // countChildren counts from index 0 until getChild returns null.
        assertEquals(16, countChildren(h.main().getObjByName("balls")));
    }

    @Test
    public void framesDrawOnTheGl10Path() {
        Harness h = new Harness(Harness.gl10StandIn());
        assertNotNull(h.main().gl);
        h.run(0.3);
        assertTrue(h.texts().contains("Play"));
    }

    @Test
    public void drawingHelpersFillWhatTheyAreGiven() {
        Harness h = new Harness();
        float[] m = new float[32];
        // The test expects an identity written from offset 16: m[0] of the first matrix stays 0,
        // and m[31], the last diagonal entry of the second matrix, becomes 1.
        FBUtils.loadIdentity(m, 16);
        assertEquals(0, m[0], 0);
        assertEquals(1, m[31], 0);
        FBMain main = h.main();
        main.pushMatricesAndLoadIdentity();
        main.translateModelView(1, 2, 3);
        // After translating by (1, 2, 3), the transposed model-view holds the x translation at
        // index 3.
        assertEquals(1, main.getModelViewMatrixTranspose()[3], 0);
        main.popMatrices();
        new Texture(4, 4, 1, 0, 0); // a solid colour of 16 pixels
        new Cellomat(new FBShader(R.raw.replace),
                BitmapFactory.decodeResource(main.context.getResources(), R.drawable.white)).update();
    }

    @Test
    public void aTextureIsBoundToItsChannelOnTheGl10Path() {
        Harness h = new Harness(Harness.gl10StandIn());
        List<String> calls = new ArrayList<>();
        GL10 standIn = h.main().gl;
        h.main().gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + Arrays.toString(args));
                    return method.invoke(standIn, args);
                });
        Texture tex = h.main().whiteTex;
        // The id is set to 7 by reflection so that the expected log entry can be written out, for
        // example "glBindTexture[" + GL_TEXTURE_2D + ", 7]".
        Harness.setField(tex, "id", 7);
        tex.bind(1);
        assertTrue(calls.toString(), calls.contains("glBindTexture[" + GLES20.GL_TEXTURE_2D + ", 7]"));
    }

    static int countChildren(FBObject o) {
        int n = 0;
        while (o.getChild(n) != null) n++;
        return n;
    }
}
