/*
 * Listener callbacks record chat count, invite answers and registration time in the injected
 * SharedPreferences, and isPromptDue reads them. Once the prompt is shown or answered, all keys
 * are cleared and replaced by a single next-show time. From then on only that time decides, and
 * the chat and invite callbacks stop recording. Before that, an answered invite makes the prompt
 * due at once. Otherwise the prompt is due when enough chats exist and more than five days have
 * passed since the registration time.
 */
package com.meltarix.portal.mobilemessenger.rating;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.library.avatar.TimeSource;
import com.meltarix.portal.mobilemessenger.library.tracking2.PlaybackListenerAdapter;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Decides, from state kept in SharedPreferences, when the rating prompt is due. isPromptDue gives
 * the answer.
 */
public class RatingPrompt extends PlaybackListenerAdapter {
   private static final String TAG = "a";
   private final TimeSource clock;
   private final long installTime;
   private final int minChatCount;
   private final SharedPreferences prefs;

   @Inject
   public RatingPrompt(Context context, TimeSource clock, SharedPreferences prefs) {
      this.prefs = prefs;
      this.clock = clock;
      // Read once here; isPromptDue falls back to it when no registration time is stored.
      this.installTime = readInstallTime(context);
      // With a minimum of 1, the first counted chat already sets key_enough_chats.
      this.minChatCount = 1;
   }

   private static long readInstallTime(Context context) {
      long firstInstallTime;
      try {
         firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
      } catch (PackageManager.NameNotFoundException e) {
         Logger2.error(TAG, "Package not found", e);
         // With 0 as a fallback registration time, the 5-day wait in isPromptDue has already passed.
         firstInstallTime = 0L;
      }

      return firstInstallTime;
   }

   // Clears all state and postpones the next prompt until the given time
   private void setNextShowTime(long nextShowTime) {
      // After this, the key_next_show_dialog_time check in isPromptDue alone decides.
      this.prefs.edit().clear().putLong("key_next_show_dialog_time", nextShowTime).apply();
   }

   /**
    * Counts below the minimum are stored as-is, including negatives; onChatRemoved from 0 stores
    * -1. Reaching the minimum swaps the counter for the flag, so 0 plus one chat gives 1 >= 1.
    * After that the flag blocks every further write.
    */
   private void updateChatCount(int chatCount) {
      Logger2.debug2(TAG, "Update new chat count = " + chatCount);
      if(!this.prefs.getBoolean("key_enough_chats", false)) {
         if(chatCount >= this.minChatCount) {
            this.prefs.edit().remove("key_chat_count").putBoolean("key_enough_chats", true).apply();
         } else {
            this.prefs.edit().putInt("key_chat_count", chatCount).apply();
         }
      }

   }

   @Override
   public final boolean hasStoredState() {
      SharedPreferences preferences = this.prefs;
      boolean hasState;
      if(!preferences.contains("key_next_show_dialog_time") && !preferences.contains("key_chat_count") && !preferences.contains("key_enough_chats")) {
         hasState = false;
      } else {
         hasState = true;
      }

      return hasState;
   }

   @Override
   @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
   public final void clearState() {
      // commit writes synchronously, unlike the apply calls elsewhere, so the clear has been
      // written when this returns.
      this.prefs.edit().clear().commit();
   }

   /**
    * Because setNextShowTime clears all keys, showing the prompt also discards registration time
    * and chat and invite progress.
    */
   @Override
   public final void onPromptShown() {
      // 14 days
      this.setNextShowTime(this.clock.getTimeMillis() + 1209600000L);
   }

   /**
    * Uses the same reset as onPromptShown, with a longer wait.
    */
   @Override
   public final void onPromptAnswered() {
      // 60 days
      this.setNextShowTime(this.clock.getTimeMillis() + 5184000000L);
   }

   @Override
   public final void onRegistered() {
      SharedPreferences preferences = this.prefs;
      TimeSource timeSource = this.clock;
      long now = timeSource.getTimeMillis();
      // Overwrites any earlier value, restarting the five-day wait in isPromptDue.
      preferences.edit().putLong("key_registration_time", now).apply();
      Logger2.debug2(TAG, "Registration time saved");
   }

   @Override
   public final void onUserInvited(long chatId) {
      SharedPreferences preferences = this.prefs;
      // Invites are recorded only until an answer is stored or a show time is scheduled.
      if(!preferences.contains("key_sms_answered") && !preferences.contains("key_next_show_dialog_time")) {
         Set invitedChatIds = preferences.getStringSet("key_invited_user_chat_ids", new HashSet());
         String chatIdString = Long.toString(chatId);
         if(!invitedChatIds.contains(chatIdString)) {
            // The set returned by getStringSet must not be modified, so a copy is built and
            // stored.
            HashSet updatedChatIds = new HashSet(invitedChatIds);
            updatedChatIds.add(chatIdString);
            preferences.edit().putStringSet("key_invited_user_chat_ids", updatedChatIds).apply();
         }
      }

   }

   @Override
   public final void onInviteAnswered(long chatId) {
      SharedPreferences preferences = this.prefs;
      // Counts as answered only for a chat id that onUserInvited recorded first.
      if(!preferences.contains("key_sms_answered") && !preferences.contains("key_next_show_dialog_time") && preferences.getStringSet("key_invited_user_chat_ids", new HashSet()).contains(Long.toString(chatId))) {
         // The id set is dropped once one invite is answered; isPromptDue then returns true while
         // no show time exists.
         preferences.edit().remove("key_invited_user_chat_ids").putBoolean("key_sms_answered", true).apply();
      }

   }

   /**
    * Sets the count directly, skipping the guards in onChatAdded, but updateChatCount still
    * ignores it once enough chats were reached.
    */
   public final void initChatCount(int chatCount) {
      Logger2.debug2(TAG, "init chat count = " + chatCount);
      this.updateChatCount(chatCount);
   }

   @Override
   public final void onChatAdded() {
      SharedPreferences preferences = this.prefs;
      // Stops counting once the flag is set or a show time is scheduled.
      if(!preferences.contains("key_enough_chats") && !preferences.contains("key_next_show_dialog_time")) {
         this.updateChatCount(this.prefs.getInt("key_chat_count", 0) + 1);
      }

   }

   @Override
   public final void onChatRemoved() {
      SharedPreferences preferences = this.prefs;
      if(!preferences.contains("key_enough_chats") && !preferences.contains("key_next_show_dialog_time")) {
         this.updateChatCount(this.prefs.getInt("key_chat_count", 0) - 1);
      }

   }

   @Override
   public final boolean isPromptDue() {
      if(this.prefs.contains("key_next_show_dialog_time")) {
         long nextShowTime = this.prefs.getLong("key_next_show_dialog_time", Long.MIN_VALUE);
         return this.clock.getTimeMillis() >= nextShowTime;
      }

      // An answered invite makes the prompt due without the chat or time conditions.
      boolean smsAnswered = this.prefs.getBoolean("key_sms_answered", false);
      boolean enoughChats = this.prefs.getBoolean("key_enough_chats", false);
      if(!smsAnswered) {
         if(enoughChats) {
            long registrationTime;
            // Without a stored registration time, the package's first install time is used and
            // saved, so later calls read the same value.
            if(!this.prefs.contains("key_registration_time")) {
               registrationTime = this.installTime;
               this.prefs.edit().putLong("key_registration_time", registrationTime).apply();
            } else {
               registrationTime = this.prefs.getLong("key_registration_time", this.installTime);
            }

            // Elapsed milliseconds divided by 1000 and 60 gives minutes, so 7,200,000 ms logs 120.
            Logger2.debug2(TAG, (this.clock.getTimeMillis() - registrationTime) / 1000L / 60L + " minutes since last update/registration");
            // 5 days after registration
            if(this.clock.getTimeMillis() > registrationTime + 432000000L) {
               return true;
            }
         }

         return false;
      }

      return true;
   }
}
