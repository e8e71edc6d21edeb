package org.fb.foobillarddemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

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
        assertEquals(16, countChildren(h.main().getObjByName("balls")));
    }

    @Test
    public void framesDrawOnTheGl10Path() {
        Harness h = new Harness(Harness.gl10StandIn());
        assertNotNull(h.main().gl);
        h.run(0.3);
        assertTrue(h.texts().contains("Play"));
    }

    static int countChildren(FBObject o) {
        int n = 0;
        while (o.getChild(n) != null) n++;
        return n;
    }
}
