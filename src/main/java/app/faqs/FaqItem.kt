package app.faqs

/**
 * One question of the FAQ list and its answer.
 */
data class FaqItem(val question: String, val answer: String)
