/*
 * Declares an empty final class with no fields or methods.
 */
package com.telnovex.sync;

public final class FileTransfer$$ExternalSyntheticBackport0 {}
