package com.galtarex.video.clarooh.utilities

import com.galtarex.video.clarooh.BuildConfig

/** Period of BenchmarkService's monitoring tick. */
const val WORK_REPEAT_MONITOR: Long = BuildConfig.WORKER_MONITORING_TIME

/** Period of BenchmarkService's main runnable. */
const val MAIN_REPEAT_MONITOR: Long = BuildConfig.MONITORING_TIME.toLong()

/** VideoActivity is reopened once this has passed since the stored last date (two minutes). */
const val MAIN_REPEAT_MS: Long = 120000

/** Monitoring data is sent every 15 minutes. */
const val TIME_REFRESH: Long = 900000
