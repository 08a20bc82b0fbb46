/*
 * Connects a SettingsView to its views. The constructor finds the proxy text field and checkbox in
 * source, stores them in the target's fields, and routes checkbox changes to onUseProxyChecked.
 * unbind clears those fields and the listener.
 */
package com.garrorel.animeradio.views;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrorel.animeradio.base.R;

public class SettingsView_ViewBinding<T extends SettingsView> implements Unbinder {
  protected T target;

  /**
   * Kept separately so unbind can still detach the listener after the target's field has been set
   * to null.
   */
  private View cbUseProxyView;

  @UiThread
  public SettingsView_ViewBinding(final T target, View source) {
    this.target = target;

    target.etProxyServer = Utils.findRequiredViewAsType(source, R.id.etProxyServer, "field 'etProxyServer'", EditText.class);
    View view;
    view = Utils.findRequiredView(source, R.id.cbUseProxy, "field 'cbUseProxy' and method 'onUseProxyChecked'");
    target.cbUseProxy = Utils.castView(view, R.id.cbUseProxy, "field 'cbUseProxy'", CheckBox.class);
    cbUseProxyView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onUseProxyChecked((CheckBox) Utils.castParam(p0, "onCheckedChanged", 0, "onUseProxyChecked", 0, CheckBox.class), p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etProxyServer = null;
    target.cbUseProxy = null;

    ((CompoundButton) cbUseProxyView).setOnCheckedChangeListener(null);
    cbUseProxyView = null;

    this.target = null;
  }
}
