/*
 * Robolectric tests that drive the app's TrackingManager, consent platform, push manager and
 * action URL manager, then read back what the Airship tracker handed to the Urbanairship classes,
 * which keep calls in public fields such as events, screens, tags, attributes and shown. A GRANTED
 * consent for the Airship vendor turns the tracker on, so most tests grant it first.
 * UAirship.takeOffFailure is set to make a grant fail to take off, and tearDown clears it.
 */
package com.raltalor.purple.android.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.raltalor.purple.android.PurpleApplication;
import com.raltalor.purple.android.R;
import com.raltalor.purple.android.bookmarks.PurpleBookmark;
import com.raltalor.purple.android.consent.ConsentStatus;
import com.raltalor.purple.android.push.FcmIntentService;
import com.raltalor.purple.android.push.PushMessage;
import com.raltalor.purple.android.tracking.action.AbstractActionEvent;
import com.raltalor.purple.android.tracking.app.events.AppStartEvent;
import com.raltalor.purple.android.tracking.app.events.BookmarkAddedEvent;
import com.raltalor.purple.android.tracking.purchase.PurchaseEvent;
import com.raltalor.purple.android.tracking.view.ViewEvent;
import com.urbanairship.UAirship;
import com.urbanairship.analytics.CustomEvent;
import com.urbanairship.channel.NamedUser;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.push.fcm.AirshipFirebaseIntegration;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirshipTrackingTest {

    private final PurpleApplication app = (PurpleApplication) RuntimeEnvironment.getApplication();
    private final TrackingManager trackingManager = app.getTrackingManager();
    /**
     * The Airship tracker is taken as the first entry of the manager's tracker list, and every
     * assertion below depends on that order.
     */
    private final Tracker airship = trackingManager.getTrackers().get(0);

    /**
     * A view event whose only parameter is name; the test expects that name both as an Airship
     * screen and as the view property of later events.
     */
    private static class PageView extends BasicTrackingEvent implements ViewEvent {
        PageView(String name) {
            super("VIEW");
            putOptionalParameter("name", name);
        }
    }

    private static class Purchase extends BasicTrackingEvent implements PurchaseEvent {
        Purchase() {
            super("PURCHASE");
            // The keys come in three different casings, so the expected properties show that the
            // template matches them whatever their case.
            putOptionalParameter("product_id", "issue-1");
            putOptionalParameter("Currency_Code", "EUR");
            putOptionalParameter("TRANSACTION_ID", " ");
        }

        @Override
        public double getPrice() {
            // The price becomes the custom event value, compared as 2.99 with zero tolerance,
            // rather than being read from a parameter.
            return 2.99;
        }
    }

    /**
     * An action with no parameters of its own; it is expected as app_shared, lower-cased, and
     * carrying the view property of the last tracked view.
     */
    private static class Shared extends AbstractActionEvent {
        Shared() {
            super("APP_SHARED");
        }
    }

    /**
     * Sets consent for the vendor id under which Airship is registered in resources; this grant or
     * refusal is what enables or disables the tracker.
     */
    private void consent(ConsentStatus status) {
        app.getConsentManagementPlatform().setConsentStatus(app.getString(R.string.cmp_vendor_id_airship), status);
    }

    @After
    public void tearDown() {
        // Cleared so that a take-off failure planted by one test cannot stop take-off in the next.
        UAirship.takeOffFailure = null;
    }

    @Test
    public void consentEnablesAndDisablesTheAirshipTracker() {
        // With take-off made to fail, the grant still returns normally but leaves both this
        // tracker and tracking as a whole disabled.
        UAirship.takeOffFailure = new IllegalStateException("take off failed");
        consent(ConsentStatus.GRANTED);
        assertFalse(airship.isEnabled());
        assertFalse(trackingManager.isTrackingEnabled());

        UAirship.takeOffFailure = null;
        // With no failure set, the second grant takes off and configures the shared UAirship: data
        // collection, push, a notifications_airship channel at default importance, and the device
        // id as named user.
        consent(ConsentStatus.GRANTED);
        UAirship shared = UAirship.shared();
        assertTrue(trackingManager.isTrackingEnabled());
        assertSame(app, shared.application);
        assertTrue(shared.dataCollectionEnabled);
        assertTrue(shared.getPushManager().pushEnabled);
        assertEquals(NotificationManagerCompat.IMPORTANCE_DEFAULT, shared.getPushManager().getNotificationChannelRegistry().channels.get("notifications_airship").importance);
        assertEquals(app.getDeviceIdManager().getDeviceId(), shared.getNamedUser().id);

        // enabled once: a repeated grant does not enable again
        shared.getNamedUser().setId(null);
        // The id was cleared first so that a second setup would show: had the grant enabled again,
        // the device id would be back.
        consent(ConsentStatus.GRANTED);
        assertNull(shared.getNamedUser().id);

        // Refusal turns data collection off, and an action tracked afterwards must not reach
        // Airship analytics.
        consent(ConsentStatus.NOT_GRANTED);
        assertFalse(airship.isEnabled());
        assertFalse(shared.dataCollectionEnabled);
        trackingManager.trackAction(new AppStartEvent());
        assertTrue(shared.getAnalytics().events.isEmpty());
    }

    @Test
    public void eventsReachAirshipAsCustomEventsWithTemplatedValues() {
        consent(ConsentStatus.GRANTED);
        List<CustomEvent> events = UAirship.shared().getAnalytics().events;

        // a view whose name template renders blank is not tracked
        trackingManager.trackView(new PageView(" "));
        // Kiosk is the last view tracked, which is why the following action and purchase events
        // carry view Kiosk.
        trackingManager.trackView(new PageView("Kiosk"));
        trackingManager.trackAction(new Shared());
        trackingManager.trackPurchase(new Purchase());

        // The blank view appears in neither screens nor events, so events.get(0) is the Kiosk
        // view.
        assertEquals(Collections.singletonList("Kiosk"), UAirship.shared().getAnalytics().screens);
        assertEquals(Arrays.asList("View entered", "app_shared", "purchase"), Arrays.asList(
                events.get(0).eventName, events.get(1).eventName, events.get(2).eventName));
        assertEquals(Map.of("view", "Kiosk"), events.get(0).properties);
        assertEquals(Map.of("view", "Kiosk"), events.get(1).properties);
        // keys are upper-cased for the template; the blank transaction id is left out
        assertEquals(Map.of("product_id", "issue-1", "currency", "EUR"), events.get(2).properties);
        assertEquals(2.99, events.get(2).eventValue, 0.0);
    }

    @Test
    public void bookmarkEventsCarryIssueIdAndContentName() {
        consent(ConsentStatus.GRANTED);
        PurpleBookmark bookmark = new PurpleBookmark();
        bookmark.setIssueId("issue-1");
        bookmark.setContentName("Weekly 1");
        bookmark.setTitle("Page 3");
        bookmark.setPresenter("storytelling");
        bookmark.setSharingUrl("sharing-url");

        trackingManager.trackAction(new BookmarkAddedEvent(bookmark));

        // Presenter and sharing URL are set but must not appear; the issue id is expected under
        // content_id.
        assertEquals(Map.of("content_id", "issue-1", "content_name", "Weekly 1", "title", "Page 3"),
                UAirship.shared().getAnalytics().events.get(0).properties);
    }

    @Test
    public void userIdPropertiesAndFlagsBecomeAttributes() {
        // The flag is set before consent, so the tag seen after the grant shows that flags set
        // while disabled are passed on when Airship is enabled.
        trackingManager.setUserFlag("HAS_BOOKMARKS", true);
        consent(ConsentStatus.GRANTED);
        NamedUser user = UAirship.shared().getNamedUser();
        assertTrue(user.tags.get("app").contains("has_bookmarks"));

        trackingManager.setUserId("reader-7");
        // A property with no configured attribute is dropped, leaving user_id as the only
        // attribute.
        trackingManager.setUserProperty("UNCONFIGURED", "x");
        assertEquals(Map.of("user_id", "reader-7"), user.attributes);

        // Clearing the flag removes the lower-cased tag from group app, and a null user id removes
        // the user_id attribute instead of storing null.
        trackingManager.setUserFlag("HAS_BOOKMARKS", false);
        trackingManager.setUserId(null);
        assertFalse(user.tags.get("app").contains("has_bookmarks"));
        assertTrue(user.attributes.isEmpty());
    }

    @Test
    public void pushTokenAndRemoteMessagesGoToAirship() {
        // The integration keeps static state shared across tests, so messages are cleared and the
        // token count is read as a baseline rather than assumed to be zero.
        AirshipFirebaseIntegration.messages.clear();
        int tokens = AirshipFirebaseIntegration.newTokens.get();
        FcmIntentService service = Robolectric.buildService(FcmIntentService.class).create().get();
        RemoteMessage message = new RemoteMessage(new Bundle());

        service.onNewToken("token");
        service.onMessageReceived(message);
        // This push message is not an FCM RemoteMessage and must not be forwarded, so messages
        // should hold only the one from the service; no consent is granted in this test.
        app.getPushManager().onPushMessageReceived(new PushMessage("not a remote message"));

        assertEquals(tokens + 1, AirshipFirebaseIntegration.newTokens.get());
        assertEquals(Collections.singletonList(message), AirshipFirebaseIntegration.messages);
    }

    @Test
    public void airshipMessageUrlsAreHandledThroughTheActionUrlManager() {
        // Before consent, the Airship message URL is not handled.
        assertFalse(app.getActionUrlManager().handleActionUrl("purple://app/airship/messages/all"));
        consent(ConsentStatus.GRANTED);

        assertTrue(app.getActionUrlManager().handleActionUrl("purple://app/airship/messages/all"));
        assertTrue(app.getActionUrlManager().handleActionUrl("purple://app/airship/messages/42"));
        assertFalse(app.getActionUrlManager().handleActionUrl("purple://app/kiosk/home"));
        // The all URL opens the message center with a null message id, and the numbered URL opens
        // it with 42 as a string.
        assertEquals(Arrays.asList(null, "42"), MessageCenter.shared().shown);
    }
}
