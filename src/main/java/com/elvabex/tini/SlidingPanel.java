/*
 * A LinearLayout that fades itself out and then removes itself from layout. The constructor reads
 * the fade length from XML attributes and loads the fade animation once. Each fadeOut call applies
 * that length and the listener, then starts the animation. When the animation ends, the listener
 * sets the view to GONE. A parcelable SavedState carries one int after the superclass state.
 */
package com.elvabex.tini;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean shown = false;
    private Animation fadeAnimation = null;
    /**
     * Only the end callback acts: setting GONE after the fade means the panel stops taking layout
     * space instead of staying invisible in place.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        // Falls back to 300, matching the field default.
        duration = attributes.getInt(R.styleable.SlidingPanel_fadeDuration, 300);
        // The TypedArray must be recycled once read, so the read above has to come before this
        // call.
        attributes.recycle();

        // Loaded once here and reused by every fadeOut call.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fades the panel out over its duration; the listener hides it at the end.
     */
    public void fadeOut() {
        // Applied on each call, so the configured length overrides whatever duration the animation
        // resource declares.
        fadeAnimation.setDuration(duration);
        // The listener is attached before starting so the end callback is already in place when
        // the animation finishes.
        fadeAnimation.setAnimationListener(animationListener);
        startAnimation(fadeAnimation);
    }

    /**
     * Writes the superclass state first and then slidingVisibility; the Parcel constructor must
     * read them in that same order.
     */
    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        int slidingVisibility;

        private SavedState(Parcel in) {
            super(in);
            slidingVisibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(slidingVisibility);
        }
    }
}
