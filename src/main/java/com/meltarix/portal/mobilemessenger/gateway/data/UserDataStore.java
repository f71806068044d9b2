/*
 * Declares storage for users, their profiles, details and contact accounts, along with a
 * sync-version counter. Records below a given sync version can be dropped after a sync, and users
 * can be looked up by id or alias. The interface also handles phone-number and jid changes, group
 * membership, trust, flags and display fields such as nickname, avatar path, name and status.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.gateway.MailAccount;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserDataStore {
   /**
    * Highest sync version among stored records, used with deleteBelowSyncVersion to prune entries
    * that an older sync left behind.
    */
   long getMaxSyncVersion();

   void deleteBelowSyncVersion(long syncVersion);

   boolean hasUsers();

   List<Profile> getProfiles();

   void saveProfile(Profile profile);

   void saveUserDetails(UserDetails userDetails);

   void changePhoneNumber(String phoneNumber, String newPhoneNumber);

   /**
    * Attaches an arbitrary byte payload to the user with this id.
    */
   void setUserData(String userId, byte[] data);

   UserDetails findUserDetails(String userId);

   void saveAllUserDetails(Collection<UserDetails> userDetails);

   /**
    * Stores the given mail accounts as contacts together with one timestamp for the batch.
    */
   void saveContacts(Collection<MailAccount> accounts, long timestamp);

   UserDetails findByAlias(String alias);

   void clearUsers();

   void changeJid(String phoneNumber, String jid);

   List<UserDetails> getAllUserDetails();

   /**
    * The group id must be non-null.
    */
   List<UserDetails> getUsersInGroup(@Nonnull String groupId);

   void renameUser(String userId, String name);

   User findUser(String userId);

   List<UserDetails> getUserDetailsList();

   void removeUser(String userId);

   boolean isFlagged(String userId);

   TrustedUser findTrustedUser(String userId);

   Profile findProfile(String userId);

   Profile findProfileByAlias(String alias);

   /**
    * Unlike findProfile, this method is declared to return null when nothing is found.
    */
   @Nullable
   Profile findProfileOrNull(String userId);

   boolean isKnownUser(String userId);

   boolean isContact(String userId);

   /**
    * May return null; the user id must be non-null.
    */
   @Nullable
   String getUserNickname(@Nonnull String userId);

   /**
    * May return null, so callers must handle a missing avatar path.
    */
   @Nullable
   String getUserAvatarPath(@Nonnull String userId);

   String getUserName(@Nonnull String userId);

   /**
    * Status is reported as an int code for the given non-null user id.
    */
   int getUserStatus(@Nonnull String userId);
}
