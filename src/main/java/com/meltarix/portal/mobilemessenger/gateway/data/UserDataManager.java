/*
 * Keeps the messenger's local contact data in one encrypted greenDAO session: device contacts as
 * users with one detail row per email or phone number, server profiles, and trusted key records. A
 * contact sync stamps every detail with a sync version; deleteBelowSyncVersion then drops details
 * older than that version, and then users left with no phone or jid. Lookups resolve a key as a
 * jid or a phone number and pass through three in-memory caches (profiles, names, pictures).
 * Writes fire DataNotification URIs so observers reload.
 */
package com.meltarix.portal.mobilemessenger.gateway.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.meltarix.portal.mobilemessenger.data.EntityConverter;
import com.meltarix.portal.mobilemessenger.data.Profile;
import com.meltarix.portal.mobilemessenger.data.ProfileEntity;
import com.meltarix.portal.mobilemessenger.data.PublicKey;
import com.meltarix.portal.mobilemessenger.data.PublicKeyEntity;
import com.meltarix.portal.mobilemessenger.data.TrustedUser;
import com.meltarix.portal.mobilemessenger.data.TrustedUserEntity;
import com.meltarix.portal.mobilemessenger.data.User;
import com.meltarix.portal.mobilemessenger.data.UserDetails;
import com.meltarix.portal.mobilemessenger.data.UserDetailsEntity;
import com.meltarix.portal.mobilemessenger.data.UserEntity;
import com.meltarix.portal.mobilemessenger.gateway.MailAccount;
import com.meltarix.portal.mobilemessenger.gateway.dao.MobileMessengerDaoSession;
import com.meltarix.portal.mobilemessenger.gateway.dao.ProfileEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.PublicKeyEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.TrustedUserEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserDetailsEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.dao.UserEntityDao;
import com.meltarix.portal.mobilemessenger.gateway.log.Logger2;
import com.meltarix.portal.mobilemessenger.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Every DAO comes from the one session passed in, so runInTx here covers writes made through any
 * of them.
 */
public final class UserDataManager implements UserDataStore {

    /**
     * Cast so that raw Cursor queries on the USER_LIST source can run beside the DAO queries; a
     * session on any other database type fails this cast in the constructor.
     */
    private final SqlCipherDatabase database;
    private final MobileMessengerDaoSession daoSession;
    private final UserEntityDao userEntityDao;
    private final UserDetailsEntityDao userDetailsEntityDao;
    private final ProfileEntityDao profileEntityDao;
    private final TrustedUserEntityDao trustedUserEntityDao;
    private final PublicKeyEntityDao publicKeyEntityDao;
    private final DataNotification notification;

    /**
     * Built once with a null placeholder; each caller takes forCurrentThread() and binds parameter
     * 0, so threads never share bound values.
     */
    private final org.greenrobot.greendao.query.Query<UserDetailsEntity> jidQuery;
    private final org.greenrobot.greendao.query.Query<UserDetailsEntity> phoneQuery;
    private final org.greenrobot.greendao.query.Query<UserDetailsEntity> mailQuery;
    private final org.greenrobot.greendao.query.Query<ProfileEntity> profileByJidQuery;
    private final org.greenrobot.greendao.query.Query<ProfileEntity> profileByPhoneQuery;
    private final org.greenrobot.greendao.query.Query<TrustedUserEntity> trustedUserQuery;

    /**
     * Profiles keyed by jid, filled by findProfile, getProfiles and saveProfile; entries are only
     * added or replaced here, never removed, and clearCachesAndNotify leaves this map alone.
     */
    private final Map<String, Profile> profileCache;

    /**
     * Name per lookup key, holding at most 500 entries; an empty string means the contact was
     * found but has no name. Both this cache and pictureCache are emptied by clearCachesAndNotify.
     */
    private final org.greenrobot.essentials.ObjectCache<String, String> nameCache = new org.greenrobot.essentials.ObjectCache<>(org.greenrobot.essentials.ObjectCache.ReferenceType.STRONG, 500, 0);
    private final org.greenrobot.essentials.ObjectCache<String, String> pictureCache = new org.greenrobot.essentials.ObjectCache<>(org.greenrobot.essentials.ObjectCache.ReferenceType.STRONG, 500, 0);

    public UserDataManager(MobileMessengerDaoSession daoSession, DataNotification notification) {
        this.daoSession = daoSession;
        this.database = (SqlCipherDatabase) daoSession.getDatabase();
        this.notification = notification;
        this.userEntityDao = daoSession.userDao;
        this.userDetailsEntityDao = daoSession.userDetailsDao;
        this.profileEntityDao = daoSession.profileDao;
        this.trustedUserEntityDao = daoSession.trustedUserDao;
        this.publicKeyEntityDao = daoSession.publicKeyDao;

        // pre-cooked queries
        jidQuery = userDetailsEntityDao.queryBuilder()
                .where(UserDetailsEntityDao.Properties.jid.eq((Object) null))
                .build();

        mailQuery = userDetailsEntityDao.queryBuilder()
                .where(UserDetailsEntityDao.Properties.mailAddress.eq((Object) null))
                .build();
        phoneQuery = userDetailsEntityDao.queryBuilder()
                .where(UserDetailsEntityDao.Properties.phoneNumber.eq((Object) null))
                .build();

        profileByJidQuery = profileEntityDao.queryBuilder()
                .where(ProfileEntityDao.Properties.jid.eq((Object) null))
                .build();

        // Unlike the other queries, this one also requires enabled = true, so disabled profiles
        // never match a phone.
        profileByPhoneQuery = profileEntityDao.queryBuilder()
                .where(ProfileEntityDao.Properties.phone.eq((Object) null), ProfileEntityDao.Properties.enabled.eq(true))
                .build();

        trustedUserQuery = trustedUserEntityDao.queryBuilder()
                .where(TrustedUserEntityDao.Properties.jid.eq((Object) null))
                .build();

        profileCache = new ConcurrentHashMap<>();
    }

    @Override
    public boolean hasUsers() {
        // Reads every row just to count them, and closes the cursor before returning.
        Cursor cursor = database.query("USER_LIST", null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count > 0;
    }

    @Override
    public void changePhoneNumber(String phoneNumber, String newPhoneNumber) {
        // Does nothing when no detail row has the old number; the update then goes through
        // saveUserDetails2, which may clear a key belonging to another jid.
        UserDetails userDetails = findUserDetails2(phoneNumber);
        if (userDetails != null) {
            userDetails.setPhoneNumber(newPhoneNumber);
            saveUserDetails2(userDetails);
        }
    }

    @Override
    public void changeJid(String phoneNumber, String jid) {
        UserDetails userDetails = findUserDetails2(phoneNumber);
        if (userDetails != null) {
            userDetails.setJid(jid);
            saveUserDetails2(userDetails);
        }
    }

    /**
     * Builds a fresh query each call; unique() gives null for no match and throws if two rows
     * share the number.
     */
    private UserDetails findUserDetails2(String phoneNumber) {
        org.greenrobot.greendao.query.QueryBuilder<UserDetailsEntity> qb = userDetailsEntityDao.queryBuilder();
        UserDetailsEntity dao = qb.where(UserDetailsEntityDao.Properties.phoneNumber.eq(phoneNumber)).build().unique();
        return EntityConverter.toUserDetails(dao);
    }

    /**
     * Uses update, not insert, so the row must already exist with its id; the stale key is cleared
     * on the object first so that the cleared ids are what gets written.
     */
    private void saveUserDetails2(UserDetails userDetails) {
        clearStalePublicKey(userDetails);
        userDetailsEntityDao.update(EntityConverter.toUserDetailsEntity(userDetails));
        notification.notifyUris(DataNotification.getUserDetailsUris());
    }

    @Override
    public List<UserDetails> getAllUserDetails() {
        org.greenrobot.greendao.query.QueryBuilder<UserDetailsEntity> qb = userDetailsEntityDao.queryBuilder();
        qb.where(UserDetailsEntityDao.Properties.sentToServer.eq(false));
        List<UserDetailsEntity> userDetailsEntities = qb.build().list();
        return EntityConverter.toUserDetailsList(userDetailsEntities);
    }

    @Override
    public void saveContacts(Collection<MailAccount> accounts, long operationCount) {
        // One User per account, plus one UserDetails per email and per phone number. For example,
        // 2 emails and 3 phone numbers give 1 User and 5 details (2 mail, 3 phone), all sharing
        // the account's contact id as raw contact id and operationCount as sync version.
        List<User> users = new ArrayList<>();
        List<UserDetails> userDetails = new ArrayList<>();

        for (MailAccount account : accounts) {
            User user = new User();
            user.setRawContactId(account.getContactId());
            user.setName(account.getDisplayName());
            user.setContactImageUri(account.getPhotoUri());
            user.setStarred(account.isStarred());
            user.setTimesContacted(account.getTimesContacted());
            user.setNumPhoneNumbers(account.getPhoneNumbers().size());
            users.add(user);

            for (final String eMail: account.getEmails()) {
                UserDetails details = createUserDetails(operationCount, account);
                details.setMailAddress(eMail);
                userDetails.add(details);
            }

            for (final String phone: account.getPhoneNumbers()) {
                UserDetails details = createUserDetails(operationCount, account);
                details.setPhoneNumber(phone);
                userDetails.add(details);
            }
        }

        // All users and details are written in one transaction, so an exception from
        // storeSyncedUsers rolls back the whole batch.
        daoSession.runInTx(() -> storeSyncedUsers(users, userDetails));
    }

    /**
     * Users are insert-or-replaced by their key; each detail is then matched on its mail or phone.
     * A match keeps its other columns (jid, key ids, sentToServer) and only takes the new raw
     * contact id, sync version and address. With no match, a new row is inserted.
     */
    private void storeSyncedUsers(final List<User> users, final List<UserDetails> userDetails) {
        userEntityDao.insertOrReplaceInTx(EntityConverter.toUserEntityList(users));

        long start = System.currentTimeMillis();
        int updateCount = 0;
        int insertCount = 0;
        for (UserDetails ud : userDetails) {
            final boolean eMail = !TextUtils.isEmpty(ud.getMailAddress());
            final boolean phone = !TextUtils.isEmpty(ud.getPhoneNumber());

            // Throwing inside runInTx aborts the transaction; details built by saveContacts always
            // carry only one of the two.
            if (eMail && phone) {
                throw new IllegalStateException("Should have email OR phone, not both");
            }

            org.greenrobot.greendao.query.Query<UserDetailsEntity> query;

            if (eMail) {
                query = mailQuery.forCurrentThread();
                query.setParameter(0, ud.getMailAddress());
            } else if (phone) {
                query = phoneQuery.forCurrentThread();
                query.setParameter(0, ud.getPhoneNumber());
            } else {
                // neither mail nor phone, nothing to match on
                Logger2.warn("UserDataManager", "User collected without mail/phone");
                continue;
            }

            UserDetailsEntity details = query.unique();
            if (details == null) {
                userDetailsEntityDao.insert(EntityConverter.toUserDetailsEntity(ud));
                insertCount++;
            } else {
                details.setRawContactId(ud.getRawContactId());
                details.setSyncVersion(ud.getSyncVersion());
                // The unused field is nulled, so a row matched by mail loses any phone it held,
                // and the reverse.
                details.setMailAddress(eMail ? ud.getMailAddress() : null);
                details.setPhoneNumber(phone ? ud.getPhoneNumber() : null);
                userDetailsEntityDao.update(details);
                updateCount++;
            }
        }

        // Detail URIs fire only on a real write, but the caches are cleared and user URIs fired
        // afterwards in every case.
        if (insertCount > 0 || updateCount > 0) {
            notification.notifyUris(DataNotification.getUserDetailsUris());
            notification.notifyDataChanged();
        }

        Logger2.debug2("UserDataManager", "Synced " + userDetails.size() + " user details in " + (System.currentTimeMillis() - start) +
                " ms with " + updateCount + " updates and " + insertCount + " inserts");

        clearCachesAndNotify();
    }

    /**
     * Name and picture entries may come from users just replaced or deleted, so both caches are
     * dropped whole rather than per key.
     */
    private void clearCachesAndNotify() {
        // flush the cache for every change, no matter if new or updated data was set
        nameCache.clear();
        pictureCache.clear();

        notification.notifyUris(DataNotification.getUserUris());
    }

    @Override
    public void renameUser(String phone, String jid) {
        // Collects every detail whose phone or jid matches, keeps the first row returned and
        // deletes the rest, so one row is left holding both values. For example, phone P on row A
        // and jid J on row B leave A with P and J, and B deleted. A null argument is written as
        // null onto the kept row.
        if (phone == null && jid == null) {
            return;
        }

        List<UserDetailsEntity> userDetailsEntities;
        if (phone == null) {
            userDetailsEntities = userDetailsEntityDao.queryBuilder().where(UserDetailsEntityDao.Properties.jid.eq(jid)).build().list();
        } else if (jid == null) {
            userDetailsEntities = userDetailsEntityDao.queryBuilder().where(UserDetailsEntityDao.Properties.phoneNumber.eq(phone)).build().list();
        } else {
            userDetailsEntities = userDetailsEntityDao.queryBuilder()
                    .whereOr(UserDetailsEntityDao.Properties.phoneNumber.eq(phone), UserDetailsEntityDao.Properties.jid.eq(jid))
                    .build()
                    .list();
        }

        if (userDetailsEntities.size() > 0) {
            UserDetailsEntity userDetail = userDetailsEntities.remove(0);
            userDetail.setPhoneNumber(phone);
            userDetail.setJid(jid);
            // delete all other user details that would conflict
            if (userDetailsEntities.size() > 0) {
                userDetailsEntityDao.deleteInTx(userDetailsEntities);
            }
            // Goes through saveUserDetails2, so a key that belongs to another jid is dropped from
            // the kept row.
            saveUserDetails2(EntityConverter.toUserDetails(userDetail));
        }
    }

    @Override
    public void clearUsers() {
        userDetailsEntityDao.queryBuilder()
                .where(UserDetailsEntityDao.Properties.sentToServer.eq(true))
                .build()
                .list();
        // Resets every row to not sent, so the next getAllUserDetails returns the whole table
        // again.
        List<UserDetailsEntity> userDetailsEntities = userDetailsEntityDao.loadAll();
        for (UserDetailsEntity entity : userDetailsEntities) {
            entity.setSentToServer(false);
        }
        userDetailsEntityDao.updateInTx(userDetailsEntities);
        notification.notifyUris(DataNotification.getUserDetailsUris());
    }

    @Override
    public void saveAllUserDetails(Collection<UserDetails> userDetails) {
        for (UserDetails ud : userDetails) {
            ud.setSentToServer(true);
        }
        userDetailsEntityDao.updateInTx(EntityConverter.toUserDetailsEntityList(userDetails));
        notification.notifyUris(DataNotification.getUserDetailsUris());
    }

    @Override
    public long getMaxSyncVersion() {
        org.greenrobot.greendao.query.QueryBuilder<UserDetailsEntity> qb = userDetailsEntityDao.queryBuilder();
        qb.orderDesc(new org.greenrobot.greendao.Property[]{UserDetailsEntityDao.Properties.syncVersion }).limit(1);
        UserDetailsEntity lastDetails = qb.build().unique();
        if (lastDetails != null && lastDetails.getSyncVersion() != null) {
            return lastDetails.getSyncVersion();
        } else {
            return 0;
        }
    }

    @Override
    public void deleteBelowSyncVersion(long syncVersion) {
        userDetailsEntityDao.queryBuilder().where(UserDetailsEntityDao.Properties.syncVersion.lt(syncVersion)).buildDelete().executeDeleteWithoutDetachingEntities();
        notification.notifyUris(DataNotification.getUserDetailsUris());
        daoSession.runInTx(this::deleteUsersWithoutContact);
        clearCachesAndNotify();
    }

    /**
     * Collects raw contact ids of USER_LIST rows lacking both phone and jid, and deletes matching
     * users in batches of at most 100 ids to keep each IN list bounded; 250 ids give batches of
     * 100, 100 and 50. The isLast check flushes the final partial batch.
     */
    private void deleteUsersWithoutContact() {
        List<String> rcis = new ArrayList<>();
        Cursor c = database.query("USER_LIST", new String [] {"RAW_CONTACT_ID"}, "PHONE_NUMBER IS NULL AND JID IS NULL", null, null);
        try {
            final int rcisIndex = c.getColumnIndex("RAW_CONTACT_ID");
            while (c.moveToNext()) {
                rcis.add(c.getString(rcisIndex));

                if (rcis.size() >= 100 || c.isLast()) {
                    userEntityDao.queryBuilder().where(UserEntityDao.Properties.rawContactId.in(rcis)).buildDelete().executeDeleteWithoutDetachingEntities();
                    Logger2.debug2("UserDataManager", "Deleted user batch of size " + rcis.size());
                    rcis.clear();
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Every detail of one account shares the account's contact id and the sync run's version; the
     * caller sets the mail or phone.
     */
    private static UserDetails createUserDetails(long lastVersion, MailAccount account) {
        UserDetails ud = new UserDetails();
        ud.setRawContactId(account.getContactId());
        ud.setSyncVersion(lastVersion);
        return ud;
    }

    @Override
    public UserDetails findUserDetails(String ssoId) {
        return EntityConverter.toUserDetails(jidQuery.forCurrentThread().setParameter(0, ssoId).unique());
    }

    @Override
    public UserDetails findByAlias(String numberOrAlias) {
        return EntityConverter.toUserDetails(phoneQuery.forCurrentThread().setParameter(0, numberOrAlias).unique());
    }

    @Override
    public void saveUserDetails(UserDetails userDetails) {
        clearStalePublicKey(userDetails);
        Long id = userDetailsEntityDao.insertOrReplace(EntityConverter.toUserDetailsEntity(userDetails));
        userDetails.setId(id);
    }

    /**
     * Changes only the in-memory object; the caller's later write persists it. Both key ids are
     * cleared when the stored key names another jid. A key id with no stored key is logged and
     * left in place.
     */
    private void clearStalePublicKey(final UserDetails userDetails) {
        Long keyId = userDetails.getCurrentPublicKeyId();
        String jid = userDetails.getJid();
        if (jid == null || keyId == null) {
            return;
        }
        PublicKeyEntity key = daoSession.publicKeyDao.load(keyId);
        if (key != null) {
            // the PublicKey and the UserDetails should always have the same jid
            if (!jid.equals(key.getJid())) {
                Logger2.debug2("UserDataManager", "Clearing current PK for " + jid + " - PK is for " + key.getJid());
                userDetails.setCurrentPublicKeyId(null);
                userDetails.setCurrentKeyblockKeyId(null);
            }
        } else {
            Logger2.error("UserDataManager", "Illegal internal state", new Exception("Invalid current PK FK " + keyId + " for " + userDetails.getId() + " (" + jid + ")"));
        }
    }

    @Override
    public List<UserDetails> getUsersInGroup(String rci) {
        org.greenrobot.greendao.query.QueryBuilder<UserDetailsEntity> qb = userDetailsEntityDao.queryBuilder();
        qb.where(UserDetailsEntityDao.Properties.phoneNumber.isNotNull(), UserDetailsEntityDao.Properties.phoneNumber.notEq(rci));
        List<UserDetailsEntity> userDetailsEntities = qb.build().list();
        return EntityConverter.toUserDetailsList(userDetailsEntities);
    }

    @Override
    public List<UserDetails> getUserDetailsList() {
        org.greenrobot.greendao.query.QueryBuilder<UserDetailsEntity> qb = userDetailsEntityDao.queryBuilder();
        qb.where(UserDetailsEntityDao.Properties.jid.isNotNull());
        List<UserDetailsEntity> userDetailsEntities = qb.build().list();
        return EntityConverter.toUserDetailsList(userDetailsEntities);
    }

    /**
     * A jid-shaped key is looked up by jid, anything else by phone number.
     */
    private User findUserByKey(String searchKey) {
        User user;
        if (StringUtils.isJid(searchKey)) {
            user = findUser(searchKey);
        } else {
            user = findUserBy(UserDetailsEntityDao.Properties.phoneNumber, searchKey);
        }
        return user;
    }

    @Override
    public User findUser(String jid) {
        return findUserBy(UserDetailsEntityDao.Properties.jid, jid);
    }

    /**
     * Joins users to details on raw contact id and filters on the given detail column; unique()
     * throws if more than one user row results.
     */
    private User findUserBy(org.greenrobot.greendao.Property userProperty, String value) {
        org.greenrobot.greendao.query.QueryBuilder<UserEntity> qb = userEntityDao.queryBuilder();
        qb.join(UserEntityDao.Properties.rawContactId, UserDetailsEntity.class, UserDetailsEntityDao.Properties.rawContactId)
                .where(userProperty.eq(value));
        UserEntity dbUser = qb.build().unique();
        return EntityConverter.toUser(dbUser);
    }

    @Override
    public void setUserData(String ssoId, byte[] aesKey) {
        TrustedUser trustedUser = findTrustedUser(ssoId);
        if (trustedUser != null) {
            if (!Arrays.equals(trustedUser.getTrustedKeyId(), aesKey)) {
                trustedUser.setTrustedKeyId(aesKey);
                trustedUserEntityDao.update(EntityConverter.toTrustedUserEntity(trustedUser));
                notification.notifyUris(DataNotification.getUserDetailsUris());
            }
        } else {
            TrustedUser newTrustedUser = new TrustedUser();
            newTrustedUser.setJid(ssoId);
            newTrustedUser.setTrustedKeyId(aesKey);
            trustedUserEntityDao.insert(EntityConverter.toTrustedUserEntity(newTrustedUser));
            notification.notifyUris(DataNotification.getUserDetailsUris());
        }
    }

    @Override
    public void removeUser(String jid) {
        if (isFlagged(jid)) {
            TrustedUser trustedUser = findTrustedUser(jid);
            trustedUserEntityDao.delete(EntityConverter.toTrustedUserEntity(trustedUser));
            notification.notifyUris(DataNotification.getUserDetailsUris());
        }
    }

    @Override
    public boolean isFlagged(String ssoId) {
        UserDetails details = findUserDetails(ssoId);
        if (details == null) {
            return findTrustedUser(ssoId) != null;
        }
        PublicKey entity = EntityConverter.toPublicKey(publicKeyEntityDao.load(details.getCurrentPublicKeyId()));
        return isTrustedKey(ssoId, entity);
    }

    private boolean isTrustedKey(String ssoId, PublicKey entity) {
        if (entity == null) {
            return false;
        }
        TrustedUser trustedUser = findTrustedUser(ssoId);
        return trustedUser != null && Arrays.equals(trustedUser.getTrustedKeyId(), entity.getPublicKeyId());
    }

    @Override
    public TrustedUser findTrustedUser(String ssoId) {
        return EntityConverter.toTrustedUser(trustedUserQuery.forCurrentThread().setParameter(0, ssoId).unique());
    }

    @Override
    public Profile findProfile(String jid) {
        if (jid == null) {
            return null;
        }

        Profile profile = profileCache.get(jid);
        if (profile == null) {
            ProfileEntity e = profileByJidQuery.forCurrentThread().setParameter(0, jid).unique();
            if (e != null && e.getJid() != null) {
                profile = EntityConverter.toProfile(e);
                profileCache.put(jid, profile);
            }
        }
        return profile;
    }

    @Override
    public Profile findProfileByAlias(String numberOrAlias) {
        Profile profile = findProfile(numberOrAlias);
        if (Profile.isInactive(profile)) {
            Profile other = findProfileOrNull(profile.getPhone());
            if (other != null) {
                return other;
            }
        }
        return profile;
    }

    @Override
    public Profile findProfileOrNull(String phone) {
        if (phone != null) {
            List<Profile> entities = EntityConverter.toProfileList(profileByPhoneQuery.forCurrentThread().setParameter(0, phone).list());
            if (entities.size() == 1) {
                return entities.get(0);
            } else if (!entities.isEmpty()) {
                Logger2.warn("UserDataManager", "More than 1 enabled profile for phone");
            }
        } else {
            Logger2.error("UserDataManager", "Tried to load a profile with a null phone number, check data sent by server");
        }

        return null;
    }

    @Override
    public List<Profile> getProfiles() {
        List<Profile> profiles = EntityConverter.toProfileList(profileEntityDao.loadAll());
        for (Profile profile : profiles) {
            profileCache.put(profile.getJid(), profile);
        }
        return profiles;
    }

    @Override
    public void saveProfile(Profile profile) {
        Long id = profileEntityDao.insertOrReplace(EntityConverter.toProfileEntity(profile));
        profile.setId(id);
        profileCache.put(profile.getJid(), profile);
        notification.notifyUris(DataNotification.getProfileUris());
    }

    @Override
    public boolean isKnownUser(String ssoId) {
        if (hasUser(ssoId)) {
            return true;
        }

        Profile profile = findProfile(ssoId);
        if (profile != null) {
            if (hasUser(profile.getPhone())) {
                return true;
            }
        }

        return false;
    }

    private boolean hasUser(String rawContactId) {
        return findUserByKey(rawContactId) != null;
    }

    @Override
    public boolean isContact(String ssoId) {
        if (!StringUtils.isJid(ssoId)) {
            return true;
        } else {
            Profile profile = findProfile(ssoId);
            return profile != null && profile.getPhone() != null && findUserDetails2(profile.getPhone()) != null;
        }
    }

    @Override
    public String getUserNickname(@Nonnull String ssoId) {
        String nickname = getCachedName(ssoId);
        if (nickname == null) {
            Profile profile = findProfile(ssoId);

            if (profile != null) {
                nickname = getCachedName(profile.getPhone());
                if (nickname == null) {
                    // fall back to the phone number
                    nickname = profile.getPhone();
                }
            }
        }

        return nickname;
    }

    @Override
    public String getUserName(@Nonnull String ssoId) {
        Profile profile = findProfile(ssoId);
        if (profile != null) {
            return profile.getNickname();
        }
        return null;
    }

    /**
     * Caches "" when the user exists without a name and turns it back into null, so such users are
     * not queried again; keys with no user are not cached.
     */
    private String getCachedName(String key) {
        String nickname = nameCache.get(key);

        if (nickname == null) {
            User user = findUserByKey(key);
            if (user != null) {
                nickname = user.getName();
                nameCache.put(key, nickname != null ? nickname : "");
            }
        } else if (nickname.length() == 0) {
            nickname = null;
        }

        return nickname;
    }

    @Override
    public String getUserAvatarPath(@Nonnull String jid) {
        Profile profile = findProfile(jid);
        String localImageUri = null;
        if (profile != null) {
            localImageUri = profile.getPictureLocalFile();
        }
        if (localImageUri == null) {
            localImageUri = pictureCache.get(jid);
            if (localImageUri == null) {
                User user = findUserByKey(jid);
                if (user != null) {
                    localImageUri = user.getContactImageUri();
                    pictureCache.put(jid, localImageUri != null ? localImageUri : "");
                }
            } else if (localImageUri.length() == 0) {
                localImageUri = null;
            }
        }
        return localImageUri;
    }

    @Override
    public int getUserStatus(String phoneNumber) {
        return (int) userDetailsEntityDao.queryBuilder()
                .where(UserDetailsEntityDao.Properties.jid.isNotNull(), UserDetailsEntityDao.Properties.phoneNumber.notEq(phoneNumber))
                .buildCount()
                .count();
    }
}
