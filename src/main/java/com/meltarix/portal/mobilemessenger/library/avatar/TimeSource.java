/*
 * Extends Clock with getTimeMillis, which returns a long.
 */
package com.meltarix.portal.mobilemessenger.library.avatar;

import com.meltarix.portal.mobilemessenger.common.Clock;

public interface TimeSource extends Clock {

    long getTimeMillis();

}
