/*
 * Passes a string to StringUtils.decodeBase64 and returns its bytes; Kotlin Intrinsics checks
 * throw if the argument or the result is null.
 */
package com.meltarix.portal.mobilemessenger.encoding;

import com.meltarix.portal.mobilemessenger.util.StringUtils;

import kotlin.jvm.internal.Intrinsics;

public final class Base64Kt {
   public static final byte[] decodeBase64(String receiver) {
      Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
      byte[] bytes = StringUtils.decodeBase64(receiver);
      Intrinsics.checkExpressionValueIsNotNull(bytes, "StringUtils.decodeBase64(this)");
      return bytes;
   }
}
