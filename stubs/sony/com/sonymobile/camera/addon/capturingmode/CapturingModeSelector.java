/*
 * Stand-in for Sony's Camera Add-on mode selector, which exists only on Xperia phones. It is not
 * Sony's code: open(mode) shows the container with one button for the mode asked for (its
 * listener gets onModeSelect(mode)) and one for another camera mode (onModeFinish()), close()
 * hides it, release() drops it, setUiOrientation(int) keeps the value. It is on the class path
 * only where an Xperia is meant.
 */
package com.sonymobile.camera.addon.capturingmode;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class CapturingModeSelector {

    public interface OnModeSelectListener {
        void onModeSelect(String mode);
    }

    public interface OnModeFinishListener {
        void onModeFinish();
    }

    private final Context context;
    private ViewGroup container;
    private OnModeSelectListener selectListener;
    private OnModeFinishListener finishListener;
    private int uiOrientation;

    public CapturingModeSelector(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        selectListener = listener;
    }

    public void setOnModeFinishListener(OnModeFinishListener listener) {
        finishListener = listener;
    }

    public void open(final String mode) {
        LinearLayout buttons = new LinearLayout(context);
        Button thisMode = new Button(context);
        thisMode.setText(mode);
        thisMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectListener != null) selectListener.onModeSelect(mode);
            }
        });
        Button otherMode = new Button(context);
        otherMode.setText("Other camera mode");
        otherMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finishListener != null) finishListener.onModeFinish();
            }
        });
        buttons.addView(thisMode);
        buttons.addView(otherMode);
        container.removeAllViews();
        container.addView(buttons);
        container.setVisibility(View.VISIBLE);
    }

    public void close() {
        container.setVisibility(View.GONE);
    }

    public void release() {
        container.removeAllViews();
        container = null;
        selectListener = null;
        finishListener = null;
    }

    public void setUiOrientation(int orientation) {
        uiOrientation = orientation;
    }
}
