package com.meltarix.portal.mobilemessenger.library.crypto;

import b.a.a.a_2;

/**
 * Adds nothing; all behavior is inherited from the superclass.
 */
public final class CryptoBase extends a_2
{
}
