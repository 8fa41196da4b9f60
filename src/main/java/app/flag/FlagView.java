package app.flag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.recngo.release.R;
import com.skydoves.colorpickerview.flag.FlagMode;

/**
 * View whose visibility follows touch events according to its FlagMode.
 */
public abstract class FlagView extends RelativeLayout {

    // flipAble value
    public boolean flipAble;

    // flag's trigger type
    public FlagMode flagMode;

    /**
     * Dispatches and sets visible or invisible of the FlagView by using touch event.
     *
     * @param event the MotionEvent
     */
    public final void dispatchTouch(final MotionEvent event) {
        // LAST hides the view while the finger is down or moving. FADE fades in on down and fades
        // out on up. A null or other mode skips both branches.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getFlagMode() == FlagMode.LAST) {
                    hide();
                } else if (getFlagMode() == FlagMode.FADE) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(
                            this.getContext(), R.anim.fade_in_colorpickerview_skydoves);
                    // Fill-after keeps the animation's end state instead of snapping back when it
                    // finishes.
                    fadeInAnimation.setFillAfter(true);
                    startAnimation(fadeInAnimation);
                }

                break;
            case MotionEvent.ACTION_UP:
                if (getFlagMode() == FlagMode.LAST) {
                    this.setVisibility(View.VISIBLE);
                } else if (getFlagMode() == FlagMode.FADE) {
                    final Animation fadeOutAnimation = AnimationUtils.loadAnimation(
                            this.getContext(), R.anim.fade_out_colorpickerview_skydoves);
                    fadeOutAnimation.setFillAfter(true);
                    startAnimation(fadeOutAnimation);
                }

                // Every UP ends with VISIBLE, so a view hidden by LAST reappears. In FADE, the
                // kept fade-out state still governs how it draws.
                this.setVisibility(View.VISIBLE);

                break;
            case MotionEvent.ACTION_MOVE:
                // Only LAST reacts to movement; FADE keeps whatever the down animation left.
                if (getFlagMode() == FlagMode.LAST) {
                    hide();
                }
                break;
            default:
                // any other action shows the view
                this.setVisibility(View.VISIBLE);
                break;
        }
    }

    public FlagMode getFlagMode() {
        return this.flagMode;
    }

    public void setFlagMode(final FlagMode flagMode) {
        this.flagMode = flagMode;
    }

    /**
     * Determines the FlagView'll be flipped or not.
     *
     * @param flipAble flipAble value
     */
    public void setFlipAble(final boolean flipAble) {
        this.flipAble = flipAble;
    }


    /**
     * setup is for initializing on FlagView.
     */
    public abstract void setup();


    /**
     * Hides the self view.
     */
    public final void hide() {
        // GONE rather than INVISIBLE, so the view also gives up its layout space.
        this.setVisibility(View.GONE);
    }

    protected FlagView(Context context) {
        super(context);
    }
}
