/*
 * Carries a message as an Error, escaping handlers that catch Exception.
 */
package com.elvavia.hybridwebapp.activity

class CrashTest(message: String) : Error(message)
