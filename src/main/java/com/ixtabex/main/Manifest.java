/*
 * Declares permission name strings for the consumer build: its package-scoped C2D_MESSAGE
 * permission and the platform storage write permission.
 */
package com.ixtabex.main;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.consumer.ixtabex.permission.C2D_MESSAGE";
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
