/*
 * Injection factory that builds a SyncManager from seven providers; create is the only way to
 * obtain one, because the constructor is private. Each get call builds a new SyncManager. The
 * ServiceConnection, UserDataStore, ChatGateway, UserPreferences and EventBus providers are
 * resolved at that moment, while AddressBookSync and TrackingInfo are passed as lazy wrappers.
 */
package com.meltarix.portal.mobilemessenger.library.service;

import dagger.internal.DoubleCheck;
import javax.inject.Provider;

import com.meltarix.portal.mobilemessenger.gateway.data.ChatGateway;
import com.meltarix.portal.mobilemessenger.gateway.data.UserDataStore;
import com.meltarix.portal.mobilemessenger.library.data.AddressBookSync;
import com.meltarix.portal.mobilemessenger.library.preferences.UserPreferences;
import com.meltarix.portal.mobilemessenger.library.tracking.TrackingInfo;

import dagger.internal.Factory;
import org.greenrobot.eventbus.EventBus;

public final class ServiceComponentFactory implements Factory<SyncManager> {

	/**
	 * Each provider is identified by its type argument, and get passes them to SyncManager in
	 * declaration order.
	 */
	private final Provider<ServiceConnection> taskProvider;
	private final Provider<UserDataStore> dataProvider;
	private final Provider<ChatGateway> accountProvider;
	private final Provider<UserPreferences> userIdProvider;
	private final Provider<AddressBookSync> fileStoreProvider;
	private final Provider<TrackingInfo> chatProvider;
	private final Provider<EventBus> eventBusProvider;

	private ServiceComponentFactory(
			final Provider<ServiceConnection> taskProvider,
			final Provider<UserDataStore> dataProvider,
			final Provider<ChatGateway> accountProvider,
			final Provider<UserPreferences> userIdProvider,
			final Provider<AddressBookSync> fileStoreProvider,
			final Provider<TrackingInfo> chatProvider,
			final Provider<EventBus> eventBusProvider) {
		this.taskProvider = taskProvider;
		this.dataProvider = dataProvider;
		this.accountProvider = accountProvider;
		this.userIdProvider = userIdProvider;
		this.fileStoreProvider = fileStoreProvider;
		this.chatProvider = chatProvider;
		this.eventBusProvider = eventBusProvider;
	}

	public static Factory<SyncManager> create(
			final Provider<ServiceConnection> taskProvider,
			final Provider<UserDataStore> dataProvider,
			final Provider<ChatGateway> accountProvider,
			final Provider<UserPreferences> userIdProvider,
			final Provider<AddressBookSync> fileStoreProvider,
			final Provider<TrackingInfo> chatProvider,
			final Provider<EventBus> eventBusProvider) {
		return new ServiceComponentFactory(
				taskProvider, dataProvider, accountProvider, userIdProvider, fileStoreProvider, chatProvider, eventBusProvider);
	}

	@Override
	public SyncManager get() {
		// Arguments are positional and must follow the SyncManager constructor's parameter order.
		return new SyncManager(
				taskProvider.get(),
				dataProvider.get(),
				accountProvider.get(),
				userIdProvider.get(),
				DoubleCheck.lazy(fileStoreProvider),
				DoubleCheck.lazy(chatProvider),
				eventBusProvider.get());
	}
}
