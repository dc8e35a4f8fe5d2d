/*
 * Launch count, millisecond timings and days used by the rating prompt.
 */
package app.rating

const val MIN_TIMES_LAUNCH = 5

const val TIME_BEFORE_SHOW = 10L * 60L * 1000L
const val TIMER_ITERATION = 1000L

const val DAYS_TO_NEXT_ASK = 3L
