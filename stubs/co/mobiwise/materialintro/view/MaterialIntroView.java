/*
 * Builder calls configure a single view, and show() posts the attach after delayMillis; the tap
 * listener set in the constructor later saves the usage id, detaches the view and notifies the
 * listener.
 */
package co.mobiwise.materialintro.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

/**
 * Small working replacement for co.mobiwise.materialintro's hint overlay: a mask over the window
 * with the info text at the target, shown once per usage id (remembered in the preferences file
 * "material_intro_preferences"), dismissed by a tap, which tells the listener and, with
 * performClick, clicks the target too. No icon, dot or focus circle is drawn.
 */
public class MaterialIntroView extends FrameLayout {

    private static final String PREFERENCES = "material_intro_preferences";

    private final TextView infoText;
    private View target;
    private String usageId;
    private MaterialIntroListener listener;
    private boolean performClick;
    private boolean fadeAnimation;

    public MaterialIntroView(Context context) {
        super(context);
        infoText = new TextView(context);
        infoText.setTextColor(Color.WHITE);
        infoText.setTextSize(18);
        infoText.setPadding(48, 48, 48, 48);
        addView(infoText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private void show(final Activity activity) {
        if (preferences().getBoolean(usageId, false)) {
            return;
        }
        // the info text below the middle of a target in the upper half of the window, else above its middle
        ViewGroup window = (ViewGroup) activity.getWindow().getDecorView();
        int[] location = new int[2];
        target.getLocationInWindow(location);
        LayoutParams params = (LayoutParams) infoText.getLayoutParams();
        if (location[1] + target.getHeight() / 2 < window.getHeight() / 2) {
            params.topMargin = location[1] + target.getHeight() / 2;
        } else {
            params.gravity |= Gravity.BOTTOM;
            params.bottomMargin = window.getHeight() - (location[1] + target.getHeight() / 2);
        }
        window.addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (fadeAnimation) {
            setAlpha(0f);
            animate().alpha(1f);
        }
    }

    private void dismiss() {
        preferences().edit().putBoolean(usageId, true).apply();
        ((ViewGroup) getParent()).removeView(this);
        if (performClick) {
            target.performClick();
        }
        if (listener != null) {
            listener.onUserClicked(usageId);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final MaterialIntroView view;
        private int delayMillis;

        public Builder(Activity activity) {
            this.activity = activity;
            view = new MaterialIntroView(activity);
        }

        public Builder setMaskColor(int maskColor) {
            view.setBackgroundColor(maskColor);
            return this;
        }

        /**
         * The argument is ignored here, whereas the library draws an info icon beside the text.
         */
        public Builder enableIcon(boolean enable) {
            return this;
        }

        /**
         * The argument is ignored here, whereas the library animates a dot on the target.
         */
        public Builder enableDotAnimation(boolean enable) {
            return this;
        }

        public Builder setFocusGravity(FocusGravity focusGravity) {
            ((LayoutParams) view.infoText.getLayoutParams()).gravity = focusGravity.getGravity();
            return this;
        }

        /**
         * The argument is ignored here, whereas the library cuts a focus shape around the target;
         * here the mask covers it whole.
         */
        public Builder setFocusType(Focus focusType) {
            return this;
        }

        public Builder setDelayMillis(int delayMillis) {
            this.delayMillis = delayMillis;
            return this;
        }

        public Builder enableFadeAnimation(boolean enable) {
            view.fadeAnimation = enable;
            return this;
        }

        public Builder setInfoText(CharSequence text) {
            view.infoText.setText(text);
            return this;
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setUsageId(String usageId) {
            view.usageId = usageId;
            return this;
        }

        public Builder setListener(MaterialIntroListener listener) {
            view.listener = listener;
            return this;
        }

        public Builder performClick(boolean performClick) {
            view.performClick = performClick;
            return this;
        }

        public MaterialIntroView show() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.show(activity);
                }
            }, delayMillis);
            return view;
        }
    }
}
