/*
 * Exercises helpers that stand on their own, each called directly: ErrorHandler reading server
 * JSON and Volley errors, the custom font view keeping its text style, EventType lookup and the
 * event handler singleton, battery conversions, AlcoholicValue conversions and clamps, and a
 * minimal ALFusedLocationService subclass. Each test builds its inputs inline against the
 * Robolectric application context. Results are checked through return values, ShadowLog entries or
 * the latest toast. The tests share only that context and the MainEventHandler singleton.
 */
package com.ixtabex.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.gson.Gson;
import com.ixtabex.main.api.ErrorHandler;
import com.ixtabex.main.compatibility.AlcoholicValue;
import com.ixtabex.main.event.EventType;
import com.ixtabex.main.event.MainEventHandler;
import com.ixtabex.main.fonts.CustomFontTextView;
import com.ixtabex.main.location.ALFusedLocationService;
import com.ixtabex.main.utils.BatteryUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: the helpers that stand alone, each called as its callers would. */
@RunWith(RobolectricTestRunner.class)
public class StandAloneHelpersTest {

    /**
     * The Robolectric application serves as the Context, which ErrorHandler and the font view need
     * to resolve resources such as R.string.unknown_error and the font name.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void errorHandlerReadsServerJsonAndVolleyErrors() throws Exception {
        // Both content and code are read from the innermost response.message object, so 401 and
        // the text come from two levels down.
        ErrorHandler nested = ErrorHandler.errorHandler(context,
                new JSONObject("{\"response\":{\"message\":{\"content\":\"Wrong password\",\"code\":401}}}"));
        assertEquals(401, nested.getCode());
        assertEquals("Wrong password", nested.getContent());
        // A code that is not a number keeps the message read before it.
        ErrorHandler badCode = ErrorHandler.errorHandler(context, new JSONObject("{\"errmessage\":\"Expired\",\"errcode\":\"x\"}"));
        assertEquals(0, badCode.getCode());
        assertEquals("Expired", badCode.getContent());
        // A "message" that is plain text leaves the outer object to Gson.
        ErrorHandler gson = ErrorHandler.errorHandler(new Gson(),
                new JSONObject("{\"message\":\"Denied\",\"type\":\"auth\",\"code\":3,\"content\":\"No access\"}"));
        // Type, code and content all come from top-level fields, so the plain string under
        // "message" is not taken as the content.
        assertEquals("auth", gson.getType());
        assertEquals(3, gson.getCode());
        assertEquals("No access", gson.getContent());
        // So does the JSON path.
        ErrorHandler plain = ErrorHandler.errorHandler(context, new JSONObject("{\"message\":\"Denied\",\"code\":3,\"content\":\"No access\"}"));
        assertEquals(3, plain.getCode());
        assertEquals("No access", plain.getContent());

        // A VolleyError that carries a NetworkResponse reports that response's status code, here
        // 503, even with an empty body and no headers.
        VolleyError server = new VolleyError(new NetworkResponse(503, new byte[0], false, 0, new ArrayList<Header>()));
        assertEquals(503, ErrorHandler.errorHandler(context, server).getCode());
        // A TimeoutError is built without a network response, and the handler then reports code 0
        // and no content.
        ErrorHandler timeout = ErrorHandler.errorHandler(context, new TimeoutError());
        assertEquals(0, timeout.getCode());
        assertNull(timeout.getContent());
        // errorCode stores the resource id itself as the code and the resolved string as the
        // content, so both assertions refer to the same R.string.unknown_error.
        ErrorHandler code = ErrorHandler.errorCode(context, R.string.unknown_error);
        assertEquals(R.string.unknown_error, code.getCode());
        assertEquals(context.getString(R.string.unknown_error), code.getContent());
    }

    @Test
    public void customFontViewKeepsItsTextStyle() {
        // The attribute set gives the header font name and a bold textStyle, and the assertion
        // checks that the typeface loaded for customFont still carries the bold style.
        CustomFontTextView bold = new CustomFontTextView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.customFont, context.getString(R.string.font_name_header))
                .addAttribute(android.R.attr.textStyle, "bold").build());
        assertEquals(Typeface.BOLD, bold.getTypeface().getStyle());
    }

    @Test
    public void eventTypesAreFoundByValueAndHandled() {
        // fromString matches the event's string value, not the constant name, as the next line
        // shows; null input gives null rather than an exception.
        assertEquals(EventType.SAMPLE_NOT_UPLOADED, EventType.fromString("Sample.Unable_To_Send"));
        assertNull(EventType.fromString("SAMPLE_NOT_UPLOADED"));
        assertNull(EventType.fromString(null));
        // getInstance returns the same object on every call. handleEvent logs "Event " plus the
        // constant name under the MainEventHandler tag, which ShadowLog captures.
        assertSame(MainEventHandler.getInstance(), MainEventHandler.getInstance());
        MainEventHandler.getInstance().handleEvent(context, EventType.LOW_MOBILE_BATTERY);
        assertEquals("Event LOW_MOBILE_BATTERY", ShadowLog.getLogsForTag("MainEventHandler").get(0).msg);
    }

    @Test
    public void batteryReadingBecomesVoltsAndPercent() {
        double millivolts = BatteryUtils.ADCtoMilivolt(300);
        // The result is a double, so it is compared to two decimals.
        assertEquals(4222.87, millivolts, 0.01);
        // Above the full voltage the percentage stays at 100.
        assertEquals(100, BatteryUtils.millivoltsToPercent(millivolts));
        // 3700 mV maps to 41 percent, a value between the empty and full ends, unlike the clamped
        // reading above.
        assertEquals(41, BatteryUtils.millivoltsToPercent(3700));
    }

    @Test
    public void oldAlcoholicValueConvertsAndClamps() {
        // For a reading of 0.5 the blood values are 0.105 percent, which is 0.21 times the
        // reading, and 0.99015 promille. getTimeToSober gives 23,622,047, and the status is
        // waiting to get sober.
        AlcoholicValue half = new AlcoholicValue(0.5);
        assertEquals(0.105, half.getBloodValBACPercentage(), 1e-9);
        assertEquals(0.99015, half.getBloodValPromille(), 1e-9);
        assertEquals(23_622_047, half.getTimeToSober());
        assertEquals(AlcoholicValue.WAITING_TO_GET_SOBER, half.getSoberStatus());
        assertFalse(half.isHigherThanAccurateLimit());
        // A reading under the sober mask counts as none; a negative one as zero; too high one is capped.
        AlcoholicValue trace = new AlcoholicValue(0.02);
        assertEquals(AlcoholicValue.YOU_ARE_SOBER, trace.getSoberStatus());
        assertEquals(0, trace.getTimeToSober());
        assertEquals(0.0, new AlcoholicValue(-0.3).getBreathValRaw(), 0);
        // A reading of 20 is capped to a raw breath value of 14.238 and is flagged both invalid
        // and above the accurate limit.
        AlcoholicValue over = new AlcoholicValue(20);
        assertEquals(14.238, over.getBreathValRaw(), 0);
        assertTrue(over.isInvalid());
        assertTrue(over.isHigherThanAccurateLimit());
    }

    /** The smallest subclass, as a screen that wants the user's location would write it. */
    private static class Tracker extends ALFusedLocationService {
        Location obtained;

        Tracker(Activity activity) {
            super(activity);
        }

        @Override
        public void onLocationObtained(Location location) {
            // Keeps the location the base class hands over, so the test can check that it reaches
            // the subclass as the same object.
            obtained = location;
        }

        @Override
        public void onLocationStateChanged() {
        }

        /**
         * Exposes the protected request the base class builds, so the test can check its interval
         * and priority.
         */
        LocationRequest request() {
            return mLocationRequest;
        }

        /**
         * Exposes the location the base class stores when a new one arrives.
         */
        Location current() {
            return mCurrentLocation;
        }
    }

    @Test
    public void fusedLocationServiceSubclassAsksAndReceives() {
        // A started activity is needed because the base constructor asks that activity for the
        // location permissions.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Tracker tracker = new Tracker(activity);
        // Constructing the tracker alone triggers the permission request for fine and coarse
        // location with LOCATION_PERMISSION_REQUEST_CODE.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(ALFusedLocationService.LOCATION_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        // Intervals are in milliseconds: 10 s for updates and 5 s for the fastest rate.
        assertEquals(10000, tracker.request().getInterval());
        assertEquals(5000, tracker.request().getFastestInterval());
        assertEquals(LocationRequest.PRIORITY_HIGH_ACCURACY, tracker.request().getPriority());

        // Not connected yet: no updates are requested.
        tracker.startLocationUpdates();
        assertFalse(tracker.isRequestingLocationUpdates());
        // onLocationChanged both stores the location as current and forwards it to
        // onLocationObtained, and assertSame shows both hold the very object passed in.
        Location here = new Location("fused");
        here.setLatitude(59.33);
        tracker.onLocationChanged(here);
        assertSame(here, tracker.obtained);
        assertSame(here, tracker.current());
        // A network-lost suspension shows a toast asking the user to reconnect.
        tracker.onConnectionSuspended(GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST);
        assertEquals("Network lost. Please re-connect.", ShadowToast.getTextOfLatestToast());
        // onStop runs while the client was never connected, and the test passes only if that does
        // not throw.
        tracker.onStop();
    }
}
