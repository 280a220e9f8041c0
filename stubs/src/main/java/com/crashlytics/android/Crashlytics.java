// Stand-in for Crashlytics (com.crashlytics.android), a crash-report service that can't be had
// here and is not served by Maven Central: a kit object that Fabric.with accepts; reports nothing.
package com.crashlytics.android;

/** The crash-reporting kit handed to Fabric.with(context, new Crashlytics()). */
public class Crashlytics {
}
