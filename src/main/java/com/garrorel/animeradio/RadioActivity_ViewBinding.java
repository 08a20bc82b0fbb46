/*
 * Binds the radio screen's buttons and image to fields of a RadioActivity and routes their clicks
 * to its handler methods, in Butter Knife's generated style. The constructor looks up each view in
 * the source view and stores it in the target's field. For each clickable view it also keeps its
 * own reference and installs a debouncing listener that calls the matching target method. unbind
 * reverses this once: it clears the target's fields, removes each listener and drops the target,
 * and a second call throws.
 */
package com.garrorel.animeradio;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class RadioActivity_ViewBinding<T extends RadioActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can still remove the click listeners after the target's fields have been
   * cleared.
   */
  private View btnPlayView;
  private View btnStopView;
  private View btnRecView;
  private View btnNextView;
  private View btnPrevView;
  private View btnRandomView;

  @UiThread
  public RadioActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws an exception naming this field and method when the id is absent, so
    // every id used here must exist in the inflated layout.
    view = Utils.findRequiredView(source, R.id.btnPlay, "field 'btnPlay' and method 'btnPlayClick'");
    // castView checks that the found view is an ImageButton and reuses the same description in its
    // error message.
    target.btnPlay = Utils.castView(view, R.id.btnPlay, "field 'btnPlay'", ImageButton.class);
    btnPlayView = view;
    // The debouncing listener ignores further clicks until the main thread has handled the current
    // one, so a rapid double tap calls btnPlayClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPlayClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStop, "field 'btnStop' and method 'btnStopClick'");
    target.btnStop = Utils.castView(view, R.id.btnStop, "field 'btnStop'", ImageButton.class);
    btnStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnStopClick(p0);
      }
    });
    // Here the names differ: the id btnRec feeds the field btnRecord and the handler btnRecClick.
    view = Utils.findRequiredView(source, R.id.btnRec, "field 'btnRecord' and method 'btnRecClick'");
    target.btnRecord = Utils.castView(view, R.id.btnRec, "field 'btnRecord'", ImageButton.class);
    btnRecView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnRecClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnNext, "field 'btnNext' and method 'btnNextClick'");
    target.btnNext = Utils.castView(view, R.id.btnNext, "field 'btnNext'", ImageButton.class);
    btnNextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnNextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnPrev, "field 'btnPrev' and method 'btnPrevClick'");
    target.btnPrev = Utils.castView(view, R.id.btnPrev, "field 'btnPrev'", ImageButton.class);
    btnPrevView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.btnPrevClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btnRandom, "field 'btnRandom' and method 'onBtnRandomClick'");
    target.btnRandom = Utils.castView(view, R.id.btnRandom, "field 'btnRandom'", ImageButton.class);
    btnRandomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBtnRandomClick(p0);
      }
    });
    // ivFAB gets no listener, so no view reference is stored for it, and unbind only clears the
    // field.
    target.ivFAB = Utils.findRequiredViewAsType(source, R.id.ivFAB, "field 'ivFAB'", ImageView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A null target marks bindings that were already cleared, so unbind can run only once per
    // binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnPlay = null;
    target.btnStop = null;
    target.btnRecord = null;
    target.btnNext = null;
    target.btnPrev = null;
    target.btnRandom = null;
    target.ivFAB = null;

    // Removing each listener stops the views from keeping the activity reachable through the click
    // callbacks.
    btnPlayView.setOnClickListener(null);
    btnPlayView = null;
    btnStopView.setOnClickListener(null);
    btnStopView = null;
    btnRecView.setOnClickListener(null);
    btnRecView = null;
    btnNextView.setOnClickListener(null);
    btnNextView = null;
    btnPrevView.setOnClickListener(null);
    btnPrevView = null;
    btnRandomView.setOnClickListener(null);
    btnRandomView = null;

    this.target = null;
  }
}
