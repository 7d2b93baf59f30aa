/*
 * Wires the application's object graph with Dagger: one application-wide component holds a
 * provider for each service, and nested activity, presenter and kiosk components inject screens
 * from those same providers. The builder's build() requires an Application and a PushHandler, and
 * initialize then assigns every provider field in dependency order before any getter or inject
 * method can run. DoubleCheck-wrapped providers create their object on the first get() and return
 * it afterwards. The nested components read the parent's fields through PurpleAppComponent.this,
 * so they share those instances. Unwrapped providers, direct provide calls such as
 * contentManager() and getSettingsStore(), and each viewModelFactory() or preferencePresenter()
 * call produce their result anew on every use.
 */
package com.raltalor.purple.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import androidx.lifecycle.ViewModel;

import com.google.common.collect.ImmutableMap;
import com.raltalor.purple.android.actionurls.ActionUrlManager;
import com.raltalor.purple.android.actionurls.ActionUrlProcessor;
import com.raltalor.purple.android.actionurls.ActionUrlProcessorFactory;
import com.raltalor.purple.android.analytics.AnalyticsManager;
import com.raltalor.purple.android.appinfo.AppInfo;
import com.raltalor.purple.android.bookmarks.BookmarkDatabase;
import com.raltalor.purple.android.bookmarks.BookmarkRepository;
import com.raltalor.purple.android.bookmarks.BookmarkSettings;
import com.raltalor.purple.android.bookmarks.BookmarkSynchronizer;
import com.raltalor.purple.android.catalog.CatalogManager;
import com.raltalor.purple.android.catalog.CatalogModule;
import com.raltalor.purple.android.cmp.CmpSettings;
import com.raltalor.purple.android.cmp.CmpSettingsFactory;
import com.raltalor.purple.android.cmp.ConsentDialogFragment;
import com.raltalor.purple.android.cmp.ConsentDialogFragmentInjector;
import com.raltalor.purple.android.commons.connectivity.ConnectivityService;
import com.raltalor.purple.android.commons.network.LocaleUtils;
import com.raltalor.purple.android.config.AppConfigurationManager;
import com.raltalor.purple.android.config.AppConfigurationManagerFactory;
import com.raltalor.purple.android.config.ConfigurationManager;
import com.raltalor.purple.android.config.DynamicConfigProvider;
import com.raltalor.purple.android.config.PurpleDynamicConfigManager;
import com.raltalor.purple.android.config.PurpleDynamicConfigManagerFactory;
import com.raltalor.purple.android.config.SettingsConfiguration;
import com.raltalor.purple.android.consent.ConsentManagementPlatform;
import com.raltalor.purple.android.content.ContentHandler;
import com.raltalor.purple.android.content.ContentManager;
import com.raltalor.purple.android.content.ContentStorage;
import com.raltalor.purple.android.core.ConnectivityManagerFactory;
import com.raltalor.purple.android.core.ContextFactory;
import com.raltalor.purple.android.core.ResourcesFactory;
import com.raltalor.purple.android.core.SharedPreferencesFactory;
import com.raltalor.purple.android.core.data.PersistentDataService;
import com.raltalor.purple.android.device.DeviceIdManager;
import com.raltalor.purple.android.device.DeviceIdStore;
import com.raltalor.purple.android.device.DeviceIdStoreFactory;
import com.raltalor.purple.android.device.init.AppInitializationManager;
import com.raltalor.purple.android.engagement.EngagementManager;
import com.raltalor.purple.android.engagement.EngagementManagerFactory;
import com.raltalor.purple.android.entitlement.DefaultEntitlementManager;
import com.raltalor.purple.android.entitlement.DefaultEntitlementManagerFactory;
import com.raltalor.purple.android.entitlement.EntitlementManager;
import com.raltalor.purple.android.feedback.FeedbackEmailProvider;
import com.raltalor.purple.android.kiosk.KioskManager;
import com.raltalor.purple.android.kiosk.KioskStorageManager;
import com.raltalor.purple.android.kiosk.KioskTracker;
import com.raltalor.purple.android.lifecycle.ActivityLifecycleTracker;
import com.raltalor.purple.android.lifecycle.AppLifecycleEventSource;
import com.raltalor.purple.android.lifecycle.AppLifecycleTrackerFactory;
import com.raltalor.purple.android.menu.AppMenu;
import com.raltalor.purple.android.menu.PurpleAppMenuManager;
import com.raltalor.purple.android.menu.PurpleAppMenuManagerFactory;
import com.raltalor.purple.android.presenter.PresenterContext;
import com.raltalor.purple.android.presenter.PresenterManager;
import com.raltalor.purple.android.presenter.PresenterTracker;
import com.raltalor.purple.android.push.FcmIntentService;
import com.raltalor.purple.android.push.FcmIntentServiceInjector;
import com.raltalor.purple.android.push.PushApi;
import com.raltalor.purple.android.push.PushController;
import com.raltalor.purple.android.push.PushHandler;
import com.raltalor.purple.android.push.PushManager;
import com.raltalor.purple.android.push.PushNotificationHelper;
import com.raltalor.purple.android.reporting.ErrorReporter;
import com.raltalor.purple.android.resources.AppResourcesManager;
import com.raltalor.purple.android.resources.AppResourcesRepository;
import com.raltalor.purple.android.resources.AppResourcesRepositoryFactory;
import com.raltalor.purple.android.settings.SettingsStorage;
import com.raltalor.purple.android.settings.SettingsStorageFactory;
import com.raltalor.purple.android.settings.SettingsStore;
import com.raltalor.purple.android.status.AppStatusAPI;
import com.raltalor.purple.android.status.AppStatusManager;
import com.raltalor.purple.android.status.AppStatusRepository;
import com.raltalor.purple.android.status.AppStatusRepositoryFactory;
import com.raltalor.purple.android.theme.ThemeManager;
import com.raltalor.purple.android.tracking.TrackingManager;
import com.raltalor.purple.android.ui.BaseActivityInjector;
import com.raltalor.purple.android.ui.BaseDialogFragmentInjector;
import com.raltalor.purple.android.ui.BaseFragmentInjector;
import com.raltalor.purple.android.ui.BaseMenuActivityInjector;
import com.raltalor.purple.android.ui.PurpleKioskActivity;
import com.raltalor.purple.android.ui.PurpleKioskActivityInjector;
import com.raltalor.purple.android.ui.ViewModelFactory;
import com.raltalor.purple.android.ui.about.AppInfoActivity;
import com.raltalor.purple.android.ui.about.AppInfoActivityInjector;
import com.raltalor.purple.android.ui.content.PresenterContextFactory;
import com.raltalor.purple.android.ui.content.PresenterModule;
import com.raltalor.purple.android.ui.content.PresenterTrackerFactory;
import com.raltalor.purple.android.ui.content.PurplePresenterActivity;
import com.raltalor.purple.android.ui.content.PurplePresenterActivityInjector;
import com.raltalor.purple.android.ui.kiosk.KioskFragment;
import com.raltalor.purple.android.ui.kiosk.KioskFragmentInjector;
import com.raltalor.purple.android.ui.kiosk.KioskViewModel;
import com.raltalor.purple.android.ui.kiosk.KioskViewModelFactory;
import com.raltalor.purple.android.ui.menu.AppMenuFragment;
import com.raltalor.purple.android.ui.menu.AppMenuFragmentInjector;
import com.raltalor.purple.android.ui.menu.AppMenuViewModel;
import com.raltalor.purple.android.ui.menu.AppMenuViewModelFactory;
import com.raltalor.purple.android.ui.settings.ContentSettingsFragment;
import com.raltalor.purple.android.ui.settings.ContentSettingsFragmentInjector;
import com.raltalor.purple.android.ui.settings.ContentSettingsViewModel;
import com.raltalor.purple.android.ui.settings.ContentSettingsViewModelFactory;
import com.raltalor.purple.android.ui.settings.DeleteContentPreference;
import com.raltalor.purple.android.ui.settings.DeleteContentPreferenceInjector;
import com.raltalor.purple.android.ui.settings.IssueCleanupIssueCountPreference;
import com.raltalor.purple.android.ui.settings.IssueCleanupIssueCountPreferenceInjector;
import com.raltalor.purple.android.ui.settings.IssueCleanupPreference;
import com.raltalor.purple.android.ui.settings.IssueCleanupPreferenceInjector;
import com.raltalor.purple.android.ui.settings.MainSettingsFragment;
import com.raltalor.purple.android.ui.settings.MainSettingsFragmentInjector;
import com.raltalor.purple.android.ui.settings.MoveContentPreference;
import com.raltalor.purple.android.ui.settings.MoveContentPreferenceInjector;
import com.raltalor.purple.android.ui.settings.PreferencePresenter;
import com.raltalor.purple.android.ui.settings.SettingsActivity;
import com.raltalor.purple.android.ui.settings.SettingsDialogFragment;
import com.raltalor.purple.android.ui.settings.SettingsFragment;
import com.raltalor.purple.android.ui.settings.SettingsViewModel;
import com.raltalor.purple.android.ui.settings.SettingsViewModelFactory;
import com.raltalor.purple.android.ui.settings.StoragePreference;
import com.raltalor.purple.android.ui.settings.StoragePreferenceInjector;
import com.raltalor.purple.android.ui.settings.StorageSettingsFragment;
import com.raltalor.purple.android.ui.settings.StorageSettingsFragmentInjector;
import com.raltalor.purple.android.ui.settings.TrackingPreference;
import com.raltalor.purple.android.ui.settings.TrackingPreferenceInjector;
import com.raltalor.purple.android.ui.splash.SplashActivity;
import com.raltalor.purple.android.ui.splash.SplashActivityInjector;
import com.raltalor.purple.android.ui.splash.UpdateDialogFragment;
import com.raltalor.purple.android.ui.splash.UpdateDialogFragmentInjector;
import com.raltalor.purple.android.ui.web.InAppBrowserActivity;
import com.raltalor.purple.android.ui.web.InAppBrowserActivityInjector;
import com.raltalor.purple.android.ui.web.WebFragment;
import com.raltalor.purple.android.ui.web.WebFragmentInjector;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;
import dagger.internal.SetFactory;

import java.util.Map;
import java.util.Set;

import javax.inject.Provider;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.simpleframework.xml.Serializer;

import retrofit2.Retrofit;

/**
 * Application-wide implementation of ApplicationComponent. Every Provider field below is assigned
 * once, inside initialize, and never reassigned, and callers reach objects only through the
 * interface getters and inject methods that read those fields. FieldCanBeLocal covers providers
 * read only inside initialize, such as resourcesProvider or baseUrlProvider. The unchecked and
 * rawtypes suppressions cover the raw Provider casts in viewModelFactoryMap.
 */
@SuppressWarnings({"unchecked", "rawtypes", "FieldCanBeLocal"})
public final class PurpleAppComponent implements ApplicationComponent {

  // Scoped tracker built from trackingManagerProvider; the KioskManager factory is its only
  // reader.
  private Provider<KioskTracker> kioskTrackerProvider;

  // Scoped and built straight from the Application. It is a separate provider from
  // sharedPreferencesProvider, which goes through contextProvider and feeds only the persistent
  // data service.
  private Provider<SharedPreferences> bookmarkSharedPreferencesProvider;

  private Provider<BookmarkSettings> bookmarkSettingsProvider;

  // Scoped Simple XML Serializer, read only by the app menu manager factory.
  private Provider<Serializer> serializerProvider;

  private Provider<PurpleAppMenuManager> appMenuManagerProvider;

  // Scoped AppMenu derived from the scoped menu manager. The KioskManager, the entitlement
  // manager, AppMenuViewModel, web fragments, menu activities and every PresenterContext all
  // receive this one object.
  private Provider<AppMenu> appMenuProvider;

  private Provider<BookmarkDatabase> bookmarkDatabaseProvider;

  private Provider<BookmarkRepository> bookmarkRepositoryProvider;

  private Provider<BookmarkSynchronizer> bookmarkSyncProvider;

  private Provider<ContentHandler> contentHandlerProvider;

  // Scoped concrete entitlement manager. Both entitlementManagerProvider and entitlementManager()
  // derive the EntitlementManager they return from this single instance, but neither caches that
  // result.
  private Provider<DefaultEntitlementManager> entitlementProvider;

  private Provider<EntitlementManager> entitlementManagerProvider;

  // Not wrapped, so each get() calls the factory again with the scoped AppConfigurationManager.
  // The KioskManager, analytics and KioskViewModel take this provider, while most other consumers
  // take configManagerProvider.
  private Provider<ConfigurationManager> configProvider;

  private Provider<ActivityLifecycleTracker> activityLifecycleTrackerProvider;

  // Unscoped view derived on each get() from the scoped ActivityLifecycleTracker. Analytics,
  // engagement, the KioskManager and the application itself all take this provider.
  private Provider<AppLifecycleEventSource> appLifecycleEventSourceProvider;

  private Provider<PurpleDynamicConfigManager> dynamicConfigManagerProvider;

  // Scoped and derived from the scoped dynamic config manager, so the KioskManager and
  // KioskViewModel receive the same DynamicConfigProvider.
  private Provider<DynamicConfigProvider> dynamicConfigProvider;

  private Provider<AppInfo> appInfoProvider;

  private Provider<AnalyticsManager> analyticsManagerProvider;

  // Scoped backing store for SettingsStore. settingsStoreProvider and getSettingsStore() both wrap
  // this single instance, but neither caches the SettingsStore it produces.
  private Provider<SettingsStorage> settingsStorageProvider;

  private Provider<KioskManager> kioskProvider;

  private Provider<SettingsStore> settingsStoreProvider;

  private Provider<SettingsConfiguration> settingsConfigurationProvider;

  // Scoped AppConfigurationManager, the most widely shared dependency here. Its factory takes
  // applicationProvider, appInfoProvider and settingsStoreProvider, so those fields must be
  // assigned before it in initialize.
  private Provider<AppConfigurationManager> configManagerProvider;

  private Provider<AppInitializationManager> appInitializationManagerProvider;

  private Provider<AppStatusAPI> appStatusApiProvider;

  private Provider<Resources> resourcesProvider;

  private Provider<AppStatusManager> appStatusManagerProvider;

  private Provider<ActionUrlProcessor> actionUrlProcessorProvider;

  private Provider<PersistentDataService> persistentDataServiceProvider;

  private Provider<PushNotificationHelper> pushNotificationHelperProvider;

  private Provider<DeviceIdStore> deviceIdStoreProvider;

  private Provider<EngagementManager> engagementManagerProvider;

  private Provider<DeviceIdManager> deviceIdManagerProvider;

  private Provider<AppStatusRepository> appStatusRepositoryProvider;

  private Provider<LocaleUtils> localeUtilsProvider;

  private Provider<KioskStorageManager> kioskStorageManagerProvider;

  private Provider<ConnectivityManager> connectivityManagerProvider;

  private Provider<ConnectivityService> connectivityProvider;

  private Provider<ContentStorage> contentStoreProvider;

  private Provider<ThemeManager> themeManagerProvider;

  private Provider<Interceptor> localeInterceptorProvider;

  private Provider<Interceptor> applicationInterceptorProvider;

  // Multibound set holding the locale and application interceptors; only the OkHttpClient factory
  // reads it.
  private Provider<Set<Interceptor>> interceptorSetProvider;

  private Provider<HttpLoggingInterceptor> httpLoggingInterceptorProvider;

  // Scoped single HTTP client. Retrofit and the app resources repository both build on it, so
  // interceptors and logging apply to both.
  private Provider<OkHttpClient> okHttpClientProvider;

  private Provider<AppResourcesRepository> appResourcesRepositoryProvider;

  private Provider<AppResourcesManager> appResourcesManagerProvider;

  private Provider<ActionUrlManager> actionUrlManagerProvider;

  // Always yields the PushHandler given to the builder; read only by the PushController factory.
  private Provider<PushHandler> pushHandlerProvider;

  private Provider<HttpUrl> baseUrlProvider;

  // Scoped Retrofit built from the shared client and the base URL. PushApi and AppStatusAPI are
  // both created from this one instance.
  private Provider<Retrofit> retrofitProvider;

  private Provider<PushApi> pushApiProvider;

  private Provider<PushController> pushControllerProvider;

  private Provider<PushManager> pushManagerProvider;

  private Provider<ErrorReporter> errorReporterProvider;

  private Provider<CmpSettings> cmpProvider;

  private Provider<ConsentManagementPlatform> consentManagementPlatformProvider;

  private Provider<TrackingManager> trackingManagerProvider;

  private Provider<PresenterManager> presenterManagerProvider;

  private Provider<CatalogManager> catalogManagerProvider;

  private Provider<ContentManager> contentManagerProvider;

  // Wraps the builder's Application in InstanceFactory, so every get() returns that same object.
  // It is assigned first because most factories take it.
  private Provider<Application> applicationProvider;

  // Unscoped and derived from contextProvider on each get(); the persistent data service is its
  // only reader.
  private Provider<SharedPreferences> sharedPreferencesProvider;

  private Provider<FeedbackEmailProvider> feedbackEmailProviderProvider;

  // Unscoped; derived from the Application on each get() and used for the shared preferences and
  // the connectivity manager.
  private Provider<Context> contextProvider;

  // Held so that contentManager() can call the provide method directly without going through a
  // provider.
  private final Application application;

  // Keeps the Application for contentManager(). The constructor is private and reached only
  // through build(), so every provider field is set by initialize before any caller can read it.
  private PurpleAppComponent(Application applicationParam, PushHandler pushHandlerParam) {
    // Assigned before initialize, so contentManager() sees the Application from the first call on.
    this.application = applicationParam;
    initialize(applicationParam, pushHandlerParam);

  }

  public static ApplicationComponent.Builder builder() {
    return new PurpleAppComponentBuilder();
  }

  private ContentManager contentManager() {
    return ContentManagerFactory.provideContentManager(application);
  }

  private void initialize(final Application applicationParam, final PushHandler pushHandlerParam) {
    // Assigned first because a factory created while this field was still null would capture null.
    // Java passes the field's value at the moment of the call, and a later assignment would not
    // reach that factory.
    this.applicationProvider = InstanceFactory.create(applicationParam);
    // DoubleCheck defers the wrapped factory until the first get() and returns the cached AppInfo
    // afterwards. If the factory throws, nothing is cached and the next get() tries again.
    this.appInfoProvider = DoubleCheck.provider(AppInfoFactory.create(applicationProvider));
    this.settingsStorageProvider = DoubleCheck.provider(SettingsStorageFactory.create());
    // Not wrapped: each get() calls the provide method with the one scoped SettingsStorage, so
    // consumers share the storage but not the store object.
    this.settingsStoreProvider = SettingsStoreFactory.create(settingsStorageProvider);
    this.configManagerProvider = DoubleCheck.provider(
        AppConfigurationManagerFactory.create(applicationProvider, appInfoProvider, settingsStoreProvider));
    // Resources, Context and SharedPreferences are unscoped, so each get() asks the Application
    // again. They feed only the persistent data service and the connectivity service below.
    this.resourcesProvider = ResourcesFactory.create(applicationProvider);
    this.contextProvider = ContextFactory.create(applicationProvider);
    this.sharedPreferencesProvider = SharedPreferencesFactory.create(contextProvider);
    // Scoped, so the device id store, push controller, app status manager, engagement manager,
    // entitlement manager and KioskViewModel all share one PersistentDataService.
    this.persistentDataServiceProvider =
        DoubleCheck.provider(PersistentDataServiceFactory.create(resourcesProvider, sharedPreferencesProvider));
    // Needs both persistentDataServiceProvider and settingsStoreProvider, so it must come after
    // them.
    this.deviceIdStoreProvider =
        DoubleCheck.provider(DeviceIdStoreFactory.create(applicationProvider, persistentDataServiceProvider, settingsStoreProvider));
    // Not wrapped: a new DeviceIdManager may come from each get(), but every one is built over the
    // same scoped DeviceIdStore.
    this.deviceIdManagerProvider = DeviceIdManagerFactory.create(deviceIdStoreProvider);
    // Takes the config manager and the device id manager, which is why it follows both. The locale
    // interceptor and the resources repository read it.
    this.localeUtilsProvider = DoubleCheck.provider(LocaleUtilsFactory.create(applicationProvider, configManagerProvider, deviceIdManagerProvider));
    this.connectivityManagerProvider = ConnectivityManagerFactory.create(contextProvider);
    this.connectivityProvider =
        DoubleCheck.provider(ConnectivityServiceFactory.create(connectivityManagerProvider, applicationProvider));
    this.localeInterceptorProvider = DoubleCheck.provider(LocaleInterceptorFactory.create(localeUtilsProvider));
    this.applicationInterceptorProvider = DoubleCheck.provider(ApplicationInterceptorFactory.create(applicationProvider));
    // Dagger's SetFactory builder with two individual providers and no collection providers. Each
    // get() assembles a fresh set holding the two scoped interceptors. Because the client is
    // scoped, the set is normally requested once, when the client is first built.
    this.interceptorSetProvider = SetFactory.<Interceptor>builder(2, 0).addProvider(localeInterceptorProvider).addProvider(applicationInterceptorProvider).build();
    // The logging interceptor's factory takes the config manager, so it is created on first use
    // with whatever configuration that manager then holds.
    this.httpLoggingInterceptorProvider = DoubleCheck.provider(HttpLoggingInterceptorFactory.create(configManagerProvider));
    // Built from the interceptor set and the logging interceptor; both are assigned just above.
    this.okHttpClientProvider =
        DoubleCheck.provider(OkHttpClientFactory.create(interceptorSetProvider, httpLoggingInterceptorProvider));
    // The AppResourcesRepository needs okHttpClientProvider and connectivityProvider, so it can only
    // follow the HTTP client setup above.
    this.appResourcesRepositoryProvider =
        DoubleCheck.provider(AppResourcesRepositoryFactory.create(applicationProvider, persistentDataServiceProvider, configManagerProvider, localeUtilsProvider, connectivityProvider, okHttpClientProvider));
    // Scoped manager over the scoped repository. Tracking, the KioskManager and the feedback email
    // provider take it.
    this.appResourcesManagerProvider =
        DoubleCheck.provider(AppResourcesManagerFactory.create(appResourcesRepositoryProvider));
    // Scoped and built from the Application alone, so it can be created early. The processor, menu
    // manager, KioskManager, tracking and every activity injection share it.
    this.actionUrlManagerProvider = DoubleCheck.provider(ActionUrlManagerFactory.create(applicationProvider));
    // InstanceFactory returns the builder's PushHandler on every get(). It must be assigned before
    // pushControllerProvider, which takes it.
    this.pushHandlerProvider = InstanceFactory.create(pushHandlerParam);
    // Scoped, so the base URL is derived from the configuration manager once, on first use, and
    // kept for this component's lifetime.
    this.baseUrlProvider = DoubleCheck.provider(BaseUrlFactory.create(configManagerProvider));
    this.retrofitProvider = DoubleCheck.provider(RetrofitFactory.create(okHttpClientProvider, baseUrlProvider));
    // PushApi and AppStatusAPI come from the same scoped Retrofit, so they share one base URL and
    // one HTTP client.
    this.pushApiProvider = DoubleCheck.provider(PushApiFactory.create(retrofitProvider));
    // Five inputs, including the builder's PushHandler. All of them are assigned above, and this
    // line must stay after them.
    this.pushControllerProvider = DoubleCheck.provider(PushControllerFactory.create(pushHandlerProvider, configManagerProvider, pushApiProvider, persistentDataServiceProvider, settingsStoreProvider));
    // Built over the same scoped PushController that injectFcmIntentService hands to the push
    // service, so both paths drive one controller.
    this.pushManagerProvider = DoubleCheck.provider(PushManagerFactory.create(pushControllerProvider));
    this.errorReporterProvider = DoubleCheck.provider(ErrorReporterFactory.create(configManagerProvider));
    // Not wrapped: each get() builds a SettingsConfiguration from the scoped AppInfo, the same
    // call settingsConfiguration() makes.
    this.settingsConfigurationProvider = SettingsConfigurationFactory.create(appInfoProvider);
    // Scoped CMP settings. Consent management wraps them, and MainSettingsFragment receives them
    // directly.
    this.cmpProvider = DoubleCheck.provider(CmpSettingsFactory.create(applicationProvider, settingsConfigurationProvider));
    this.consentManagementPlatformProvider = DoubleCheck.provider(ConsentManagementPlatformFactory.create(cmpProvider));
    // The TrackingManager takes eight providers. kioskTrackerProvider, bookmarkRepositoryProvider,
    // activityLifecycleTrackerProvider, feedbackEmailProviderProvider and others are built from it,
    // so it must stay above them.
    this.trackingManagerProvider =
        DoubleCheck.provider(TrackingManagerFactory.create(applicationProvider, appResourcesManagerProvider, configManagerProvider, actionUrlManagerProvider, deviceIdManagerProvider, pushManagerProvider, errorReporterProvider, consentManagementPlatformProvider));
    // Presenter and catalog managers each take only the Application and the config manager, so
    // they could sit anywhere after configManagerProvider. The KioskManager and feedback provider
    // below need them.
    this.presenterManagerProvider = DoubleCheck.provider(PresenterManagerFactory.create(applicationProvider, configManagerProvider));
    this.catalogManagerProvider = DoubleCheck.provider(CatalogManagerFactory.create(applicationProvider, configManagerProvider));
    // Not DoubleCheck-wrapped. Each get() repeats the same provide call that contentManager()
    // makes.
    this.contentManagerProvider = ContentManagerFactory.create(applicationProvider);
    this.kioskTrackerProvider = DoubleCheck.provider(KioskTrackerFactory.create(trackingManagerProvider));
    // Bookmark settings are scoped and sit over their own scoped SharedPreferences. The
    // KioskManager and every PresenterContext receive them.
    this.bookmarkSharedPreferencesProvider = DoubleCheck.provider(BookmarkSharedPreferencesFactory.create(applicationProvider));
    this.bookmarkSettingsProvider = DoubleCheck.provider(BookmarkSettingsFactory.create(bookmarkSharedPreferencesProvider));
    this.serializerProvider = DoubleCheck.provider(SerializerFactory.create());
    // The menu manager reads the resources repository, action URL manager, serializer and error
    // reporter, so it follows all four.
    this.appMenuManagerProvider =
        DoubleCheck.provider(PurpleAppMenuManagerFactory.create(applicationProvider, appResourcesRepositoryProvider, actionUrlManagerProvider, serializerProvider, errorReporterProvider));
    this.appMenuProvider = DoubleCheck.provider(AppMenuFactory.create(appMenuManagerProvider));
    this.bookmarkDatabaseProvider = DoubleCheck.provider(BookmarkDatabaseFactory.create(applicationProvider));
    // Takes trackingManagerProvider, which is why the bookmark chain comes after tracking.
    this.bookmarkRepositoryProvider =
        DoubleCheck.provider(BookmarkRepositoryFactory.create(applicationProvider, bookmarkDatabaseProvider, trackingManagerProvider));
    // Scoped synchronizer over the scoped bookmark repository; only the KioskManager reads it.
    this.bookmarkSyncProvider = DoubleCheck.provider(BookmarkSynchronizerFactory.create(bookmarkRepositoryProvider));
    this.contentHandlerProvider = DoubleCheck.provider(ContentHandlerFactory.create());
    // Takes appMenuProvider, so it must follow the menu chain above.
    this.entitlementProvider = DoubleCheck.provider(DefaultEntitlementManagerFactory.create(persistentDataServiceProvider, appMenuProvider));
    this.entitlementManagerProvider = EntitlementManagerFactory.create(entitlementProvider);
    // Unscoped ConfigurationManager view of the scoped config manager. It must precede analytics
    // and the KioskManager, which take it.
    this.configProvider = ConfigurationManagerFactory.create(configManagerProvider);
    // Scoped lifecycle tracker; it depends on tracking, and the event source derived from it on
    // the next line is read by analytics, engagement, the KioskManager and the application.
    this.activityLifecycleTrackerProvider =
        DoubleCheck.provider(AppLifecycleTrackerFactory.create(applicationProvider, trackingManagerProvider));
    this.appLifecycleEventSourceProvider = AppLifecycleEventSourceFactory.create(activityLifecycleTrackerProvider);
    // The dynamic config manager reads the app resources repository. It is scoped, so the
    // application and the dynamic config provider share it.
    this.dynamicConfigManagerProvider = DoubleCheck.provider(PurpleDynamicConfigManagerFactory.create(applicationProvider, appResourcesRepositoryProvider));
    this.dynamicConfigProvider = DoubleCheck.provider(DynamicConfigProviderFactory.create(dynamicConfigManagerProvider));
    // Needs configProvider and appLifecycleEventSourceProvider, so it must follow both. It must in
    // turn precede the KioskManager, which takes it.
    this.analyticsManagerProvider =
        DoubleCheck.provider(AnalyticsManagerFactory.create(applicationProvider, consentManagementPlatformProvider, deviceIdManagerProvider, configProvider, appLifecycleEventSourceProvider));
    // The KioskManager is assigned after all twenty-one providers it takes. feedbackEmailProviderProvider,
    // actionUrlProcessorProvider, kioskStorageManagerProvider and contentStoreProvider take it, so
    // they come later.
    this.kioskProvider =
        DoubleCheck.provider(KioskManagerFactory.create(catalogManagerProvider, contentManagerProvider, kioskTrackerProvider, pushManagerProvider, actionUrlManagerProvider, bookmarkSettingsProvider, settingsConfigurationProvider, appMenuProvider, bookmarkSyncProvider, appResourcesManagerProvider, deviceIdManagerProvider, contentHandlerProvider, settingsStoreProvider, entitlementManagerProvider, errorReporterProvider, connectivityProvider, configProvider, appLifecycleEventSourceProvider, dynamicConfigProvider, consentManagementPlatformProvider, analyticsManagerProvider));
    // Its factory takes no arguments, so its position only matters to later readers. The
    // application and SplashActivity share this one scoped instance.
    this.appInitializationManagerProvider = DoubleCheck.provider(AppInitializationManagerFactory.create());
    // AppStatusAPI is created from the shared scoped Retrofit. The app status manager on the next
    // line is its only reader.
    this.appStatusApiProvider = DoubleCheck.provider(AppStatusApiFactory.create(retrofitProvider));
    this.appStatusManagerProvider =
        DoubleCheck.provider(AppStatusManagerFactory.create(applicationProvider, configManagerProvider, connectivityProvider, persistentDataServiceProvider, appStatusApiProvider));
    // Takes kioskProvider, so it must come after the KioskManager. The action URL processor below
    // in turn takes this provider.
    this.feedbackEmailProviderProvider =
        DoubleCheck.provider(FeedbackEmailProviderFactory.create(applicationProvider, appResourcesManagerProvider, deviceIdManagerProvider, kioskProvider, presenterManagerProvider, trackingManagerProvider, errorReporterProvider));
    // The last of the kiosk-dependent chain. It needs both kioskProvider and
    // feedbackEmailProviderProvider to be assigned already.
    this.actionUrlProcessorProvider =
        DoubleCheck.provider(ActionUrlProcessorFactory.create(applicationProvider, kioskProvider, actionUrlManagerProvider, configManagerProvider, feedbackEmailProviderProvider));
    this.pushNotificationHelperProvider = DoubleCheck.provider(PushNotificationHelperFactory.create(applicationProvider));
    this.engagementManagerProvider =
        DoubleCheck.provider(EngagementManagerFactory.create(persistentDataServiceProvider, configManagerProvider, appLifecycleEventSourceProvider));
    // Combines the app status manager and the resources repository, so it follows both. Every
    // activity injection receives this scoped repository.
    this.appStatusRepositoryProvider = DoubleCheck.provider(AppStatusRepositoryFactory.create(appStatusManagerProvider, appResourcesRepositoryProvider));
    // Storage manager and content storage both wrap the scoped KioskManager. The settings view
    // models and the content preferences read them.
    this.kioskStorageManagerProvider = DoubleCheck.provider(KioskStorageManagerFactory.create(kioskProvider));
    this.contentStoreProvider = DoubleCheck.provider(ContentStorageFactory.create(kioskProvider));
    this.themeManagerProvider = DoubleCheck.provider(ThemeManagerFactory.create(applicationProvider, configManagerProvider));
  }

  @Override
  public SettingsStore getSettingsStore() {
    // Calls the provide method directly with the scoped SettingsStorage instead of going through
    // settingsStoreProvider. Nothing here caches the result, so every call, including each
    // KioskFragment and PresenterContext injection, calls provideSettingsStore again.
    return SettingsStoreFactory.provideSettingsStore(settingsStorageProvider.get());
  }

  // Returns the scoped KioskManager. Whichever call asks first, here or in any inject method,
  // creates it, and later calls return that same object.
  @Override
  public KioskManager getKioskManager() {
    return kioskProvider.get();
  }

  // Gives the push service the scoped PushController, the same instance the PushManager was built
  // over.
  @Override
  public void injectService(FcmIntentService service) {
    injectFcmIntentService(service);
  }

  // Sets the application's members in place and returns the very object passed in.
  @Override
  public PurpleApplication inject(PurpleApplication application) {
    injectPurpleApplication(application);

    return application;
  }

  private FcmIntentService injectFcmIntentService(FcmIntentService instance) {
    FcmIntentServiceInjector.injectPushController(instance, pushControllerProvider.get());

    return instance;
  }

  // Some members are handed over as providers, such as the config manager, device id manager and
  // app status manager, so the application can create them later. The rest are fetched here, so
  // this call creates the AppInitializationManager, KioskManager, ActionUrlProcessor, notification
  // helper, engagement manager, dynamic config manager and analytics manager at injection time.
  private PurpleApplication injectPurpleApplication(PurpleApplication instance) {
    PurpleApplicationInjector.injectAppInitializationManager(instance, appInitializationManagerProvider.get());
    PurpleApplicationInjector.injectAppConfigurationManager(instance, configManagerProvider);
    PurpleApplicationInjector.injectDeviceIdManager(instance, deviceIdManagerProvider);
    PurpleApplicationInjector.injectAppStatusManager(instance, appStatusManagerProvider);
    PurpleApplicationInjector.injectAppResourcesRepository(instance, appResourcesRepositoryProvider);
    PurpleApplicationInjector.injectPresenterManager(instance, presenterManagerProvider);
    PurpleApplicationInjector.injectContentHandler(instance, contentHandlerProvider);
    PurpleApplicationInjector.injectPushManager(instance, pushManagerProvider);
    PurpleApplicationInjector.injectAppLifecycleEventSource(instance, appLifecycleEventSourceProvider);
    // Fetched before the action URL processor. That processor's factory also takes kioskProvider,
    // and DoubleCheck hands both the same KioskManager.
    PurpleApplicationInjector.injectKioskManager(instance, kioskProvider.get());
    PurpleApplicationInjector.injectActionUrlProcessor(instance, actionUrlProcessorProvider.get());
    PurpleApplicationInjector.injectPushNotificationHelper(instance, pushNotificationHelperProvider.get());
    PurpleApplicationInjector.injectEngagementManager(instance, engagementManagerProvider.get());
    PurpleApplicationInjector.injectPurpleDynamicConfigManager(instance, dynamicConfigManagerProvider.get());
    PurpleApplicationInjector.injectAnalyticsManager(instance, analyticsManagerProvider.get());
    return instance;
  }

  // A new builder on each call. Every component it builds is separate, yet all of them read this
  // parent's providers and so share its scoped objects.
  @Override
  public AppComponent.Builder activityComponentBuilder() {
    return new ActivityComponentBuilder();
  }

  // Gives the same result as settingsConfigurationProvider.get(). Each call builds a new
  // SettingsConfiguration from the one scoped AppInfo; StoragePreference and preferencePresenter()
  // use it.
  private SettingsConfiguration settingsConfiguration() {
    return SettingsConfigurationFactory.provideSettingsConfiguration(appInfoProvider.get());
  }

  // Builds an EntitlementManager from the scoped DefaultEntitlementManager on every call.
  // createPresenterContext is its caller.
  private EntitlementManager entitlementManager() {
    return EntitlementManagerFactory.provideEntitlementManager(entitlementProvider.get());
  }

  // Both setters reject null at once with a NullPointerException, and calling a setter again
  // replaces the earlier value. build() throws IllegalStateException if either value was never
  // set.
  private static final class PurpleAppComponentBuilder implements ApplicationComponent.Builder {

    private Application application;

    private PushHandler pushHandler;

    /**
     * The interface method forwards to setApplication, so the null check and the chaining return
     * apply to both entry points.
     */
    @Override
    public ApplicationComponent.Builder application(Application application) {
      setApplication(application);
      return this;
    }

    public PurpleAppComponentBuilder setApplication(Application application) {
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    /**
     * Same pattern as application(); the handler given here becomes the value every
     * pushHandlerProvider.get() returns.
     */
    @Override
    public ApplicationComponent.Builder pushHandler(PushHandler pushHandler) {
      setPushHandler(pushHandler);
      return this;
    }

    public PurpleAppComponentBuilder setPushHandler(PushHandler pushHandler) {
      this.pushHandler = Preconditions.checkNotNull(pushHandler);
      return this;
    }

    /**
     * Every call returns a new, independent PurpleAppComponent with its own DoubleCheck caches.
     * Two components from the same builder therefore do not share singletons.
     */
    @Override
    public ApplicationComponent build() {
      Preconditions.checkBuilderRequirement(application, Application.class);
      Preconditions.checkBuilderRequirement(pushHandler, PushHandler.class);
      return new PurpleAppComponent(application, pushHandler);
    }
  }

  // An inner, non-static class, so the ActivityComponent it builds is tied to the
  // PurpleAppComponent that handed out this builder.
  private final class ActivityComponentBuilder implements AppComponent.Builder {

    private Activity activity;

    @Override
    public AppComponent.Builder activity(Activity activity) {
      setActivity(activity);
      return this;
    }

    public ActivityComponentBuilder setActivity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    /**
     * Throws IllegalStateException if activity(...) was never called. Otherwise it returns a new
     * ActivityComponent on each call.
     */
    @Override
    public AppComponent build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityComponent(activity);
    }
  }

  // Per-activity component. It owns only the four view-model providers; every other dependency is
  // read from the enclosing PurpleAppComponent, so scoped objects are shared across all activity
  // components.
  private final class ActivityComponent implements AppComponent {

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<ContentSettingsViewModel> contentSettingsViewModelProvider;

    private Provider<AppMenuViewModel> appMenuViewModelProvider;

    private Provider<KioskViewModel> kioskViewModelProvider;

    private ActivityComponent(Activity activityParam) {

      initialize(activityParam);

    }

    /**
     * New builder each time. The PresenterComponent it yields belongs to this ActivityComponent
     * and reads the outer component's providers.
     */
    @Override
    public PresenterActivityComponent.Builder presenterComponentBuilder() {
      return new PresenterComponentBuilder();
    }

    /**
     * New builder each time. Its build() needs no module, so it can be called directly.
     */
    @Override
    public KioskActivityComponent.Builder kioskComponentBuilder() {
      return new KioskComponentBuilder();
    }

    /**
     * Passes the parent's providers rather than their current objects, so nothing is created until
     * a view model is requested. None of these four is DoubleCheck-wrapped.
     */
    private void initialize(final Activity activityParam) {
      // Settings view models read the kiosk storage manager, the content manager provider and the
      // content storage, all of which come from the parent.
      this.settingsViewModelProvider =
          SettingsViewModelFactory.create(PurpleAppComponent.this.kioskStorageManagerProvider, PurpleAppComponent.this.contentManagerProvider, PurpleAppComponent.this.contentStoreProvider);
      this.contentSettingsViewModelProvider =
          ContentSettingsViewModelFactory.create(PurpleAppComponent.this.contentManagerProvider, PurpleAppComponent.this.contentStoreProvider);
      this.appMenuViewModelProvider =
          AppMenuViewModelFactory.create(PurpleAppComponent.this.appMenuProvider);
      // Reads persistent data, the ConfigurationManager view and the dynamic config provider; all
      // three come from the parent component.
      this.kioskViewModelProvider =
          KioskViewModelFactory.create(PurpleAppComponent.this.persistentDataServiceProvider, PurpleAppComponent.this.configProvider, PurpleAppComponent.this.dynamicConfigProvider);
    }

    /**
     * Each public inject method only forwards to its private counterpart, which sets members in
     * the order written and returns the same instance.
     */
    @Override
    public void inject(StoragePreference preference) {
      injectStoragePreference(preference);
    }

    @Override
    public void inject(DeleteContentPreference preference) {
      injectDeleteContentPreference(preference);
    }

    @Override
    public void inject(SettingsDialogFragment preference) {
      injectSettingsDialogFragment(preference);
    }

    @Override
    public void inject(MoveContentPreference preference) {
      injectMoveContentPreference(preference);
    }

    @Override
    public void inject(IssueCleanupIssueCountPreference preference) {
      injectIssueCountPreference(preference);
    }

    @Override
    public void inject(IssueCleanupPreference preference) {
      injectIssueCleanupPreference(preference);
    }

    @Override
    public void inject(SettingsActivity settingsActivity) {
      injectSettingsActivity(settingsActivity);
    }

    @Override
    public void inject(ConsentDialogFragment activity) {
      injectConsentDialogFragment(activity);
    }

    @Override
    public void inject(SplashActivity activity) {
      injectSplashActivity(activity);
    }

    @Override
    public void inject(TrackingPreference preference) {
      injectTrackingPreference(preference);
    }

    @Override
    public void inject(StorageSettingsFragment instance) {
      injectStorageSettingsFragment(instance);
    }

    @Override
    public void inject(AppInfoActivity appInfoActivity) {
      injectAppInfoActivity(appInfoActivity);
    }

    @Override
    public void inject(SettingsFragment fragment) {
      injectSettingsFragment(fragment);
    }

    @Override
    public void inject(MainSettingsFragment settingsScreen) {
      injectMainSettingsFragment(settingsScreen);
    }

    @Override
    public void inject(UpdateDialogFragment fragment) {
      injectUpdateDialogFragment(fragment);
    }

    @Override
    public void inject(ContentSettingsFragment fragment) {
      injectContentSettingsFragment(fragment);
    }

    @Override
    public void inject(InAppBrowserActivity activity) {
      injectInAppBrowser(activity);
    }

    @Override
    public void inject(WebFragment fragment) {
      injectWebFragment(fragment);
    }

    @Override
    public void inject(KioskFragment instance) {
      injectKioskFragment(instance);
    }

    @Override
    public void inject(AppMenuFragment instance) {
      injectAppMenuFragment(instance);
    }

    @Override
    public void inject(RoutingActivity routingActivity) {
      injectRoutingActivity(routingActivity);
    }

    /**
     * Each injection gets its own PreferencePresenter, while the KioskManager is the shared scoped
     * one.
     */
    private IssueCleanupPreference injectIssueCleanupPreference(IssueCleanupPreference instance) {
      IssueCleanupPreferenceInjector.injectPreferencePresenter(instance, preferencePresenter());
      IssueCleanupPreferenceInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());

      return instance;
    }

    private TrackingPreference injectTrackingPreference(TrackingPreference instance) {
      TrackingPreferenceInjector.injectPreferencePresenter(instance, preferencePresenter());
      TrackingPreferenceInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());

      return instance;
    }

    /**
     * Seven base-activity members, the same block used by every activity injection here, followed
     * by the scoped content handler. These blocks have to stay in step with each other.
     */
    private InAppBrowserActivity injectInAppBrowser(InAppBrowserActivity instance) {
      BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
      BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
      BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
      BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
      BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());
      InAppBrowserActivityInjector.injectContentHandler(instance, PurpleAppComponent.this.contentHandlerProvider.get());

      return instance;
    }

    /**
     * The content manager comes from a direct provide call, not a cached provider, so each
     * injection asks ContentManagerFactory again.
     */
    private MainSettingsFragment injectMainSettingsFragment(MainSettingsFragment instance) {
      MainSettingsFragmentInjector.injectContentManager(instance, PurpleAppComponent.this.contentManager());
      MainSettingsFragmentInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      MainSettingsFragmentInjector.injectCmpSettings(instance, PurpleAppComponent.this.cmpProvider.get());
      MainSettingsFragmentInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
      MainSettingsFragmentInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());

      return instance;
    }

    /**
     * The base-fragment members come first, then the web-specific ones. The ViewModelFactory is
     * new, and all other members are scoped shared objects.
     */
    private WebFragment injectWebFragment(WebFragment instance) {
      BaseFragmentInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      WebFragmentInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      WebFragmentInjector.injectConnectivityService(instance, PurpleAppComponent.this.connectivityProvider.get());
      WebFragmentInjector.injectAppMenu(instance, PurpleAppComponent.this.appMenuProvider.get());

      return instance;
    }

    /**
     * Base-activity block, then the scoped presenter manager that the application also holds.
     */
    private AppInfoActivity injectAppInfoActivity(AppInfoActivity instance) {
      BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
      BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
      BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
      BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
      BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());
      AppInfoActivityInjector.injectPresenterManager(instance, PurpleAppComponent.this.presenterManagerProvider.get());

      return instance;
    }

    /**
     * Only the ViewModelFactory is set here; it is a new factory over this ActivityComponent's
     * view-model providers.
     */
    private SettingsFragment injectSettingsFragment(SettingsFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());

      return instance;
    }

    /**
     * viewModelFactory() runs twice, so the base and storage-specific members receive two distinct
     * factories backed by the same four providers.
     */
    private StorageSettingsFragment injectStorageSettingsFragment(StorageSettingsFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      StorageSettingsFragmentInjector.injectViewModelFactory(instance, viewModelFactory());

      return instance;
    }

    /**
     * Pairs a freshly provided content manager with the scoped ContentStorage wrapping the
     * KioskManager.
     */
    private MoveContentPreference injectMoveContentPreference(MoveContentPreference instance) {
      MoveContentPreferenceInjector.injectContentManager(instance, PurpleAppComponent.this.contentManager());
      MoveContentPreferenceInjector.injectContentStorage(instance, PurpleAppComponent.this.contentStoreProvider.get());

      return instance;
    }

    /**
     * The settings store comes from getSettingsStore(), so each KioskFragment injection gets a
     * newly provided SettingsStore over the shared SettingsStorage.
     */
    private KioskFragment injectKioskFragment(KioskFragment instance) {
      BaseFragmentInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      KioskFragmentInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      KioskFragmentInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
      KioskFragmentInjector.injectSettingsStore(instance, PurpleAppComponent.this.getSettingsStore());

      return instance;
    }

    /**
     * Base-activity block, then splash-specific members. The AppInitializationManager and consent
     * platform are the same scoped objects the application and consent dialog use.
     */
    private SplashActivity injectSplashActivity(SplashActivity instance) {
      BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
      BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
      BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
      BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
      BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());
      SplashActivityInjector.injectAppInitializationManager(instance, PurpleAppComponent.this.appInitializationManagerProvider.get());
      SplashActivityInjector.injectConsentManagementPlatform(instance, PurpleAppComponent.this.consentManagementPlatformProvider.get());
      // The AppStatusRepository is injected a second time, through the splash injector as well as
      // the base one. appStatusRepositoryProvider is DoubleCheck-scoped, so both receive the same
      // object.
      SplashActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());

      return instance;
    }

    /**
     * Same shape as the issue cleanup preference: a new PreferencePresenter and the scoped
     * KioskManager.
     */
    private IssueCleanupIssueCountPreference injectIssueCountPreference(IssueCleanupIssueCountPreference instance) {
      IssueCleanupIssueCountPreferenceInjector.injectPreferencePresenter(instance, preferencePresenter());
      IssueCleanupIssueCountPreferenceInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());

      return instance;
    }

    private SettingsDialogFragment injectSettingsDialogFragment(SettingsDialogFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());

      return instance;
    }

    /**
     * Like the storage settings fragment, it receives two separate ViewModelFactory objects from
     * two viewModelFactory() calls.
     */
    private ContentSettingsFragment injectContentSettingsFragment(ContentSettingsFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      ContentSettingsFragmentInjector.injectViewModelFactory(instance, viewModelFactory());

      return instance;
    }

    /**
     * Only tracking and the KioskManager are set, both the scoped instances shared with the rest
     * of the app.
     */
    private RoutingActivity injectRoutingActivity(RoutingActivity instance) {
      RoutingActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      RoutingActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());

      return instance;
    }

    /**
     * The base dialog factory is set first; the app status manager and config manager then come
     * from the parent's scoped providers.
     */
    private UpdateDialogFragment injectUpdateDialogFragment(UpdateDialogFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      UpdateDialogFragmentInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
      UpdateDialogFragmentInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());

      return instance;
    }

    /**
     * Same pair as the move preference: a newly provided content manager and the scoped
     * ContentStorage.
     */
    private DeleteContentPreference injectDeleteContentPreference(DeleteContentPreference instance) {
      DeleteContentPreferenceInjector.injectContentManager(instance, PurpleAppComponent.this.contentManager());
      DeleteContentPreferenceInjector.injectContentStorage(instance, PurpleAppComponent.this.contentStoreProvider.get());

      return instance;
    }

    /**
     * Base-fragment members, then the scoped resources repository and action URL manager.
     */
    private AppMenuFragment injectAppMenuFragment(AppMenuFragment instance) {
      BaseFragmentInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      AppMenuFragmentInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
      AppMenuFragmentInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());

      return instance;
    }

    /**
     * The consent platform is the scoped one the splash activity and analytics also receive.
     */
    private ConsentDialogFragment injectConsentDialogFragment(ConsentDialogFragment instance) {
      BaseDialogFragmentInjector.injectViewModelFactory(instance, viewModelFactory());
      ConsentDialogFragmentInjector.injectConsentManagementPlatform(instance, PurpleAppComponent.this.consentManagementPlatformProvider.get());

      return instance;
    }

    /**
     * settingsConfiguration() runs twice here, once directly and once inside
     * preferencePresenter(). The preference and its presenter therefore hold two
     * SettingsConfiguration objects built from the same AppInfo.
     */
    private StoragePreference injectStoragePreference(StoragePreference instance) {
      StoragePreferenceInjector.injectSettingsConfiguration(instance, PurpleAppComponent.this.settingsConfiguration());
      StoragePreferenceInjector.injectPreferencePresenter(instance, preferencePresenter());
      StoragePreferenceInjector.injectContentManager(instance, PurpleAppComponent.this.contentManager());
      StoragePreferenceInjector.injectContentStorage(instance, PurpleAppComponent.this.contentStoreProvider.get());

      return instance;
    }

    /**
     * Only the seven base-activity members; settings screens inside it are injected through their
     * own methods.
     */
    private SettingsActivity injectSettingsActivity(SettingsActivity instance) {
      BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
      BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
      BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
      BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
      BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
      BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
      BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());

      return instance;
    }

    /**
     * Built again on each call. ImmutableMap.of would throw IllegalArgumentException on a repeated
     * key, and the four classes are distinct. The raw Provider casts let the typed providers sit
     * in a map of Provider<ViewModel>. A class missing from this map has no entry for
     * ViewModelFactory to look up.
     */
    private Map<Class<? extends ViewModel>, Provider<ViewModel>> viewModelFactoryMap() {
      return ImmutableMap.of(SettingsViewModel.class, (Provider) settingsViewModelProvider, ContentSettingsViewModel.class, (Provider) contentSettingsViewModelProvider, AppMenuViewModel.class, (Provider) appMenuViewModelProvider, KioskViewModel.class, (Provider) kioskViewModelProvider);
    }

    /**
     * A new ViewModelFactory over a new map each time; only the underlying providers are shared.
     */
    private ViewModelFactory viewModelFactory() {
      return new ViewModelFactory(viewModelFactoryMap());
    }

    /**
     * A new presenter on each call, given a newly built SettingsConfiguration.
     */
    private PreferencePresenter preferencePresenter() {
      return new PreferencePresenter(PurpleAppComponent.this.settingsConfiguration());
    }

    /**
     * Holds the PresenterModule until build(). The setter rejects null with a
     * NullPointerException, and a second call replaces the module.
     */
    private final class PresenterComponentBuilder implements PresenterActivityComponent.Builder {

      private PresenterModule presenterModule;

      @Override
      public PresenterActivityComponent.Builder presenterModule(PresenterModule presenterModule) {
        setPresenterModule(presenterModule);
        return this;
      }

      public PresenterComponentBuilder setPresenterModule(PresenterModule presenterModule) {
        this.presenterModule = Preconditions.checkNotNull(presenterModule);
        return this;
      }

      /**
       * Throws IllegalStateException if presenterModule(...) was never called. Otherwise it
       * returns a new PresenterComponent around the module.
       */
      @Override
      public PresenterActivityComponent build() {
        Preconditions.checkBuilderRequirement(presenterModule, PresenterModule.class);
        return new PresenterComponent(presenterModule);
      }
    }

    /**
     * Needs nothing before build(); the deprecated catalogModule(...) may be skipped entirely.
     */
    private final class KioskComponentBuilder implements KioskActivityComponent.Builder {

      /**
       * Delegates to setCatalogModule, so passing null still throws NullPointerException.
       */
      @Override
      @Deprecated
      public KioskActivityComponent.Builder catalogModule(CatalogModule module) {
        setCatalogModule(module);
        return this;
      }

      // The module is not used by this component; only its presence is checked.
      @Deprecated
      public KioskComponentBuilder setCatalogModule(CatalogModule module) {
        Preconditions.checkNotNull(module);
        return this;
      }

      /**
       * Returns a new KioskComponent on each call, whether or not a catalog module was supplied.
       */
      @Override
      public KioskActivityComponent build() {
        return new KioskComponent();
      }
    }

    /**
     * Per-presenter component. It owns only its PresenterModule; all services come from the outer
     * PurpleAppComponent.
     */
    private final class PresenterComponent implements PresenterActivityComponent {

      private final PresenterModule presenterModule;

      /**
       * Stores the module that createPresenterContext and createPresenterTracker read. build() has
       * already rejected a missing one.
       */
      private PresenterComponent(PresenterModule presenterModule) {

        this.presenterModule = presenterModule;
      }

      @Override
      public void inject(PurplePresenterActivity presenterActivity) {
        injectPurplePresenterActivity(presenterActivity);
      }

      /**
       * Fills base-activity members first, then menu-activity members, then presenter-specific
       * ones. The PresenterContext is the one member created new on each injection; the others are
       * the parent's scoped objects.
       */
      private PurplePresenterActivity injectPurplePresenterActivity(PurplePresenterActivity instance) {
        BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
        BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
        BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
        BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
        BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
        BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
        BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());
        BaseMenuActivityInjector.injectAppMenu(instance, PurpleAppComponent.this.appMenuProvider.get());
        BaseMenuActivityInjector.injectEngagementManager(instance, PurpleAppComponent.this.engagementManagerProvider.get());
        BaseMenuActivityInjector.injectThemeManager(instance, PurpleAppComponent.this.themeManagerProvider.get());
        // Built before the presenter manager is injected. Its construction also fetches the scoped
        // presenter manager, so both members hold the same object.
        PurplePresenterActivityInjector.injectPresenterContext(instance, createPresenterContext());
        PurplePresenterActivityInjector.injectPresenterManager(instance, PurpleAppComponent.this.presenterManagerProvider.get());
        PurplePresenterActivityInjector.injectContentHandler(instance, PurpleAppComponent.this.contentHandlerProvider.get());

        return instance;
      }

      /**
       * Built fresh on every injection from the held module plus the parent's scoped objects. The
       * PresenterTracker from createPresenterTracker is also new each time. The settings store
       * and entitlement manager come from the parent's direct methods, not its providers.
       */
      private PresenterContext createPresenterContext() {
        return PresenterContextFactory.providePresenterContext(presenterModule, PurpleAppComponent.this.appMenuProvider.get(), PurpleAppComponent.this.actionUrlManagerProvider.get(), PurpleAppComponent.this.configManagerProvider.get(), PurpleAppComponent.this.appInfoProvider.get(), createPresenterTracker(), PurpleAppComponent.this.bookmarkSettingsProvider.get(), PurpleAppComponent.this.bookmarkRepositoryProvider.get(), PurpleAppComponent.this.presenterManagerProvider.get(), PurpleAppComponent.this.entitlementManager(), PurpleAppComponent.this.kioskProvider.get(), PurpleAppComponent.this.getSettingsStore(), PurpleAppComponent.this.analyticsManagerProvider.get());
      }

      /**
       * Combines the held module with the scoped TrackingManager. A new tracker is produced on
       * each call, and createPresenterContext calls it once per context.
       */
      private PresenterTracker createPresenterTracker() {
        return PresenterTrackerFactory.providePresenterTracker(presenterModule, PurpleAppComponent.this.trackingManagerProvider.get());
      }
    }

    /**
     * Has no state of its own; the kiosk activity's members all come from the outer
     * PurpleAppComponent.
     */
    private final class KioskComponent implements KioskActivityComponent {

      /**
       * Same base-activity and menu-activity blocks as the presenter activity, without a
       * PresenterContext, and ending with the scoped content handler.
       */
      private PurpleKioskActivity injectPurpleKioskActivity(PurpleKioskActivity instance) {
        BaseActivityInjector.injectAppStatusManager(instance, PurpleAppComponent.this.appStatusManagerProvider.get());
        BaseActivityInjector.injectActionUrlManager(instance, PurpleAppComponent.this.actionUrlManagerProvider.get());
        BaseActivityInjector.injectAppConfigurationManager(instance, PurpleAppComponent.this.configManagerProvider.get());
        BaseActivityInjector.injectTrackingManager(instance, PurpleAppComponent.this.trackingManagerProvider.get());
        BaseActivityInjector.injectAppResourcesRepository(instance, PurpleAppComponent.this.appResourcesRepositoryProvider.get());
        BaseActivityInjector.injectKioskManager(instance, PurpleAppComponent.this.kioskProvider.get());
        BaseActivityInjector.injectAppStatusRepository(instance, PurpleAppComponent.this.appStatusRepositoryProvider.get());
        BaseMenuActivityInjector.injectAppMenu(instance, PurpleAppComponent.this.appMenuProvider.get());
        BaseMenuActivityInjector.injectEngagementManager(instance, PurpleAppComponent.this.engagementManagerProvider.get());
        BaseMenuActivityInjector.injectThemeManager(instance, PurpleAppComponent.this.themeManagerProvider.get());
        PurpleKioskActivityInjector.injectContentHandler(instance, PurpleAppComponent.this.contentHandlerProvider.get());

        return instance;
      }

      /**
       * Forwards to injectPurpleKioskActivity, which sets the members on the given activity in
       * place.
       */
      @Override
      public void inject(PurpleKioskActivity instance) {
        injectPurpleKioskActivity(instance);
      }
    }
  }
}
