/*
 * Static helpers that act directly on Android views, bitmaps and dialogs: they swap text for
 * inline icons, compute positions, animate view heights, show or hide the keyboard, vibrate, and
 * build standard error dialogs. No method keeps state between calls; the only shared object is the
 * logger, which records failures of the reflective menu-bar change. Several helpers write layout
 * params or visibility straight onto the views passed in. Several also read measured or laid-out
 * sizes, so their results depend on whether layout has already run.
 */
package com.fenrolio.android.ui.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Consumer;
import androidx.core.util.Supplier;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.fenrolio.android.R;
import com.fenrolio.android.singletons.Singletons;
import com.fenrolio.android.util.TaggedLogger;

import java.lang.reflect.Field;

import org.apache.commons.lang.StringUtils;

public class PMDUiUtils {

    /**
     * Only the first occurrence of replaceString is covered, and its characters stay in the text
     * under the image. For example, in "Tap * to add" with "*", beginIndex is 4 and endIndex is 5,
     * so the icon covers index 4 alone. If the string is absent, the method returns before setText
     * and the view is left unchanged.
     */
    public static void replaceTextContentsWithImage(TextView textView, String replaceString, int resId) {
        int textSize = textView.getLineHeight();
        String text = textView.getText().toString();
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);
        Drawable drawable = textView.getContext().getDrawable(resId);
        // The drawable is sized to a square one line-height tall, so the icon sits inside the line
        // without stretching it.
        drawable.setBounds(0, 0, textSize, textSize);
        ImageSpan colSpan = new ImageSpan(drawable);
        int beginIndex = text.indexOf(replaceString);
        if (beginIndex == -1) {
            return;
        }
        int endIndex = beginIndex + replaceString.length();
        // INCLUSIVE_INCLUSIVE makes the span grow to cover text later inserted at either edge of
        // the replaced range.
        spannable.setSpan(colSpan, beginIndex, endIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // SPANNABLE keeps the ImageSpan attached to the stored text instead of dropping it as
        // plain text.
        textView.setText(spannable, TextView.BufferType.SPANNABLE);
    }

    public static void replaceTextContentsWithImage(TextView textView, ImageTextReplacement replacement) {
        replaceTextContentsWithImage(textView, replacement.replaceText, replacement.replacementResId);
    }

    /**
     * Pairs a search string with a drawable resource id for the overload above.
     */
    public static class ImageTextReplacement {
        final String replaceText;
        final int replacementResId;

        public ImageTextReplacement(String replaceText, int replacementResId) {
            this.replaceText = replaceText;
            this.replacementResId = replacementResId;
        }
    }

    private static final TaggedLogger logger = new TaggedLogger(Singletons.getLogger(), "PMDUiUtils");

    /**
     * Walks up the parent chain, adding each view's getLeft/getTop (its offset inside its own
     * parent) until the container is reached. For example, a child at (10,5) inside a parent at
     * (20,30) inside the container yields (30,35). The result is null when the chain ends at a
     * non-View parent before reaching the container.
     */
    public static Point getRelativePosition(View child, View container) {
        if (!(child.getParent() instanceof View)) {
            // Not a view
            return null;
        } else if (child.getParent() == container) {
            // A fresh Point is created here, so each caller gets its own instance that the
            // recursion can safely add offsets to.
            return new Point(child.getLeft(), child.getTop());
        } else {
            Point point = getRelativePosition((View)child.getParent(), container);
            if (point == null) {
                // Not a child
                return null;
            } else {
                // It was a child - add offset
                point.x += child.getLeft();
                point.y += child.getTop();
                return point;
            }
        }
    }

    /**
     * The durations are zeroed rather than the animator removed, so changes still run through the
     * animator but finish instantly; a null recycler or animator makes this a no-op.
     */
    public static void disableItemAnimations(RecyclerView recyclerView) {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setChangeDuration(0);
            animator.setAddDuration(0);
            animator.setRemoveDuration(0);
            animator.setMoveDuration(0);
        }
    }

    /**
     * expanding must report whether the text is currently shown in full, and updateExpanding must
     * store the new value, because the click handler reads and writes that state only through
     * these two callbacks. A blank text hides the whole container and leaves the button untouched.
     */
    public static void bindCollapsibleTextView(String text, ViewGroup container, final TextView textView, final int maxLines, final ImageButton button, final Resources resources, final Supplier<Boolean> expanding, final Consumer<Boolean> updateExpanding) {
        //Set text or hide if nothing to see
        if (StringUtils.isBlank(text)) {
            container.setVisibility(View.GONE);
            return;
        } else {
            textView.setText(text);
        }

        // A negative or unlimited maxLines means no collapsing: the text is set and neither the
        // line limit nor the button is configured.
        if (maxLines < 0 || maxLines == Integer.MAX_VALUE) {
            return;
        }

        //Now determine if expand button is necessary:
        Layout layout = textView.getLayout();
        // Before the TextView has been laid out, getLineCount returns 0 and getLayout is null, so
        // the ellipsis check is skipped and the button is hidden.
        int lines = textView.getLineCount();
        boolean requiresEllipsizing = false;
        if (lines > 0) {
            // Only the last laid-out line is checked: a non-zero ellipsis count there means the
            // text was cut at the line limit.
            int ellipsisCount = layout.getEllipsisCount(lines - 1);
            if (ellipsisCount > 0) {
                requiresEllipsizing = true;
            }
        }

        //Set correct button icon and click handler
        if (requiresEllipsizing) {
            button.setVisibility(View.VISIBLE);
            // When expanding is true, the text is currently full, so the click restores the
            // maxLines limit with an end ellipsis and shows the expand-more icon. Otherwise the
            // limit is lifted and the expand-less icon is shown. Both reads happen before accept,
            // so they see the same old state.
            button.setOnClickListener(v -> {
                if (expanding.get()) {
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setMaxLines(maxLines);
                } else {
                    textView.setEllipsize(null);
                    textView.setMaxLines(Integer.MAX_VALUE);
                }
                if (expanding.get()) {
                    button.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.baseline_expand_more_24, null));
                } else {
                    button.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.baseline_expand_less_24, null));
                }
                // The state flips only after the text and the icon are updated; the next click
                // then sees the new value through the supplier.
                updateExpanding.accept(!expanding.get());
            });
        } else {
            // The text already fits, so the limit is just applied and no toggle is offered.
            textView.setMaxLines(maxLines);
            button.setVisibility(View.GONE);
        }
    }

    /**
     * The view is measured at its parent's exact width with unbounded height to find its natural
     * height. This requires the parent to be a View that has already been laid out, since its
     * width is used. The animation then grows the height linearly; for example, with a target of
     * 200 and interpolatedTime 0.25 the height is 50.
     */
    public static void expand(final View v, int duration)
    {
        //set Visible
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targtetHeight = v.getMeasuredHeight();

        // The height is shrunk to 1px before the view is made visible, so the first frame is not
        // drawn at full size.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame switches to WRAP_CONTENT, so later content changes can still
                // resize the view instead of it staying pinned at the measured number.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /**
     * The animation starts from the last measured height and shrinks it linearly; for example,
     * from 200 at interpolatedTime 0.75 the height is 200 - 150 = 50. On the final frame the view
     * becomes GONE and the last small height stays in its layout params, which expand later
     * overwrites.
     */
    public static void collapse(final View v, int duration)
    {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // The cast truncates, so intermediate heights round toward the full height
                    // before the view is hidden.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        a.setDuration(duration);
        v.startAnimation(a);
    }

    public static void underline(TextView button) {
        // The flag is OR-ed in, so existing paint flags such as anti-aliasing are kept.
        button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    /**
     * The method draws an opaque rounded rectangle, then draws the bitmap with SRC_IN, which keeps
     * source pixels only where the rectangle was painted. The corners outside the radius therefore
     * become transparent. pixels is used as both the x and y corner radius, and the output is
     * always ARGB_8888 at the input's size.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);


        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);        return output;
    }

    public static void dismissKeyboard(Context context, View view) {
        // When the input service is unavailable, the call does nothing; the view only supplies the
        // window token to hide from.
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than forcing it open.
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static final int SWIPE_MIN_DISTANCE = 40;
    public static final int SWIPE_MAX_OFF_PATH = 150;
    public static final int SWIPE_THRESHOLD_VELOCITY = 100;

    /**
     * The call does nothing for a null view, a non-positive duration or a negative target;
     * currentHeight is not checked. Each frame writes the eased value through setLayoutParams,
     * which triggers a relayout. For example, 100 to 300 eases in and out through the intermediate
     * heights.
     */
    public static void animateNewHeight(int currentHeight, int destinationHeight, final View view, int duration) {
        if (view != null && duration > 0 && destinationHeight >= 0) {
            ValueAnimator valueAnimator = ValueAnimator.ofInt(currentHeight, destinationHeight);
            valueAnimator.setDuration(duration);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(valueAnimator1 -> {
                int value = (int)valueAnimator1.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            });
            valueAnimator.start();
        }
    }

    public static void removeViewsWithoutId(ViewGroup viewGroup) {
        // Iterate backwards so removals don't shift the children still to be checked
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            if (viewGroup.getChildAt(i).getId() == View.NO_ID) {
                viewGroup.removeViewAt(i);
            }
        }
    }

    /**
     * Both the point and the view are compared in screen coordinates, so x and y must be
     * screen-relative, not view-relative. The edges are inclusive: a view at left 100 with width
     * 50 accepts x from 100 to 150.
     */
    public static boolean isPointInsideViewBounds(View view, int x, int y) {
        int offset[] = new int[2];
        view.getLocationOnScreen(offset);
        int left = offset[0];
        int top = offset[1];
        if (x >= left &&
                x <= left + view.getWidth() &&
                y >= top &&
                y <= top + view.getHeight()) {
            return true;
        }
        return false;
    }

    public static void triggerHapticFeedback(Context context, int milliseconds) {
        Vibrator vibrator;
        // From API 31 the default vibrator comes from VibratorManager; older releases use the
        // vibrator service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            final VibratorManager vibratorManager = (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = vibratorManager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            // From API 26 a one-shot effect at the default amplitude is used; before that, the
            // plain duration overload is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(milliseconds);
            }
        }
    }

    /**
     * The method uses reflection to set ViewConfiguration's sHasPermanentMenuKey to false, so the
     * overflow menu is shown even on devices reporting a hardware menu key. Any failure, such as
     * the field being absent or inaccessible, is logged and otherwise ignored.
     */
    public static void forceMenubar(AppCompatActivity activity) {
        try {
            ViewConfiguration config = ViewConfiguration.get(activity);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            logger.error("forceMenubar exception", e);
        }
    }

    /**
     * The cast means d must be a BottomSheetDialog, such as the one handed to its show listener.
     * Stretching the Material sheet container to match its parent and forcing the EXPANDED state
     * makes it open at full height instead of at its peek height. If the container is not found,
     * nothing changes.
     */
    public static void configureBottomSheetAsFullScreen(DialogInterface d) {
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) d;
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            bottomSheet.setLayoutParams(layoutParams);

            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * doOnOk runs from the dismiss listener, so the positive button, back or an outside touch
     * each trigger it once.
     */
    public static void showSomethingWrongDialog(Context context, Runnable doOnOk) {
        // doOnOk must be non-null, because the dismiss listener calls it without a check.
        new AlertDialog.Builder(context)
                .setTitle(R.string.Error_UhOh)
                .setMessage(R.string.Error_SomethingWentWrong)
                .setCancelable(true)
                .setPositiveButton(R.string.messages_invite_try_again, (dialog, which) -> {
                    //No-op, the dismiss listener runs doOnOk
                })
                .setOnDismissListener(dialog -> doOnOk.run())
                .show();
    }

    public static AlertDialog.Builder newNotConnectedDialogBuilder(Context context) {
        // The builder is returned unshown, so callers can add buttons or listeners first; the
        // positive button only dismisses the dialog.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.messages_invite_not_connected_title)
                .setMessage(R.string.messages_invite_not_connected)
                .setCancelable(true)
                .setPositiveButton(R.string.Action_OK, (dialog, which) -> {
                    //No-op
                });
    }

    public static void showNotConnectedDialog(Context context) {
        newNotConnectedDialogBuilder(context).show();
    }

    public static void reenableButton(Button button, int stringId) {
        enableButton(button, stringId, true);
    }

    public static void disableButton(Button button, int stringId) {
        enableButton(button, stringId, false);
    }

    /**
     * A null button is ignored; the label is replaced in the same step that changes the enabled
     * state.
     */
    private static void enableButton(Button button, int stringId, boolean enabled) {
        if (button != null) {
            button.setText(stringId);
            button.setEnabled(enabled);
        }
    }
}
