/*
 * Contract for fetching the remote real emotion dataset, given the locally held version number.
 */
package com.meltarix.portal.mobilemessenger.gateway.realemotion;

import java.io.IOException;

import javax.annotation.Nonnull;

public interface RealEmotionApi {

    @Nonnull
    RealEmotionsResponse fetchRealEmotions(int version) throws IOException;

}
