package io.github.zalritro.pickupcode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Starts the main screen as a user would, prints its text and draws it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    /**
     * The first message yields one code and the second two. The tests rely on these counts.
     */
    static final String[] SEED = {
            "【菜鸟驿站】您的包裹已到站，凭取件码12-3-4567到江南绿城西门驿站取件。",
            "【兔喜生活】取件码A-12-345、B-3-6789，请到锦绣路18号兔喜超市取件。"};

    @Test
    public void start() throws Exception {
        PickupListActivity a = Robolectric.buildActivity(PickupListActivity.class).setup().get();
        // The mode dialog appears only when no mode is stored yet.
        Dialog first = ShadowDialog.getLatestDialog();
        if (first != null && first.isShowing()) {
            System.out.println("== 首次启动对话框 ==");
            print(first.getWindow().getDecorView());
            click(first.getWindow().getDecorView(), "高级界面");
        }
        int[] count = {-1};
        // The count is read off the main thread. -1 means it was never set.
        Thread t = new Thread(() -> count[0] = PickupRepository.get(a).countAllSync());
        t.start();
        t.join();
        // Seeds only an empty database, so repeated runs add no duplicates.
        if (count[0] == 0) {
            for (String msg : SEED) {
                click(a.getWindow().getDecorView(), "粘贴短信添加");
                View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
                ((EditText) find(d, EditText.class)).setText(msg);
                click(d, "添加");
                settle();
            }
        }
        settle();
        System.out.println("== 主界面 ==");
        print(a.getWindow().getDecorView());
        View root = a.getWindow().getDecorView();
        // Drawing needs the NATIVE graphics mode. At xxhdpi (3×), 411 × 891 dp comes to about 1233
        // × 2673 px.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The target directory must exist relative to the working directory, or opening the stream
        // throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== 已写入 target/screen.png (" + root.getWidth() + "x" + root.getHeight() + ") ==");
    }

    /**
     * 30 rounds of idling the main looper plus 20 ms sleeps, at least 0.6 s, let results posted
     * from background threads run.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static List<TextView> texts(View v, List<TextView> out) {
        // A hidden view and all of its children are skipped, so only visible text is collected.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    static void print(View root) {
        for (TextView t : texts(root, new ArrayList<>())) {
            if (t.getText().length() > 0) System.out.println(t.getText());
        }
    }

    /**
     * Depth-first search that returns the first view of the type, or null.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Clicks the nearest clickable ancestor of the first visible text starting with label. */
    static void click(View root, String label) {
        for (TextView t : texts(root, new ArrayList<>())) {
            // Matches by prefix, and the first visible match in tree order wins.
            if (!t.getText().toString().startsWith(label)) continue;
            View v = t;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            v.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        // Fails the test when no visible text starts with the label.
        throw new AssertionError("no text " + label);
    }
}
