/*
 * Measures AspectRatioImageView under Robolectric with a ShapeDrawable of known intrinsic size and
 * checks the size it settles on. The view helper builds each view from attributes (a fit and,
 * optionally, a width ratio with a target id), and each test feeds exact or at-most measure specs
 * and reads back the measured size. The second test hangs the view two levels below a FrameLayout
 * that carries the target id, then shows one in the activity's window with no such ancestor.
 */
package com.lanviro.passengertopmusicfree;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, giving each view a themed
        // context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private AspectRatioImageView view(String fit, String widthRatio, int drawableWidth, int drawableHeight) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, fit);
        // With no ratio, no target id is set either, so the view has nothing to cap against.
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio)
                 .addAttribute(R.attr.targetView, "@id/audio_download_notification");
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, set);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(drawableWidth);
        drawable.setIntrinsicHeight(drawableHeight);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void measuresToItsDrawablesAspectRatio() {
        // The drawable is 2:1, so an exact width of 300 gives a height of 300 / 2 = 150.
        AspectRatioImageView fitWidth = view("width", null, 200, 100);
        fitWidth.measure(exactly(300), atMost(1000));
        assertEquals(300, fitWidth.getMeasuredWidth());
        assertEquals(150, fitWidth.getMeasuredHeight());

        AspectRatioImageView fitHeight = view("height", null, 200, 100);
        // An exact height of 100 on the 2:1 drawable gives a width of 100 * 2 = 200.
        fitHeight.measure(atMost(1000), exactly(100));
        assertEquals(200, fitHeight.getMeasuredWidth());
        assertEquals(100, fitHeight.getMeasuredHeight());

        // A square drawable fitting both sides: the tighter limit, 400 high, sets both sides
        // although 600 is allowed across.
        AspectRatioImageView both = view("width|height", null, 300, 300);
        both.measure(atMost(600), atMost(400));
        assertEquals(400, both.getMeasuredWidth());
        assertEquals(400, both.getMeasuredHeight());
    }

    @Test
    public void capsItsSizeToAFractionOfTheTargetAncestor() {
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.audio_download_notification);
        // The target is never measured or laid out in this test, so only these layout params give
        // it the 1000 width that the expected result uses.
        target.setLayoutParams(new LayoutParams(1000, 1000));
        // The extra layer means the target is a grandparent, not the direct parent of the view.
        FrameLayout middle = new FrameLayout(activity);
        target.addView(middle);
        AspectRatioImageView view = view("width", "0.5", 200, 100);
        middle.addView(view);

        view.measure(exactly(900), atMost(2000));
        // Half the target's 1000 wide gives 500, and the 2:1 drawable then asks for 250.
        assertEquals(250, view.getMeasuredHeight());

        // Shown in the window with no ancestor carrying the target, it keeps the full width.
        AspectRatioImageView shown = view("width", "0.5", 200, 100);
        activity.setContentView(shown);
        // With no target to cap it, the exact 900 width stays and the 2:1 drawable gives 900 / 2 =
        // 450.
        shown.measure(exactly(900), atMost(2000));
        assertEquals(450, shown.getMeasuredHeight());
    }
}
