// Stand-in for the AdColony SDK (com.adcolony.sdk): the zone an ad request was made for.
package com.adcolony.sdk;

public class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }
}
