// Stand-in for the services' connected client type.
package com.google.android.gms.common.api;

public interface g {
}
