/*
 * Checks what ContactAdapter binds into a row and what it shows when empty. It lays the adapter
 * out in a real RecyclerView inside a Robolectric activity and inspects the first child view.
 */
package de.zallanix.exceptme.misc;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import de.zallanix.exceptme.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactAdapterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Lays the adapter out in a real RecyclerView and returns its first row. */
    private View firstRow(ContactAdapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // RecyclerView creates its rows only during measure and layout, so without these two calls
        // at 480 by 800, getChildAt(0) would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    @Test
    public void boundRowShowsTheContact() {
        ContactAdapter adapter = new ContactAdapter(activity);
        // whenMode MODE_SILENT_VIBRATE, mode 2 and volume 6 are expected to bind as "When silent
        // or vibrating", "Normal" and the high-volume icon.
        adapter.add(new Contact("3", "Bert", "555", 0xff81c784, Statics.MODE_SILENT_VIBRATE, 2, 6));

        View row = firstRow(adapter);

        assertEquals("Bert", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        assertEquals("When silent or vibrating", ((TextView) row.findViewById(R.id.tvWhenMode)).getText().toString());
        assertEquals("Normal", ((TextView) row.findViewById(R.id.tvMode)).getText().toString());
        assertEquals(R.drawable.cic_volume_high,
                shadowOf(((ImageView) row.findViewById(R.id.ivVolume)).getDrawable()).getCreatedFromResId());
        // Drawing the letter view onto a plain Canvas lets ShadowCanvas record its circle and its
        // text. The circle's paint carries the contact's colour, and the text is the name's first
        // letter, B for Bert.
        Canvas canvas = new Canvas();
        row.findViewById(R.id.rlvName).draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        assertEquals(0xff81c784, drawn.getDrawnCircle(0).paint.getColor());
        assertEquals("B", drawn.getDrawnTextEvent(0).text);
    }

    @Test
    public void emptyAdapterShowsOnePlaceholderRow() {
        ContactAdapter adapter = new ContactAdapter(activity);
        View row = firstRow(adapter);
        // An empty adapter still reports one item. That placeholder row is itself a TextView
        // holding the empty_list string and has no tvName child.
        assertEquals(1, adapter.getItemCount());
        assertEquals(activity.getString(R.string.empty_list), ((TextView) row).getText().toString());
        assertNull(row.findViewById(R.id.tvName));
    }
}
