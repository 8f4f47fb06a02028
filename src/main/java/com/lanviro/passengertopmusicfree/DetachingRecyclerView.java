/*
 * A RecyclerView that detaches its adapter whenever the view is removed from its window.
 */
package com.lanviro.passengertopmusicfree;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Passing true makes RecyclerView remove and recycle its current views while the adapter is
    // cleared.
    swapAdapter(null, true);
  }
}
