/*
 * Base class for the app's Robolectric UI tests. start() launches MainActivity and keeps it in a
 * field, and every helper after that reads or drives this one activity. Each action (click, back,
 * menu tap) drains the main looper, so its effects are visible as soon as the helper returns. Row
 * helpers force a layout so that the ListView has child views to read. The file helpers write
 * lessons straight into the app's storage directory, so tests can fake downloaded lessons without
 * a network.
 */
package com.talvolix.HowtodrawAnime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** What the tests share: starting the app, reading and clicking its screens, lesson files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestSupport {
    /**
     * Set by start(). Every instance helper below dereferences it, so start() has to run first.
     */
    protected MainActivity activity;

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background tasks post to it. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Ten seconds in total, polled every 10 ms. When the deadline passes, the assertion fails
        // with the name of what was awaited.
        long deadline = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    protected String title() {
        return String.valueOf(activity.getSupportActionBar().getTitle());
    }

    protected ListView list() {
        return activity.findViewById(android.R.id.list);
    }

    /** The laid-out row of the shown list at this position. */
    protected View row(int position) {
        idle();
        ListView list = list();
        // Without an explicit measure and layout the ListView has no children to return. The
        // 2000-pixel height leaves room for every row the tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // getChildAt counts visible children, so the adapter position is shifted by the first
        // visible position.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    protected int rowCount() {
        idle();
        return list().getAdapter().getCount();
    }

    protected String rowText(int position) {
        View row = row(position);
        return ((TextView) row.findViewById(R.id.firstLine)).getText() + " | "
                + ((TextView) row.findViewById(R.id.secondLine)).getText();
    }

    protected void clickRow(int position) {
        ListView list = list();
        // Passes the laid-out row view and the adapter's id, so the list's click listener receives
        // the same arguments as for a real tap.
        list.performItemClick(row(position), position, list.getAdapter().getItemId(position));
        idle();
    }

    protected void click(int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected void back() {
        activity.onBackPressed();
        idle();
    }

    /** The menu the action bar shows. */
    protected Menu menu() {
        idle();
        // The action bar is reached through the appcompat toolbar id, and the menu items the
        // activity inflated are read from it.
        return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    protected void tapMenu(int itemId) {
        menu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected String text(int viewId) {
        return String.valueOf(((TextView) activity.findViewById(viewId)).getText());
    }

    /** The centre pixel of what an image view shows, 0 when it shows nothing. */
    protected static int pixel(ImageView view) {
        // The nested pixel call reads real colours because of the NATIVE graphics mode on the
        // class.
        if (!(view.getDrawable() instanceof BitmapDrawable)) return 0;
        return pixel(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    protected static int pixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Whether an image view shows this drawable resource, pixel for pixel. */
    protected boolean shows(ImageView view, int resId) {
        // sameAs compares size, configuration and every pixel of the shown bitmap with the
        // resource decoded anew.
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(activity.getResources(), resId));
    }

    protected boolean shows(int viewId, int resId) {
        return shows((ImageView) activity.findViewById(viewId), resId);
    }

    protected int pixel(int viewId) {
        return pixel((ImageView) activity.findViewById(viewId));
    }

    protected static File storage(Context context) {
        return Utils.getStoragePath(context);
    }

    protected static void writeFile(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A downloaded lesson in storage: its JSON, as a lesson zip holds it, and one PNG a name. */
    protected static void placeLesson(Context context, int ident, String name, int colour, String... pngNames)
            throws IOException {
        // The JSON goes under "<ident>_en.json". For example, ident 3 gives "3_en.json" in
        // storage.
        writeFile(new File(storage(context), ident + "_en.json"), lessonJson(ident, name));
        for (String png : pngNames) {
            writePng(new File(storage(context), png), colour);
        }
    }

    protected static String lessonJson(int ident, String name) {
        // lessonJson(3, "Side face") yields a lesson whose description is "About Side face", with
        // one step that has a single frame of sort_order 1.
        return "{\"item\":{\"ident\":" + ident + ",\"name\":\"" + name + "\",\"description\":\"About " + name
                + "\",\"steps\":[{\"step_number\":1,\"description\":\"First lines\",\"frames\":"
                + "[{\"sort_order\":1}]}]}}";
    }

    protected static void writePng(File file, int colour) throws IOException {
        // An 8x8 bitmap filled with one colour. PNG is lossless, so its centre pixel reads back as
        // exactly that colour.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Opens a category from the start screen, then one of its lessons. */
    protected void openLesson(int categoryRow, int lessonRow) {
        clickRow(categoryRow);
        clickRow(lessonRow);
    }
}
