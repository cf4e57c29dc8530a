/*
 * Tests the wallpaper service by running its engines against a fake surface under Robolectric's
 * native graphics. Each test writes the template and notes into the "woski_wallpaper" preferences,
 * then builds an engine with start(), which puts a Screen in as the engine's surface holder and
 * shows it. Every canvas the engine locks is a fresh Frame that records the strings, their
 * baselines and the image source rectangle it draws. Screen.frames counts posted frames, so the
 * tests count redraws with it. Moving the paused main looper's clock with idle() fires the minute
 * timers.
 */
package com.zalrevio.woski;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import com.android.internal.view.BaseSurfaceHolder;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the wallpaper as Android does. The test plays the wallpaper framework, which creates
 * engines, hands each a surface and tells it what happens to it, and the embedding app, which
 * saves the template and notes and asks for a redraw.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WoskiWallpaperServiceTest {
    /**
     * One note whose content holds an escaped newline, so it is drawn as two lines.
     */
    private static final String NOTE = "[{\"title\":\"Hello\",\"content\":\"one two\\nthree\"}]";
    /**
     * The same service instance supplies both the preferences and every engine, so whatever save()
     * writes is what the engines read.
     */
    private final WoskiWallpaperService service =
            Robolectric.setupService(WoskiWallpaperService.class);

    @Test
    public void showsANoteOnTheSavedTemplate() throws Exception {
        save("sunset", NOTE);
        // Showing the engine draws one frame straight away, and its bitmap is the one checked
        // below.
        Frame frame = start(1080, 1920).frame;
        // The sunset image (154, 59, 26) under the black overlay of alpha 45, corner to corner.
        assertEquals(Color.rgb(127, 49, 21), frame.bitmap.getPixel(0, 0));
        // Each channel is scaled by (255 − 45) / 255, for example 154 × 210 / 255 ≈ 127.
        assertEquals(Color.rgb(127, 49, 21), frame.bitmap.getPixel(1079, 1919));
        // The title, the content split at its newline, and then the footer, in drawing order.
        assertEquals(List.of("Hello", "one two", "three", "WOSKI"), frame.texts);
    }

    @Test
    public void rotatesNotesEveryMinuteWhileVisible() throws Exception {
        save(null, "[{\"title\":\"A\"},{\"title\":\"B\"}]");
        Screen screen = start(1080, 1920);
        // A set is used so the check holds whatever order the two notes come in.
        Set<String> titles = new HashSet<>();
        for (int minute = 1; minute <= 20; minute++) {
            idle(60);
            // Each passing minute adds exactly one frame, so after minute n the count is n + 1
            // including the first frame.
            assertEquals(minute + 1, screen.frames);
            titles.add(screen.frame.texts.get(0));
        }
        assertEquals(Set.of("A", "B"), titles);

        // Showing again draws at once (22), and the timer then adds one more a minute later (23).
        screen.engine.onVisibilityChanged(true);
        idle(60);
        assertEquals(23, screen.frames);
        screen.engine.onVisibilityChanged(false);
        idle(600);
        assertEquals(23, screen.frames);
        screen.engine.onVisibilityChanged(true);
        // Once the surface is gone, the visible engine's timer stops, so ten minutes add nothing
        // after the draw for being shown.
        screen.engine.onSurfaceDestroyed(screen);
        idle(600);
        assertEquals(24, screen.frames);
    }

    @Test
    public void redrawsTheNewestVisibleEngineOnRequest() throws Exception {
        save("sunset", NOTE);
        Screen older = start(1080, 1920);
        Screen newest = start(1080, 1920);
        save("midnight", "[{\"title\":\"Saved\",\"content\":\"\"}]");
        // Only the engine started last redraws, and it picks up the template and notes saved after
        // it was created.
        WoskiWallpaperService.requestRedraw();
        assertEquals(1, older.frames);
        assertEquals(2, newest.frames);
        assertEquals(Color.rgb(12, 21, 50), newest.frame.bitmap.getPixel(0, 0));
        assertEquals("Saved", newest.frame.texts.get(0));

        older.engine.onSurfaceDestroyed(older);
        WoskiWallpaperService.requestRedraw();
        // Once the older surface is destroyed, the remaining one still takes the request.
        assertEquals(3, newest.frames);
        newest.engine.onVisibilityChanged(false);
        // A hidden engine ignores the request, and so does one whose surface is gone.
        WoskiWallpaperService.requestRedraw();
        newest.engine.onSurfaceDestroyed(newest);
        WoskiWallpaperService.requestRedraw();
        assertEquals(3, newest.frames);
    }

    @Test
    public void redrawsAtTheNewSurfaceSize() throws Exception {
        save(null, NOTE);
        Screen screen = start(1080, 1920);
        screen.width = 720;
        screen.height = 1280;
        // Screen's size is changed before the call because the next lockCanvas builds its bitmap
        // from these fields.
        screen.engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 720, 1280);
        assertEquals(2, screen.frames);
        // The fourth string, the footer, sits at 92% of the new height: 1280 × 0.92 = 1177.6.
        assertEquals(1280 * 0.92f, screen.frame.ys.get(3), 0.01f);
        screen.engine.onVisibilityChanged(false);
        screen.engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 1080, 1920);
        // A size change while hidden draws nothing.
        assertEquals(2, screen.frames);
    }

    @Test
    public void eachTemplateHasItsOwnImageAndUnknownOnesTheDefault() throws Exception {
        Set<Integer> colours = new HashSet<>();
        for (String template : List.of("default", "dark-pinky", "green-dream", "lavender", "sunset",
                "midnight", "first-class")) {
            colours.add(corner(template));
        }
        // Seven distinct corner colours show that no two named templates share an image.
        assertEquals(7, colours.size());
        assertEquals(corner("default"), corner("neon"));
        assertEquals(corner("default"), corner(null));
    }

    @Test
    public void missingOrUnreadableNotesFallBack() throws Exception {
        // A missing key, an empty array and text that is not JSON all give the same fallback note.
        for (String notes : new String[]{null, "[]", "not json"}) {
            save(null, notes);
            List<String> texts = start(1080, 1920).frame.texts;
            assertEquals(List.of("WOSKI", "Keep learning.", "WOSKI"), texts);
        }
        save(null, "[{}]");
        // An empty object takes the default title and an empty content line.
        assertEquals(List.of("Woski Note", "", "WOSKI"), start(1080, 1920).frame.texts);
    }

    @Test
    public void longTextIsCutToTheScreen() throws Exception {
        String title = String.join("", Collections.nCopies(300, "W"));
        save(null, "[{\"title\":\"" + title + "\",\"content\":\"" + String.join(" ",
                Collections.nCopies(400, "word")) + "\"}]");
        List<String> texts = start(1080, 1920).frame.texts;
        // The title is cut to fewer than its 300 characters and ends with an ellipsis.
        assertTrue(texts.get(0).matches("W{10,299}\\.\\.\\."));
        // Ten strings in all, far fewer than 400 words would need, show the content is cut to a
        // fixed number of lines.
        assertEquals(10, texts.size());
        assertTrue(texts.get(1).matches("word( word){4,}"));
    }

    @Test
    public void templateIsCroppedFromItsCentre() throws Exception {
        save(null, NOTE);
        // The 64 x 64 images lose their sides on a tall screen, their top and bottom on a wide one.
        assertEquals(new Rect(14, 0, 50, 64), start(1080, 1920).frame.source);
        // Tall: 64 × 1080 / 1920 = 36 columns, centred at (64 − 36) / 2 = 14; the wide case swaps
        // axes.
        assertEquals(new Rect(0, 14, 64, 50), start(1920, 1080).frame.source);
    }

    private void save(String template, String notes) {
        // commit() writes synchronously, so the engine created next reads these values; a null
        // value removes the key, so null means missing.
        service.getSharedPreferences("woski_wallpaper", Context.MODE_PRIVATE).edit()
                .putString("template", template).putString("notes", notes).commit();
    }

    private int corner(String template) throws Exception {
        save(template, NOTE);
        // The top-left pixel stands for the whole template image under the overlay.
        return start(1080, 1920).frame.bitmap.getPixel(0, 0);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every task that falls due, such as the
        // minute redraws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Creates an engine as the framework does, gives it a surface and shows it. */
    private Screen start(int width, int height) throws Exception {
        Screen screen = new Screen(service.onCreateEngine(), width, height);
        // The engine's private holder field is replaced so that every lock and post it makes goes
        // through this Screen.
        Field holder = WallpaperService.Engine.class.getDeclaredField("mSurfaceHolder");
        holder.setAccessible(true);
        holder.set(screen.engine, screen);
        // Becoming visible draws the first frame, so frames starts at 1.
        screen.engine.onVisibilityChanged(true);
        return screen;
    }

    /** The framework's surface: each frame is a new canvas of the screen's size. */
    private static class Screen extends BaseSurfaceHolder {
        final WallpaperService.Engine engine;
        int width;
        int height;
        int frames;
        Frame frame;

        Screen(WallpaperService.Engine engine, int width, int height) {
            this.engine = engine;
            this.width = width;
            this.height = height;
        }

        @Override
        public Canvas lockCanvas() {
            // Each lock gives a new bitmap at the current size and keeps it as the last frame.
            return frame = new Frame(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        /**
         * Counting posts rather than locks means only frames that were finished are counted.
         */
        @Override public void unlockCanvasAndPost(Canvas canvas) { frames++; }
        @Override public void onUpdateSurface() {}
        @Override public void onRelayoutContainer() {}
        /**
         * Returning true lets BaseSurfaceHolder hand out canvases.
         */
        @Override public boolean onAllowLockCanvas() { return true; }
        @Override public boolean isCreating() { return false; }
        @Override public void setKeepScreenOn(boolean screenOn) {}
    }

    /** A canvas over a bitmap that also keeps the texts and the image source drawn on it. */
    private static class Frame extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        final List<Float> ys = new ArrayList<>();
        Rect source;

        Frame(Bitmap bitmap) {
            super(bitmap);
            this.bitmap = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Records each string and its baseline, then still draws it so pixel checks see the
            // real output.
            texts.add(text);
            ys.add(y);
            super.drawText(text, x, y, paint);
        }

        @Override
        public void drawBitmap(Bitmap image, Rect src, Rect dst, Paint paint) {
            // Copied so that later changes the caller makes to its Rect cannot alter the recorded
            // source.
            source = new Rect(src);
            super.drawBitmap(image, src, dst, paint);
        }
    }
}
