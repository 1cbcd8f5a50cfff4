/*
 * Stand-in for Google Play services' ConnectionResult (sign-in), which no package registry serves:
 * only the type that a failed connection reports.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
