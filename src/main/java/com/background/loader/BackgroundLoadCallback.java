package com.background.loader;

import java.util.ArrayList;

/**
 * Results of a background list load: the list on success, otherwise a failure.
 */
public interface BackgroundLoadCallback {

	void onLoaded(ArrayList<?> list);

	void onLoadFailed();
}
