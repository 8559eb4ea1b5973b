package sstv

/** Why a picture ended. */
enum class StopReason { COMPLETE, SIGNAL_LOST, INTERRUPTED }
