/*
 * Holds the app's custom permission names as string constants, one for cloud-to-device messages
 * and one for map receiving.
 */
package com.daldafen.rewards;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.daldafen.rewards.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.daldafen.rewards.permission.MAPS_RECEIVE";
    }
}
