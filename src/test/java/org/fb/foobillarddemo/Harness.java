/*
 * Drives the real activity and renderer under Robolectric. The constructor builds
 * FooBillardActivity, finds its FooBillardView, takes the private renderer by reflection and feeds
 * it the surface callbacks for an 800 x 480 surface. Every input helper sends its event and then
 * draws one frame, which also idles the main looper so that posted work runs. Tests find nodes by
 * name or text in FBMain's scene tree, read or write private fields by reflection, and advance
 * time with run or runUntil, which sleep in real time between frames.
 */
package org.fb.foobillarddemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.opengl.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Plays the host's part for the game under Robolectric: the GL callbacks, touches and keys. */
class Harness {
    final FooBillardActivity activity;
    final FooBillardView view;
    final FooBillardRenderer renderer;
    final GL10 gl;

    /** A GL10 that does nothing, for the GLES 1.x path. */
    static GL10 gl10StandIn() {
        // Only boolean, int and float results are given a zero; every other call returns null.
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
                (proxy, method, args) -> {
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == float.class) return 0f;
                    return null;
                });
    }

    /**
     * The default constructor passes a null gl. The callbacks run in order, created then changed
     * then one frame, so the scene exists before the first tap. The 800 x 480 size is the one the
     * tap conversions assume.
     */
    Harness(GL10 gl) {
        this.gl = gl;
        activity = Robolectric.buildActivity(FooBillardActivity.class).setup().get();
        view = find(activity.getWindow().getDecorView(), FooBillardView.class);
        renderer = (FooBillardRenderer) field(view, "_renderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 800, 480);
        frame();
    }

    /** The number that the game's getRand(100) draws from now on. */
    void setRandom(final int value) {
        // Every nextInt call returns value whatever its bound, so all later draws from mainRand
        // give the same number.
        setField(main(), "mainRand", new java.util.Random() {
            @Override
            public int nextInt(int bound) {
                return value;
            }
        });
    }

    Harness() {
        this(null);
    }

    /** The first view of this type in the tree, depth first. */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    private static Field declared(Object o, String name) {
        // Walks from the runtime class up through its superclasses; the first declaration found
        // wins. If no class declares the field, an AssertionError is thrown.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new AssertionError("no field " + name);
    }

    static Object field(Object o, String name) {
        try {
            return declared(o, name).get(o);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void setField(Object o, String name, Object value) {
        try {
            declared(o, name).set(o, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    FBMain main() {
        return FBMain.getInstance();
    }

    /** The message view's text node; an object that it shows (bracket, table, banner) is child 1. */
    Text message() {
        return (Text) field(main().getObjByName("Message"), "messageObj");
    }

    FBObject messageObject() {
        return message().getChild(1);
    }

    FBGame game() {
        return (FBGame) main().getObjByName("game");
    }

    void frame() {
        renderer.onDrawFrame(gl);
        // Idling the looper runs work posted during the frame, such as dialogs and view updates,
        // before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws frames for the given wall-clock time, at about 30 a second. */
    void run(double seconds) {
        double end = FBUtils.time_s() + seconds;
        // run(0.2) draws about six frames, fewer when frames are slow.
        while (FBUtils.time_s() < end) {
            frame();
            FBUtils.sleep(30);
        }
    }

    /** Draws frames until the condition holds, failing after the given seconds. */
    void runUntil(java.util.function.BooleanSupplier done, double seconds) {
        double end = FBUtils.time_s() + seconds;
        // The condition is checked before every frame, so a condition that already holds draws no
        // frame. The timeout is checked only between frames.
        while (!done.getAsBoolean()) {
            if (FBUtils.time_s() > end) throw new AssertionError("timed out");
            frame();
            FBUtils.sleep(10);
        }
    }

    /** Draws frames until a line with this start is received; returns it. */
    String expect(java.util.Queue<String> received, String start) {
        // The one-element array lets the lambda store the match. Lines before the match are
        // discarded, and lines after it stay queued for the next call, because polling stops once
        // a line is found.
        String[] found = { null };
        runUntil(() -> {
            for (String line; found[0] == null && (line = received.poll()) != null;)
                if (line.startsWith(start)) found[0] = line;
            return found[0] != null;
        }, 20);
        return found[0];
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        view.onTouchEvent(e);
        e.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        touch(MotionEvent.ACTION_UP, x2, y2);
        frame();
    }

    void key(int code) {
        activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frame();
    }

    /**
     * The message on screen with the texts of the object that it shows (a bracket, a table, a
     * banner), then every visible, non-empty Text node of the scene.
     */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(message(), out);
        collect(main(), out);
        return out;
    }

    private static void collect(FBObject o, List<String> out) {
        if (o instanceof Text && o.getVisibleRec() && !((Text) o).getText().trim().isEmpty())
            out.add(((Text) o).getText());
        // Children are indexed from 0 until getChild returns null.
        for (int i = 0; o.getChild(i) != null; i++)
            collect(o.getChild(i), out);
    }

    /**
     * Taps the middle of the visible Text node with this text, placed as the menu or message
     * view that holds it places its clicks.
     */
    void tapText(String text) {
        Text t = findText(main(), text);
        if (t == null) t = findText(message(), text);
        if (t == null) throw new AssertionError("no text " + text + " in " + texts());
        float[] m = new float[16], tmp = new float[16];
        float sa = main().getScreenAspectSqrt();
        System.arraycopy(t.transform, 0, m, 0, 16);
        FBObject o = t.getParent();
        // Composes the transforms of the enclosing Setting nodes up to the first ancestor that is
        // not a Setting; that ancestor chooses the screen scale.
        while (o instanceof Setting) {
            Matrix.multiplyMM(tmp, 0, o.transform, 0, m, 0);
            System.arraycopy(tmp, 0, m, 0, 16);
            o = o.getParent();
        }
        // Under MainMenu the aspect root alone scales x and y; other views also scale by 0.037.
        float sx = o instanceof MainMenu ? 1 / sa : 0.037f / sa, sy = o instanceof MainMenu ? sa : 0.037f * sa;
        float w = t.getWidth();
        int justify = (Integer) field(t, "justify");
        // Aims at the middle of the first line: x = w/2 for left, -w/2 for right and 0 for centred
        // text, and y = 1 in a line spanning 0 to 2. Text centred both ways gets y = 0.
        float x = justify == 0 ? 0.5f * w : justify == 1 ? -0.5f * w : 0;
        float[] local = { x, justify == 3 ? 0 : 1, 0, 1 }, p = new float[4];
        Matrix.multiplyMV(p, 0, m, 0, local, 0);
        // Converts normalised device coordinates to pixels on the 800 x 480 surface, with y
        // flipped.
        tap((p[0] * sx + 1) * 400, (1 - p[1] * sy) * 240);
    }

    private static Text findText(FBObject o, String text) {
        if (o instanceof Text && o.getVisibleRec() && ((Text) o).getText().equals(text)) return (Text) o;
        for (int i = 0; o.getChild(i) != null; i++) {
            Text t = findText(o.getChild(i), text);
            if (t != null) return t;
        }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** In the open dialog: types into its text field. */
    static void type(String text) {
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
    }

    /** In the open dialog: presses the button with this label. */
    void press(String label) {
        // The first of the positive, negative and neutral buttons whose label matches is clicked.
        for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
            Button b = dialog().getButton(which);
            if (b != null && b.getText().toString().equals(label)) {
                b.performClick();
                frame();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
