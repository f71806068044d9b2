/*
 * Callback that receives the running total of bytes processed.
 */
package com.meltarix.portal.mobilemessenger.crypto;

public interface ProgressListener {
	void onProgress(long sum);
}
