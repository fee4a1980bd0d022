/*
 * The phone's geocoder for Robolectric (whose own answers only a Geocoder that a test holds): it
 * knows the places that testutil.Phone gives it and answers any Geocoder with those at the
 * coordinates asked for, as the phone's geocoding service would.
 */
package shadows;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(Geocoder.class)
public class ShadowPlaceGeocoder {
    /** The places known, each with its coordinates. */
    public static final List<Address> PLACES = new CopyOnWriteArrayList<>();

    /** The known places within about a kilometre of the coordinates, at most maxResults. */
    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address place : PLACES) {
            if (found.size() < maxResults && Math.abs(place.getLatitude() - latitude) < 0.01
                    && Math.abs(place.getLongitude() - longitude) < 0.01) {
                found.add(place);
            }
        }
        return found;
    }
}
