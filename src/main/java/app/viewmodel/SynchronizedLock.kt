package app.viewmodel

/**
 * Used only as the monitor of `synchronized` blocks.
 */
internal class SynchronizedLock
