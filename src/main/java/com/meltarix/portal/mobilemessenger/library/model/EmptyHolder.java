/*
 * Declares no fields or methods, so instances differ only by identity.
 */
package com.meltarix.portal.mobilemessenger.library.model;

public final class EmptyHolder {
}
