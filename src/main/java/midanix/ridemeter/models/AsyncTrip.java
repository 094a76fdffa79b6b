/*
 * Keeps a trip's fare info and locations as encoded strings and decodes each one only on first
 * access, caching the result in the inherited Trip fields. The constructor passes null for both to
 * the superclass, and that null is what tells each getter to decode on its first call.
 */
package midanix.ridemeter.models;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import midanix.ridemeter.sql.SqliteUtils;
import midanix.ridemeter.common.util.Utils;

/**
 * A Trip model that loads locations and fareinfo on demand.
 */
public class AsyncTrip extends Trip {

    private String encodedFareInfo;
    private String encodedLocations;

    public AsyncTrip(float distance, long time, long startTime, String encodedFareInfo, String encodedLocations, String name) {
        super(distance, time, startTime, null, null, name);
        this.encodedFareInfo = encodedFareInfo;
        this.encodedLocations = encodedLocations;
    }

    @Override
    public Fare getFareInfo() {
        if (fareInfo == null) {
            // The JSON is parsed once, and the encoded copy is then dropped because only the
            // decoded Fare is read after this.
            fareInfo = Utils.GSON.fromJson(encodedFareInfo, Fare.class);
            encodedFareInfo = null;
        }
        return fareInfo;
    }

    @Override
    public List<Loc> getLocations() {
        if (locations == null) {
            try {
                // Unlike the fare string, the encoded locations are kept after decoding.
                locations = SqliteUtils.deserializeLocs(encodedLocations);
            } catch (IOException e) {
                e.printStackTrace();
                // On a decode error an empty list is cached, so later calls return it and do not
                // try decoding again.
                locations = new ArrayList<>();
            }
        }
        return locations;
    }
}
