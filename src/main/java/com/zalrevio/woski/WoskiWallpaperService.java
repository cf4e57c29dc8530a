/*
 * Android live wallpaper that paints a bundled background image, center-cropped to the screen and
 * darkened, then a randomly chosen note's title and wrapped body in white, plus a fixed label near
 * the bottom. The template name and the notes are read again from the "woski_wallpaper" shared
 * preferences on every draw; the notes are stored as a JSON array of objects with title and
 * content. While visible, the engine repaints once on becoming visible and then every minute
 * through a main-looper handler. Other code can force an immediate repaint through the static
 * requestRedraw, which reaches the most recently created engine.
 */
package com.zalrevio.woski;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class WoskiWallpaperService extends WallpaperService {
    private static final String TAG = "WoskiWallpaper";
    /**
     * Holds only the newest engine: each onCreateEngine overwrites it, and it is cleared only when
     * that same engine's surface is destroyed.
     */
    private static WoskiEngine activeEngine;

    public static void requestRedraw() {
        // Reads the field once into a local so the null check and the call use the same reference
        // even if the field is cleared in between; drawing is still skipped by redraw when the
        // engine is hidden.
        WoskiEngine engine = activeEngine;
        if (engine != null) {
            engine.redraw();
        }
    }

    @Override
    public Engine onCreateEngine() {
        activeEngine = new WoskiEngine();
        return activeEngine;
    }

    private class WoskiEngine extends Engine {
        /**
         * Milliseconds between note rotations, so one minute.
         */
        private static final long ROTATION_INTERVAL = 60000L;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Random random = new Random();
        private boolean visible = false;

        // Redraws with a new random note at a fixed interval while visible
        private final Runnable rotationRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops the chain if a run fires after the engine became hidden, instead of
                // re-posting itself.
                if (!visible) return;
                drawWallpaper();
                handler.postDelayed(this, ROTATION_INTERVAL);
            }
        };

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
            if (visible) {
                drawWallpaper();
                // Removes any pending run before posting so repeated visible events never stack
                // two rotation chains.
                handler.removeCallbacks(rotationRunnable);
                handler.postDelayed(rotationRunnable, ROTATION_INTERVAL);
            } else {
                handler.removeCallbacks(rotationRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Hidden surfaces are not painted here; they get painted when onVisibilityChanged
            // reports visible again.
            if (visible) drawWallpaper();
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Clearing visible makes any later redraw or queued run return early instead of
            // drawing on a destroyed surface.
            visible = false;
            handler.removeCallbacks(rotationRunnable);
            // The identity check keeps a newer engine registered if this older one is torn down
            // afterwards.
            if (activeEngine == this) {
                activeEngine = null;
            }
            super.onSurfaceDestroyed(holder);
        }

        public void redraw() {
            if (!visible) return;
            drawWallpaper();
        }

        private void drawWallpaper() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;

            try {
                canvas = holder.lockCanvas();
                // A null canvas means the surface is not ready; returning here leaves nothing to
                // unlock in the finally block.
                if (canvas == null) return;

                int width = canvas.getWidth();
                int height = canvas.getHeight();
                String template = getSavedTemplate();
                drawTemplate(canvas, width, height, template);

                String[] note = getRandomNote();
                String title = note[0];
                String content = note[1];

                // Worked example on a 1080x2400 canvas: left is 86.4 and the title baseline sits
                // at 720.
                float left = width * 0.08f;
                float titleY = height * 0.30f;

                Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                titlePaint.setColor(Color.WHITE);
                titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                // Title size is 6.5% of width with a 32px floor, so 70.2 at 1080 wide.
                titlePaint.setTextSize(Math.max(32f, width * 0.065f));
                // Text spans from 8% to 92% of width; at 1080 that is 993.6 minus 86.4, giving
                // 907.2.
                float maxTextWidth = width * 0.92f - left;
                String safeTitle = ellipsizeText(title, titlePaint, maxTextWidth);
                canvas.drawText(safeTitle, left, titleY, titlePaint);

                Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                bodyPaint.setColor(Color.WHITE);
                bodyPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
                bodyPaint.setTextSize(Math.max(22f, width * 0.045f));
                float bodyStart = titleY + 70f;
                String[] lines = wrapText(content, bodyPaint, maxTextWidth);
                // At 1080 wide the body size is 48.6, so lines are about 70.5 apart; lines beyond
                // the eighth are dropped without any ellipsis.
                float lineHeight = bodyPaint.getTextSize() * 1.45f;
                int maxLines = 8;
                int linesToDraw = Math.min(lines.length, maxLines);
                for (int i = 0; i < linesToDraw; i++) {
                    canvas.drawText(lines[i], left, bodyStart + (i * lineHeight), bodyPaint);
                }

                Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                labelPaint.setColor(Color.WHITE);
                labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                labelPaint.setTextSize(20f);
                canvas.drawText("WOSKI", left, height * 0.92f, labelPaint);

            } catch (Exception error) {
                // Any failure is only logged; whatever was drawn before it is still posted by the
                // finally block, which must always unlock a locked canvas.
                Log.e(TAG, "Wallpaper rendering failed", error);
            } finally {
                if (canvas != null) holder.unlockCanvasAndPost(canvas);
            }
        }

        private void drawTemplate(Canvas canvas, int width, int height, String template) {
            int resId = getTemplateResource(template);
            // The bitmap is decoded again on every draw; a null decode falls back to a plain
            // near-black fill with no tint.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            if (bitmap == null) {
                canvas.drawColor(Color.rgb(8, 7, 13));
                return;
            }

            Rect source = calculateCenterCropSource(bitmap, width, height);
            Rect destination = new Rect(0, 0, width, height);
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(bitmap, source, destination, bitmapPaint);

            Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Alpha 45 of 255 lays roughly an 18% black tint over the image.
            overlay.setColor(Color.argb(45, 0, 0, 0));
            canvas.drawRect(0, 0, width, height, overlay);
        }

        private int getTemplateResource(String template) {
            // Null and unrecognised names both resolve to the default image.
            String value = template == null ? "default" : template;
            switch (value) {
                case "dark-pinky": return R.drawable.woski_template_dark_pinky;
                case "green-dream": return R.drawable.woski_template_green_dream;
                case "lavender": return R.drawable.woski_template_lavender;
                case "sunset": return R.drawable.woski_template_sunset;
                case "midnight": return R.drawable.woski_template_midnight;
                case "first-class": return R.drawable.woski_template_first_class;
                case "default":
                default: return R.drawable.woski_template_default;
            }
        }

        private String getSavedTemplate() {
            SharedPreferences prefs = getSharedPreferences("woski_wallpaper", MODE_PRIVATE);
            return prefs.getString("template", "default");
        }

        private String[] getRandomNote() {
            try {
                SharedPreferences prefs = getSharedPreferences("woski_wallpaper", MODE_PRIVATE);
                // A missing key parses as an empty array, which yields the same fallback pair as a
                // parse error.
                String json = prefs.getString("notes", "[]");
                JSONArray notes = new JSONArray(json);
                if (notes.length() == 0) return new String[]{"WOSKI", "Keep learning."};
                // Picks uniformly at random, so consecutive rotations can show the same note
                // again.
                JSONObject note = notes.getJSONObject(random.nextInt(notes.length()));
                // A note without a title shows "Woski Note"; one without content gives an empty
                // body, which wrapText turns into one empty line.
                return new String[]{
                        note.optString("title", "Woski Note"),
                        note.optString("content", "")
                };
            } catch (Exception error) {
                Log.e(TAG, "Could not select random note", error);
                return new String[]{"WOSKI", "Keep learning."};
            }
        }

        // Picks the centered part of the bitmap that matches the screen's aspect ratio
        private Rect calculateCenterCropSource(Bitmap bitmap, int width, int height) {
            // Example: a 1000x1000 bitmap (aspect 1.0) on a 1080x2400 screen (aspect 0.45) takes
            // the first branch, giving crop width 450, left 275 and source rect 275,0,725,1000.
            float sourceAspect = (float) bitmap.getWidth() / bitmap.getHeight();
            float screenAspect = (float) width / height;
            int cropWidth = bitmap.getWidth();
            int cropHeight = bitmap.getHeight();
            int left;
            int top;

            if (sourceAspect > screenAspect) {
                cropWidth = (int) (bitmap.getHeight() * screenAspect);
                left = (bitmap.getWidth() - cropWidth) / 2;
                top = 0;
            } else {
                // A source narrower than the screen keeps its full width and trims equal bands
                // from top and bottom.
                cropHeight = (int) (bitmap.getWidth() / screenAspect);
                left = 0;
                top = (bitmap.getHeight() - cropHeight) / 2;
            }

            return new Rect(left, top, left + cropWidth, top + cropHeight);
        }

        private String[] wrapText(String text, Paint paint, float maxWidth) {
            // Null or blank text yields a single empty line rather than an empty array.
            if (text == null || text.trim().isEmpty()) return new String[]{""};
            // Each paragraph starts on a new line; empty paragraphs add no line, so blank lines
            // between paragraphs disappear.
            String[] paragraphs = text.split("\\r?\\n");
            ArrayList<String> lines = new ArrayList<>();

            for (String paragraph : paragraphs) {
                String[] words = paragraph.split("\\s+");
                String currentLine = "";
                for (String word : words) {
                    String testLine = currentLine.isEmpty() ? word : currentLine + " " + word;
                    // Greedy fill: words are added while the line still fits, and a single word
                    // wider than maxWidth is placed alone on its own line without being broken, so
                    // it can overflow.
                    if (paint.measureText(testLine) <= maxWidth) {
                        currentLine = testLine;
                    } else {
                        if (!currentLine.isEmpty()) lines.add(currentLine);
                        currentLine = word;
                    }
                }
                if (!currentLine.isEmpty()) lines.add(currentLine);
            }

            return lines.toArray(new String[0]);
        }

        private String ellipsizeText(String text, Paint paint, float maxWidth) {
            if (text == null) return "";
            String value = text;
            if (paint.measureText(value) <= maxWidth) return value;
            String suffix = "...";
            // Drops one trailing character at a time and re-measures with "..." appended; if
            // nothing fits, only "..." is returned.
            while (value.length() > 0 && paint.measureText(value + suffix) > maxWidth) {
                value = value.substring(0, value.length() - 1);
            }
            return value + suffix;
        }
    }
}
