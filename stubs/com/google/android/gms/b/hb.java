// Stand-in for an ads-service listener type that the ad loader builder takes.
package com.google.android.gms.b;

public interface hb {
}
