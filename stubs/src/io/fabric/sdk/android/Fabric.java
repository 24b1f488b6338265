/*
 * Stand-in for Fabric (crash reporting), which no registry here serves.
 * It keeps the kits it is started with and sends nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> kits;

    public static void with(Context context, Kit... startedKits) {
        kits = Arrays.asList(startedKits);
    }

    public static boolean isInitialized() {
        return kits != null;
    }
}
