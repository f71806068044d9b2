/*
 * Keeps RealEmotion records in a greenDAO table and a separate integer version in the private
 * SharedPreferences file "real-emotions". Every write method goes through the DAO and then calls
 * the DataNotification once, so listeners refresh after a batch, not per row. Lookups by name
 * reuse one prebuilt query whose single parameter is bound on each call.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.meltarix.portal.mobilemessenger.data.EntityConverter;
import com.meltarix.portal.mobilemessenger.data.RealEmotion;
import com.meltarix.portal.mobilemessenger.data.RealEmotionEntity;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.RealEmotionEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class RealEmotionDatabaseStore implements RealEmotionStore {
   private final SharedPreferences preferences;
   private final RealEmotionEntityDao dao;
   private final DataNotification notification;
   /**
    * Built once in the constructor with one parameter slot on realEmotionId, initially null;
    * findByName binds the real value per call.
    */
   private final org.greenrobot.greendao.query.Query<RealEmotionEntity> emotionQuery;

   public RealEmotionDatabaseStore(Context context, MobileMessengerDaoSession daoSession, DataNotification notification) {
      // Mode 0 is Context.MODE_PRIVATE.
      this.preferences = context.getSharedPreferences("real-emotions", 0);
      this.dao = daoSession.realEmotionDao;
      this.notification = notification;
      this.emotionQuery = this.dao.queryBuilder().where(RealEmotionEntityDao.Properties.realEmotionId.eq((Object)null), new org.greenrobot.greendao.query.WhereCondition[0]).build();
   }

   @Override
   public final int getVersion() {
      // Returns 0 when no version has been stored yet.
      return this.preferences.getInt("version", 0);
   }

   @Override
   public final void setVersion(int version) {
      // apply() writes to disk asynchronously, so the new value is visible in memory at once but
      // may not yet be persisted.
      this.preferences.edit().putInt("version", version).apply();
   }

   @Override
   public final void replaceAll(@Nonnull List<RealEmotion> emotions) {
      // Inserts one row at a time and copies each generated row id back into the emotion. A
      // failing row is logged and skipped so the others still go in, and the notification still
      // fires once after the loop, even if every insert failed.
      Iterator<RealEmotion> iterator = emotions.iterator();

      while(iterator.hasNext()) {
         RealEmotion emotion = iterator.next();

         try {
            emotion.setId(this.dao.insert(EntityConverter.toRealEmotionEntity(emotion)));
         } catch (RuntimeException e) {
            // SQLite error code 19 is a constraint violation
            if(e.getMessage() != null && e.getMessage().contains("code 19")) {
               // Constraint violations are logged as warnings; any other runtime error is logged
               // as an error and likewise swallowed.
               Logger2.warn("RealEmotionDatabaseDataManager", "Trying to insert duplicate entity, ignoring: " + emotion);
            } else {
               Logger2.error("RealEmotionDatabaseDataManager", e.getMessage(), e);
            }
         }
      }

      this.notification.notifyRealEmotionsChanged();
   }

   @Override
   @Nonnull
   public final List<RealEmotion> getAll() {
      return EntityConverter.toRealEmotionList(this.dao.loadAll());
   }

   @Override
   @Nullable
   public final RealEmotion findByName(@Nonnull String name) {
      // forCurrentThread() is needed because a greenDAO Query belongs to the thread that built it.
      // unique() yields null when no row matches and throws when more than one does.
      return EntityConverter.toRealEmotion((RealEmotionEntity)this.emotionQuery.forCurrentThread().setParameter(0, name).unique());
   }

   @Override
   public final void insertAll(@Nonnull List<RealEmotion> emotions) {
      // Updates existing rows by key. A single emotion uses a plain update; any other size,
      // including an empty list, goes through updateInTx in one transaction, and both paths
      // notify.
      if(emotions.size() == 1) {
         RealEmotion emotion = emotions.get(0);
         this.dao.update(EntityConverter.toRealEmotionEntity(emotion));
         this.notification.notifyRealEmotionsChanged();
      } else {
         this.dao.updateInTx(EntityConverter.toRealEmotionEntityList(emotions));
         this.notification.notifyRealEmotionsChanged();
      }

   }

   @Override
   public final void deleteAll(@Nonnull List<RealEmotion> emotions) {
      // Deletes by key with the same size split as insertAll: one item deletes directly, any other
      // count uses deleteInTx, and listeners are notified either way.
      if(emotions.size() == 1) {
         RealEmotion emotion = emotions.get(0);
         this.dao.delete(EntityConverter.toRealEmotionEntity(emotion));
         this.notification.notifyRealEmotionsChanged();
      } else {
         this.dao.deleteInTx(EntityConverter.toRealEmotionEntityList(emotions));
         this.notification.notifyRealEmotionsChanged();
      }

   }
}
