/*
 * Finds and caches the app's MapAppSpecifics subclass by reflection, deriving its name from the
 * package name and falling back to a class name from the string resources. getInstance is
 * synchronized and builds the instance once; if both lookups fail it throws IllegalStateException
 * instead of caching null, so a later call tries again. reset clears the cache so the next call
 * detects the class anew.
 */
package com.miberen.mapapp;

import android.content.Context;

import com.miberen.mapapp.util.AppLog;

public class MapAppSpecificsHolder {

    private static MapAppSpecifics instance;

    public static synchronized MapAppSpecifics getInstance(Context ctx) {
        if (instance == null) {
            instance = detectSpecifics(ctx);
            if (instance == null) {
                throw new IllegalStateException("Can't get MapAppSpecifics");
            }
        }
        return instance;
    }

    public static MapAppSpecifics getMapAppSpecifics(Context ctx) {
        return getInstance(ctx);
    }

    /**
     * Returns null, after logging, when the class is missing or cannot be instantiated. A class
     * that is not a MapAppSpecifics throws ClassCastException, which is not caught here.
     */
    private static MapAppSpecifics loadSpecifics(String cn) {
        MapAppSpecifics result = null;
        try {
            Class<?> c = Class.forName(cn);
            MapAppSpecifics imp = (MapAppSpecifics) c.newInstance();
            if (imp != null) {
                return imp;
            }
        } catch (ClassNotFoundException cnfe) {
            AppLog.logException(cnfe);
        } catch (IllegalAccessException e) {
            AppLog.logException(e);
        } catch (InstantiationException e) {
            AppLog.logException(e);
        }

        return result;
    }

    synchronized static void reset() {
        if (instance != null) {
            instance = null;
        }
    }

    private static MapAppSpecifics detectSpecifics(Context ctx) {

        // Example: "org.example.hiker.free" becomes "org.example.hiker", then "hiker", then
        // "com.miberen.mapapp.HikerMapAppSpecifics".
        String pn = ctx.getPackageName();
        // Only a trailing ".free" is removed, and lastIndexOf finds exactly that suffix.
        if (pn.endsWith(".free")) {
            pn = pn.substring(0, pn.lastIndexOf(".free"));
        }

        int dotPos = pn.lastIndexOf('.');
        if (dotPos != -1) {
            pn = pn.substring(dotPos + 1);
        }

        StringBuilder sb = new StringBuilder();
        // Only the first letter of the last segment is upper-cased; the rest is kept as it is.
        sb.append("com.miberen.mapapp.").append(pn.substring(0, 1).toUpperCase()).append(pn.substring(1)).append("MapAppSpecifics");

        MapAppSpecifics result = loadSpecifics(sb.toString());

        if (result == null) {
            // fall back to the class name defined in the string resources
            String cn = ctx.getString(R.string.app_specifics_class);

            result = loadSpecifics(cn);
        }

        return result;
    }


}
