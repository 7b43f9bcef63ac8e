// Stand-in for the services' connection-failed listener type.
package com.google.android.gms.common.api;

public interface s {
}
