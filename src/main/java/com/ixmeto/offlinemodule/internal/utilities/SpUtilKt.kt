package com.ixmeto.offlinemodule.internal.utilities

/**
 * getGrapeEnv returns this when no global env setting is stored.
 */
const val DEFAULT_ENV_NAME = "prod"
