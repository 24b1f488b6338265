/*
 * Stand-in for Fabric's kit type (crash reporting), which no registry here serves.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
