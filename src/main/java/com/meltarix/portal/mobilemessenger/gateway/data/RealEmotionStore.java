/*
 * Declares storage for RealEmotion records plus a separately stored integer version. findByName
 * may return null, getAll never does, and list arguments must be non-null.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.RealEmotion;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RealEmotionStore {
   int getVersion();

   @Nullable
   RealEmotion findByName(@Nonnull String name);

   void setVersion(int version);

   void replaceAll(@Nonnull List<RealEmotion> emotions);

   @Nonnull
   List<RealEmotion> getAll();

   void insertAll(@Nonnull List<RealEmotion> emotions);

   void deleteAll(@Nonnull List<RealEmotion> emotions);
}
