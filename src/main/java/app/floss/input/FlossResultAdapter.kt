/*
 * Adapter for the result list; all of its behaviour comes from FlossAdapter.
 */
package app.floss.input

class FlossResultAdapter : FlossAdapter()
