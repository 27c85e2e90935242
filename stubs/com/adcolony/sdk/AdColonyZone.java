// Stand-in for the AdColony SDK (com.adcolony.sdk): the zone an ad request was made for.
package com.adcolony.sdk;

public class AdColonyZone {
}
