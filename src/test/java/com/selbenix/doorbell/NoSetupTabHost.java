package com.selbenix.doorbell;

import android.app.LocalActivityManager;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/** Host fix (NOTES.md): Robolectric's bare TabHost cannot run setup(), so MainAct's call does nothing. */
@Implements(TabHost.class)
public class NoSetupTabHost extends ShadowTabHost {
	@Implementation
	protected void setup(LocalActivityManager manager) {
	}
}
