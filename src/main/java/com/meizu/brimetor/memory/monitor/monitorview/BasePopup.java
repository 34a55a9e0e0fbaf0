/*
 * Base for pop-up panels that grow out of a given rectangle when shown and shrink back into it
 * when hidden, using a 150 ms scale-and-translate animation. attach stores the parent container
 * and calls the subclass's setupContent; show and hide then size their animation from the
 * rectangle relative to that container. The confirm button and list of the inflated layout, when
 * present, send their clicks to this view, and a confirm click passes a result to the registered
 * listener.
 */
package com.meizu.brimetor.memory.monitor.monitorview;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ruiwei.brimetor.R;

import flyme.support.v7.app.a_2;
import flyme.support.v7.app.d_2;

public abstract class BasePopup extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener {
    protected AnimationSet showAnimation;
    protected AnimationSet hideAnimation;
    protected PopupClickListener listener;
    protected ViewGroup container;
    protected Button confirmButton;
    protected ListView listView;
    protected a_2 actionBar;


    public interface PopupClickListener {
        void onResult(View view, Object arg);
    }

    public BasePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context is cast to the hosting activity type here, so a popup inflated under any
        // other context fails with a ClassCastException.
        actionBar = ((d_2) context).w();
    }

    public void hide(Rect rect) {
        // Built only on the first hide, so every later hide reuses the first rectangle even if a
        // different one is passed.
        if (hideAnimation == null) {
            hideAnimation = new AnimationSet(false);
            TranslateAnimation move = new TranslateAnimation(0, rect.left, 0, rect.top);
            // The double cast avoids integer division: a 360 px wide rectangle in a 1080 px
            // container gives about 0.333 rather than 0.
            float scaleX = (float) ((double) rect.width() / container.getWidth());
            float scaleY = (float) ((double) rect.height() / container.getHeight());
            ScaleAnimation scale = new ScaleAnimation(1, scaleX, 1, scaleY);
            hideAnimation.addAnimation(scale);
            hideAnimation.addAnimation(move);
            hideAnimation.setDuration(150);
        }
        // Cancels a show animation that may still be running before the hide animation starts.
        clearAnimation();
        startAnimation(hideAnimation);
        setVisibility(View.GONE);
    }

    public abstract void setupContent();

    /**
     * Must be called before show or hide, because both divide by the container's size.
     */
    public void attach(ViewGroup parent) {
        container = parent;
        setupContent();
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }


    public void show(Rect rect) {
        // Same caching as in hide: the first rectangle passed fixes the animation for all later
        // shows.
        if (showAnimation == null) {
            showAnimation = new AnimationSet(false);
            TranslateAnimation move = new TranslateAnimation(rect.left, 0, rect.top, 0);
            float scaleX = (float) ((double) rect.width() / container.getWidth());
            float scaleY = (float) ((double) rect.height() / container.getHeight());
            ScaleAnimation scale = new ScaleAnimation(scaleX, 1, scaleY, 1);
            showAnimation.addAnimation(scale);
            showAnimation.addAnimation(move);
            showAnimation.setDuration(150);
        }
        clearAnimation();
        startAnimation(showAnimation);
        setVisibility(View.VISIBLE);
        // Runs after the view becomes visible, so each subclass sets its own title.
        setTitle();
    }

    public abstract void setTitle();

    @Override
    public void onClick(View view) {
        // Clicks are ignored until setListener is called; the base confirm result carries null.
        if (listener == null)
            return;
        if (view == confirmButton) {
            listener.onResult(this, null);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        confirmButton = (Button) findViewById(R.id.button_confirm);
        // Both views are optional in a layout; a popup that lacks one simply gets no listener for
        // it.
        if(confirmButton != null) {
            confirmButton.setOnClickListener(this);
        }
        listView = (ListView) findViewById(R.id.list_view);
        if(listView != null) {
            listView.setOnItemClickListener(this);
        }
    }

    public void setListener(PopupClickListener listener) {
        this.listener = listener;
    }
}
