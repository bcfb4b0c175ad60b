/*
 * Interface pairing a normal and an internal setter for an empty view.
 */
package com.selbenix.doorbell.lib.internal;

import android.view.View;

public interface EmptyViewMethodAccessor
{
    void setEmptyView(View emptyView);
    void setEmptyViewInternal(View emptyView);
}
